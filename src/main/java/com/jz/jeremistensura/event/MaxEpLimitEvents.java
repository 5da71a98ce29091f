/*
 * Enforces an optional server-wide EP cap taken from two game rules. While the toggle rule is on,
 * each server tick clamps every online player's base max EP and current EP down to the integer
 * cap. Other code can read the active limit, which is infinite when the toggle is off, or ask how
 * much of a proposed base gain still fits. A failure to clamp is logged once per player, until a
 * clamp succeeds or the player logs out.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.registry.ModGameRules;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class MaxEpLimitEvents {
    private static final Logger LOG = LoggerFactory.getLogger(MaxEpLimitEvents.class);
    /**
     * UUIDs whose last clamp threw; used only to keep the warning from repeating every tick.
     */
    private static final Set<UUID> FAILED_PLAYERS = new HashSet<>();

    private MaxEpLimitEvents() {
    }

    public static double configuredCap(ServerPlayer player) {
        if (player == null || player.getServer() == null ||
                !player.getServer().getGameRules().getBoolean(ModGameRules.MAX_EP_ON)) {
            return Double.POSITIVE_INFINITY;
        }
        // Negative rule values become a cap of 0.
        return Math.max(0.0D, player.getServer().getGameRules().getInt(ModGameRules.MAX_EP_SET));
    }

    public static double allowedBaseGain(ServerPlayer player, double desiredGain) {
        // Zero, negative, NaN and infinite gains allow nothing.
        if (player == null || !Double.isFinite(desiredGain) || desiredGain <= 0.0D) return 0.0D;
        double cap = configuredCap(player);
        if (Double.isInfinite(cap)) return desiredGain;
        double base = EnergyHelper.getBaseMaxEP(player);
        if (!Double.isFinite(base)) return 0.0D;
        // Example: cap 1000, base 950, desired 100 gives min(100, 50) = 50; a base already above
        // the cap gives 0.
        return Math.max(0.0D, Math.min(desiredGain, cap - Math.max(0.0D, base)));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!server.getGameRules().getBoolean(ModGameRules.MAX_EP_ON)) return;
        // The cap is read once per tick and shared by all players.
        double cap = Math.max(0.0D, server.getGameRules().getInt(ModGameRules.MAX_EP_SET));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            clamp(player, cap);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Forgetting the failure means a rejoining player's next failure is logged again.
            FAILED_PLAYERS.remove(player.getUUID());
        }
    }

    public static void clamp(ServerPlayer player, double cap) {
        // An infinite cap, as configuredCap returns when off, does nothing here.
        if (player == null || !Double.isFinite(cap)) return;
        cap = Math.max(0.0D, cap);
        try {
            double base = EnergyHelper.getBaseMaxEP(player);
            if (Double.isFinite(base) && base > cap) EnergyHelper.setBaseMaxEP(player, cap);
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            double current = existence.getEP();
            // A non-finite current EP is reset to 0; a finite one above the cap is lowered to it
            // and marked dirty.
            if (!Double.isFinite(current) || current > cap) {
                existence.setEP(Double.isFinite(current) ? cap : 0.0D);
                existence.markDirty();
            }
            FAILED_PLAYERS.remove(player.getUUID());
        } catch (RuntimeException exception) {
            // Set.add is true only on the first failure, so the warning is logged once per streak.
            if (FAILED_PLAYERS.add(player.getUUID())) {
                LOG.warn("Could not enforce EP cap for {} (will retry next tick)",
                        player.getGameProfile().getName(), exception);
            }
        }
    }
}
