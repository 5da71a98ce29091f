/*
 * Starts a timed ritual by writing the chosen alignment and an end game time into the player's
 * PlayerPersisted compound. A per-tick server pass finishes each ritual that is due by calling
 * CosmicAwakeningManager.forceAwaken. The ritual record is removed before the awakening is tried,
 * so a refused awakening ends the ritual instead of retrying every tick.
 */
package com.jz.jeremistensura.starstream;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The awakening ritual that precedes a cosmic awakening. A ritual in progress is kept under
 * PlayerPersisted and ends in the awakening after RITUAL_TICKS.
 */
public final class CosmicAwakeningTrialManager {
    private static final String RITUAL = "JeremisCosmicRitual";
    /**
     * 200 ticks, which is 10 seconds at 20 ticks per second.
     */
    private static final long RITUAL_TICKS = 20L * 10L;

    private CosmicAwakeningTrialManager() {
    }

    /** Refused while a ritual runs and for a player who is already awakened. */
    public static boolean startForced(ServerPlayer player, CosmicAwakeningManager.Alignment alignment) {
        // getCompound returns an unattached empty tag when PlayerPersisted is missing, so the put
        // below is what stores it.
        CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
        if (data.contains(RITUAL) || CosmicAwakeningManager.isAwakened(player)) return false;
        CompoundTag ritual = new CompoundTag();
        ritual.putString("Alignment", alignment.name());
        ritual.putLong("EndsAt", player.level().getGameTime() + RITUAL_TICKS);
        data.put(RITUAL, ritual);
        player.getPersistentData().put("PlayerPersisted", data);
        player.sendSystemMessage(Component.literal("The Star Stream begins your " + alignment.display()
                + " awakening ritual.").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Completes the rituals whose time has come. */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = player.getPersistentData().getCompound("PlayerPersisted");
            CompoundTag ritual = data.getCompound(RITUAL);
            // A player who is offline when the time passes is handled on the first tick after they
            // rejoin, because the record stays in their data.
            if (!data.contains(RITUAL) || player.level().getGameTime() < ritual.getLong("EndsAt")) continue;
            data.remove(RITUAL);
            if (CosmicAwakeningManager.forceAwaken(player, CosmicAwakeningManager.Alignment.valueOf(ritual.getString("Alignment"))) == 0) {
                player.sendSystemMessage(Component.literal("The awakening ritual ended without an awakening.").withStyle(ChatFormatting.RED));
            }
        }
    }
}
