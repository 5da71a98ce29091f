/*
 * Static helpers that send a Component to one server player, either as a chat system message
 * (route) or through displayClientMessage, where the boolean picks the action bar over chat.
 */
package com.jz.jeremistensura.skill;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The channels through which skills and scenarios tell a player what happened.
 */
public final class SkillFeedback {
    private SkillFeedback() {
    }

    /**
     * A short action message; actionBar is true at every call site.
     */
    public static void action(ServerPlayer player, Component message, boolean actionBar) {
        // Passing false would show the message in chat instead of above the hotbar.
        player.displayClientMessage(message, actionBar);
    }

    /**
     * A notable event, sent through the routed channel.
     */
    public static void route(ServerPlayer player, Component message) {
        player.sendSystemMessage(message);
    }

    /**
     * A running status line.
     */
    public static void status(ServerPlayer player, Component message) {
        player.displayClientMessage(message, true);
    }
}
