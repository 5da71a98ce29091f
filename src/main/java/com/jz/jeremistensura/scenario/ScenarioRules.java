/*
 * Decides whether scenarios may run on a server and, for a player, whether they may start one.
 * Every check reduces to the server-level enabled(MinecraftServer) test. A null server or player
 * counts as closed rather than failing.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The shared gate of every scenario family: scenarios run once the Paid Service has begun and
 * while the scenariosEnabled game rule is on.
 */
public final class ScenarioRules {
    private ScenarioRules() {
    }

    /**
     * Short-circuits in order: the null check comes first, so neither the game rules nor the Paid
     * Service state is read for a null server.
     */
    public static boolean enabled(MinecraftServer server) {
        return server != null
                && server.getGameRules().getBoolean(ModGameRules.SCENARIOS_ENABLED)
                && PaidServiceManager.isActive(server);
    }

    public static boolean enabled(ServerPlayer player) {
        return player != null && enabled(player.getServer());
    }

    /**
     * Tells the player why a scenario cannot start when the gate is closed.
     */
    public static boolean requireEnabled(ServerPlayer player) {
        // A null player fails the gate here and is then skipped for the message, so the method
        // returns false without sending anything.
        if (enabled(player)) return true;
        if (player != null) player.sendSystemMessage(Component.literal(
                "Scenarios cannot start until the Paid Service and Scenarios are enabled.").withStyle(ChatFormatting.RED));
        return false;
    }
}
