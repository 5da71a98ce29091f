// Stand-in for the host's player list, written from this project's callers.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final Path playerData;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, Path playerData) {
        this.server = server;
        this.playerData = playerData;
    }

    /**
     * Returns an unmodifiable copy, unlike the host, which returns its live list.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Loads the player's saved data, puts it in its saved level and posts the login event. */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = playerData.resolve(player.getUUID() + ".dat");
        if (Files.exists(file)) {
            try {
                CompoundTag data = NbtIo.readCompressed(file);
                player.load(data);
                ResourceLocation dimension = ResourceLocation.tryParse(data.getString("Dimension"));
                ServerLevel level = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
                if (level != null) player.setLevel(level);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        player.serverLevel().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * Replaces a dead player, or one leaving the End, with a new player entity at the world spawn: the new one
     * takes over the old one's carried data, then the clone and respawn events are posted.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean endConquered) {
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        fresh.restoreFrom(old, endConquered);
        // Always the world spawn; the host first tries the player's own respawn point, such as a
        // bed.
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        fresh.moveTo(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, 0.0F, 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !endConquered));
        old.serverLevel().removeEntity(old);
        players.set(players.indexOf(old), fresh);
        fresh.serverLevel().addFreshEntity(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, endConquered));
        return fresh;
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.serverLevel().removeEntity(player);
    }

    public void save(ServerPlayer player) {
        try {
            CompoundTag data = player.saveWithoutId(new CompoundTag());
            data.putString("Dimension", player.level().dimension().location().toString());
            NbtIo.writeCompressed(data, playerData.resolve(player.getUUID() + ".dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAll() { players.forEach(this::save); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored; the host sends the message to each player as action bar
        // text when it is set.
        host.Console.print("[broadcast] " + message.getString());
    }
}
