// Stand-in for the host's block position argument, written from this project's callers.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each a number or {@code ~}/{@code ~n} relative to the source's position. */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Coordinates coordinates = context.getArgument(name, Coordinates.class);
        Vec3 origin = context.getSource().getPosition();
        // Unlike the game, this stub never checks that the position is loaded or inside the
        // world's height, so it never throws for either.
        return BlockPos.containing(coordinates.x.resolve(origin.x), coordinates.y.resolve(origin.y), coordinates.z.resolve(origin.z));
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        Coordinate x = Coordinate.parse(reader);
        if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.of("Incomplete (expected 3 coordinates)", reader);
        reader.skip();
        Coordinate y = Coordinate.parse(reader);
        if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.of("Incomplete (expected 3 coordinates)", reader);
        reader.skip();
        return new Coordinates(x, y, Coordinate.parse(reader));
    }

    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
    }

    record Coordinate(boolean relative, double value) {
        double resolve(double origin) { return relative ? origin + value : value; }

        static Coordinate parse(StringReader reader) throws CommandSyntaxException {
            // Only ~ is read; the game's ^ local coordinates are refused here.
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) reader.skip();
            if (relative && (!reader.canRead() || reader.peek() == ' ')) return new Coordinate(true, 0.0D);
            return new Coordinate(relative, relative ? reader.readDouble() : reader.readInt());
        }
    }
}
