// Stand-in for the host's entity selector, written from this project's callers.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A player name, an entity UUID, or one of {@code @p @a @r @s @e}. */
public class EntitySelector {
    private final char kind;
    private final String name;
    private final boolean playersOnly;
    private final List<Predicate<Entity>> predicates;

    EntitySelector(char kind, String name, boolean playersOnly, List<Predicate<Entity>> predicates) {
        this.kind = kind;
        this.name = name;
        this.playersOnly = playersOnly;
        this.predicates = predicates;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = select(source);
        if (found.isEmpty()) throw failure(playersOnly ? "No player was found" : "No entity was found");
        return found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        // The game throws when more than one entity matches; this stub returns the first one.
        return findEntities(source).get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : select(source)) if (entity instanceof ServerPlayer player) players.add(player);
        if (players.isEmpty()) throw failure("No player was found");
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        return findPlayers(source).get(0);
    }

    private List<? extends Entity> select(CommandSourceStack source) {
        // No permission level is checked before a selector is used, whereas the game refuses @
        // selectors to sources below level 2.
        MinecraftServer server = source.getServer();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        List<Entity> found = new ArrayList<>();
        switch (kind) {
            case 'a' -> found.addAll(players);
            case 's' -> { if (source.getEntity() != null) found.add(source.getEntity()); }
            case 'r' -> { if (!players.isEmpty()) found.add(players.get(source.getLevel().getRandom().nextInt(players.size()))); }
            case 'p' -> source.getLevel().players().stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).ifPresent(found::add);
            case 'e' -> server.getAllLevels().forEach(level -> level.getAllEntities().forEach(e -> { if (e.isAlive()) found.add(e); }));
            default -> {
                // With playersOnly no UUID is tried, whereas the game also finds an online player
                // by UUID.
                ServerPlayer player = server.getPlayerList().getPlayerByName(name);
                if (player != null) found.add(player);
                else if (!playersOnly) byUuid(server, name, found);
            }
        }
        if (playersOnly) found.removeIf(e -> !(e instanceof ServerPlayer));
        found.removeIf(e -> !predicates.stream().allMatch(predicate -> predicate.test(e)));
        return found;
    }

    private static void byUuid(MinecraftServer server, String text, List<Entity> found) {
        UUID id;
        try {
            id = UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) found.add(entity);
        }
    }

    private static CommandSyntaxException failure(String text) {
        return new CommandSyntaxException(null, new LiteralMessage(text));
    }
}
