/*
 * Creates NPC Dokkaebis beside a player, finds a loaded one by UUID across all server levels, and
 * moves a player's channel host to that player. callDokkaebi reads the channel owner from
 * StarStreamManager and then uses find, so a Dokkaebi not loaded in any level is not moved.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Spawns and finds the NPC Dokkaebis that host channels.
 */
public final class NpcDokkaebiManager {
    private NpcDokkaebiManager() {
    }

    /**
     * The NPC Dokkaebi of the player's channel follows its Incarnation: it comes to the player's
     * side, from whatever level it is in.
     */
    public static void callDokkaebi(ServerPlayer player) {
        UUID owner = StarStreamManager.channelOwner(player);
        NpcDokkaebiEntity dokkaebi = owner == null ? null : find(player.getServer(), owner);
        if (dokkaebi == null) return;
        // Passing the player's level moves the Dokkaebi across levels when needed. It lands two
        // blocks along +X, facing the player's yaw with pitch 0, and the empty set means the
        // coordinates are absolute.
        dokkaebi.teleportTo(player.serverLevel(), player.getX() + 2.0D, player.getY(), player.getZ(), Set.of(), player.getYRot(), 0.0F);
    }

    /**
     * A new NPC Dokkaebi two blocks from the player, or null while NPC Dokkaebis are off or when
     * the level rejects it.
     */
    public static NpcDokkaebiEntity spawnNear(ServerPlayer player) {
        if (!player.getServer().getGameRules().getBoolean(ModGameRules.NPC_DOKKAEBIS_ON)) return null;
        NpcDokkaebiEntity dokkaebi = ModEntities.NPC_DOKKAEBI.get().create(player.serverLevel());
        if (dokkaebi == null) return null;
        // The name uses the first four characters of the UUID in upper case; for example, an id
        // beginning 3f2a gives Dokkaebi 3F2A.
        dokkaebi.setCustomName(Component.literal("Dokkaebi " + dokkaebi.getUUID().toString().substring(0, 4).toUpperCase(Locale.ROOT)));
        dokkaebi.moveTo(player.getX() + 2.0D, player.getY(), player.getZ(), player.getYRot(), 0.0F);
        // Persistence keeps the mob from despawning when no player is near, so the channel host
        // stays in the world.
        dokkaebi.setPersistenceRequired();
        return player.serverLevel().addFreshEntity(dokkaebi) ? dokkaebi : null;
    }

    /**
     * The loaded NPC Dokkaebi with that id, in any level, or null.
     */
    public static NpcDokkaebiEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            // Only entities loaded in a level can be found, and the first match is returned.
            if (level.getEntity(id) instanceof NpcDokkaebiEntity dokkaebi) return dokkaebi;
        }
        return null;
    }
}
