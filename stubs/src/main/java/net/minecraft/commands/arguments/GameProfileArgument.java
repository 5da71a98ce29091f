// Stand-in for the host's player profile argument, written from this project's callers.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;

/** Online players, by name or by a player selector. */
public class GameProfileArgument implements ArgumentType<EntitySelector> {
    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource())
                .stream().map(player -> player.getGameProfile()).toList();
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        // Here a bare name matches only online players, whereas the game's argument also looks
        // names up in its profile cache.
        return new EntitySelectorParser(reader).parse(false, true);
    }
}
