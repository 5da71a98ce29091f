/*
 * Adjusts the EP a player gains from kills, and fixes up EP around a player's death and respawn,
 * by snapshotting values before other listeners run and correcting them afterwards. A
 * highest-priority death listener records the killer's base max EP and payout total, keyed by the
 * victim's UUID. A lowest-priority listener for the same event consumes that record and splits the
 * observed gain into add-on payouts and native gain. It may rescale the native share through
 * DecimalEpRuleManager, then reports it to ScenarioStatRewardHelper. The shared capture map
 * belongs to one server instance and is pruned by age and on logout.
 */
package com.jz.jeremistensura.event;

import com.jz.jeremistensura.rule.DecimalEpRuleManager;
import com.jz.jeremistensura.rule.EpDecimalMath;
import com.jz.jeremistensura.scenario.EpRewardMath;
import com.jz.jeremistensura.scenario.ScenarioStatRewardHelper;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DecimalEpRuleEvents {
    private DecimalEpRuleEvents() {
    }

    /**
     * Holds the killer, the killer's base max EP before other death listeners ran, the cumulative
     * payout total at that moment, and the overworld game time used for ageing.
     */
    private record KillEpCapture(UUID killer, double beforeBaseEp, double recordedAddonPayouts,
                                 long recordedAt) {
    }

    /**
     * Keyed by victim UUID, so a second capture for the same victim before correction overwrites
     * the first.
     */
    private static final Map<UUID, KillEpCapture> KILL_EP_CAPTURES = new HashMap<>();
    /**
     * Server the map belongs to; a different server instance means earlier captures are discarded.
     */
    private static MinecraftServer captureServer;
    /**
     * 20 ticks per second times 60 gives 1200 ticks, one minute of game time.
     */
    private static final long MAX_CAPTURE_AGE_TICKS = 20L * 60L;

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        DecimalEpRuleManager.markSpawnerSpawn(event.getEntity(), event.getSpawnType());
    }

    /**
     * Highest priority so the snapshot precedes EP awarded by normal-priority death listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void captureKillEpBefore(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) return;
        ServerPlayer killer = responsiblePlayer(event);
        if (killer == null || killer == victim || killer.getServer() == null) return;
        // Any runtime failure from the energy or payout helpers just drops the snapshot, leaving
        // the kill uncorrected.
        try {
            double before = Math.max(0.0D, EnergyHelper.getBaseMaxEP(killer));
            if (captureServer != killer.getServer()) {
                KILL_EP_CAPTURES.clear();
                captureServer = killer.getServer();
            }
            KILL_EP_CAPTURES.put(victim.getUUID(), new KillEpCapture(killer.getUUID(), before,
                    ScenarioStatRewardHelper.recordedPayouts(killer),
                    killer.getServer().overworld().getGameTime()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Lowest priority with receiveCanceled so it runs after every other listener and still removes
     * the capture when the death was cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void applyKillEpCorrection(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.level().isClientSide()) return;
        // Removed before any check so each capture is consumed at most once.
        KillEpCapture capture = KILL_EP_CAPTURES.remove(victim.getUUID());
        if (capture == null || event.isCanceled()) return;
        MinecraftServer server = victim.level().getServer();
        if (server == null) return;
        // A killer who is no longer online gets no correction.
        ServerPlayer killer = server.getPlayerList().getPlayer(capture.killer());
        if (killer == null) return;
        try {
            double after = Math.max(0.0D, EnergyHelper.getBaseMaxEP(killer));
            if (after <= capture.beforeBaseEp()) return;
            // Payouts recorded during this death, floored at 0 in case tracking was reset in
            // between.
            double addonPayouts = Math.max(0.0D,
                    ScenarioStatRewardHelper.recordedPayouts(killer) - capture.recordedAddonPayouts());
            double nativeEarned = EpRewardMath.nativeAward(
                    capture.beforeBaseEp(), after, addonPayouts);
            if (nativeEarned <= 0.0D) return;
            // Example: before 100, add-on 5, corrected native 3 gives target 108; if base reached
            // 110, it is set back to 108.
            if (DecimalEpRuleManager.hasGainOverride(killer, victim)) {
                double correction = DecimalEpRuleManager.gainCorrection(victim, killer);
                double correctedNative = EpDecimalMath.correctObservedGainTarget(0.0D, nativeEarned, correction);
                double target = capture.beforeBaseEp() + addonPayouts + correctedNative;
                // A non-finite target also skips the bonus report below.
                if (!Double.isFinite(target)) return;
                // The tolerance avoids rewriting EP that already matches.
                if (Math.abs(target - after) > 0.000001D) {
                    EnergyHelper.setBaseMaxEP(killer, target);
                }
                nativeEarned = correctedNative;
            }
            ScenarioStatRewardHelper.addNativeKillBonus(killer, nativeEarned);
        } catch (RuntimeException ignored) {
        }
    }
    
    @SubscribeEvent
    public static void clearStaleKillCaptures(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // A new server resets the map and skips pruning this tick.
        if (captureServer != server) {
            captureServer = server;
            KILL_EP_CAPTURES.clear();
            return;
        }
        long now = server.overworld().getGameTime();
        if (now % 100L != 0L || KILL_EP_CAPTURES.isEmpty()) return;
        // Drops captures dated in the future (game time moved back) or older than 1200 ticks, e.g.
        // recorded at 5000 and now 6300.
        KILL_EP_CAPTURES.values().removeIf(capture -> now < capture.recordedAt()
                || now - capture.recordedAt() > MAX_CAPTURE_AGE_TICKS);
    }

    @SubscribeEvent
    public static void releaseOfflineKillRecords(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID playerId = player.getUUID();
            // The correction could not find this killer online anyway, so its captures are
            // dropped.
            KILL_EP_CAPTURES.values().removeIf(capture -> playerId.equals(capture.killer()));
            ScenarioStatRewardHelper.forgetPayoutTracking(player);
        }
    }
    
    /**
     * Captures base EP at highest priority, before other death listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DecimalEpRuleManager.captureDeathBaseEp(player);
        }
    }
    
    /**
     * Lowest priority so the correction runs after other respawn listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DecimalEpRuleManager.applyDeathPenaltyCorrection(player);
        }
    }
    
    /**
     * Prefers the damage source's entity, then falls back to the victim's kill credit; non-player
     * results give null.
     */
    private static ServerPlayer responsiblePlayer(LivingDeathEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer player) return player;
        LivingEntity credit = event.getEntity().getKillCredit();
        return credit instanceof ServerPlayer creditPlayer ? creditPlayer : null;
    }
}
