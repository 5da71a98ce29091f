package com.jz.jeremistensura.gui;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Scenario terminal, catalog, cards and result popups.
 */
public final class ScenarioTensuraMenus {
    private ScenarioTensuraMenus() {
    }

    public static int openInbox(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int openCatalog(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int openScenario(ServerPlayer player, String id) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The card opens later, not from inside the caller.
     */
    public static void queueOpen(ServerPlayer player, Consumer<ServerPlayer> opener) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void queueResult(ServerPlayer player, boolean success, String title, String difficulty,
                                   String clearCondition, String outcome, String reward, String failure) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * True when the player takes scenario notices in chat; otherwise they come as menus.
     */
    public static boolean chatNotificationsEnabled(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handle(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handlePopup(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
