/*
 * Starts a shared eight-hour survival scenario for every non-spectator within 32 blocks of the
 * administrator, calling ScenarioManager.start once per participant. Every run uses the same name,
 * which is how status and cancel later find them. The sum of what the starts return decides both
 * the result and the message. status opens the player's card, and cancel ends the run for every
 * online player.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Main Scenario #3 — Green Zone. The administrator's surroundings become the zone: every player
 * inside it when it begins takes part, survives its eight hours and earns 1,000 Coins. Each
 * participant's run is a survival scenario of ScenarioManager.
 */
public final class GreenZoneScenarioManager {
    private static final String NAME = "main_3_green_zone";
    private static final double RADIUS = 32.0D;

    private GreenZoneScenarioManager() {
    }

    public static boolean start(ServerPlayer player) {
        if (!ScenarioRules.requireEnabled(player)) return false;
        int started = 0;
        for (ServerPlayer participant : player.serverLevel().players()) {
            // Compares squared distances, so 32 blocks becomes 1024; the administrator is at
            // distance 0 and takes part unless a spectator.
            if (!participant.isSpectator() && participant.distanceToSqr(player) <= RADIUS * RADIUS) {
                // The duration is in ticks: 20 × 60 × 60 × 8 = 576,000, which is eight hours at 20
                // ticks a second.
                started += ScenarioManager.start(participant, ScenarioManager.named(NAME, "Main Scenario #3 — Green Zone",
                        Scenario.Type.SURVIVAL, "any", 0, Scenario.Difficulty.C, 20L * 60L * 60L * 8L, "JT_REWARD|coins|1000"), false, false);
            }
        }
        player.sendSystemMessage(started > 0
                ? Component.literal("Main Scenario #3 — Green Zone began for " + started + " participant(s).").withStyle(ChatFormatting.GREEN)
                : Component.literal("Green Zone not started: everyone inside is already in it.").withStyle(ChatFormatting.RED));
        return started > 0;
    }

    public static int status(ServerPlayer player) {
        if (ScenarioManager.openCard(player, NAME)) return 1;
        player.sendSystemMessage(Component.literal("You are not in Main Scenario #3 — Green Zone.").withStyle(ChatFormatting.RED));
        return 0;
    }

    public static int cancel(MinecraftServer server) {
        int cancelled = 0;
        // Only online players are reached; the count is the sum of what each cancellation returns.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) cancelled += ScenarioManager.cancelByAdmin(player, "all", NAME);
        return cancelled;
    }
}
