package com.jz.jeremistensura.scenario;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ScenarioShop {
    private ScenarioShop() {
    }

    public static int open(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int createPlayerListing(ServerPlayer player, String kind, double amount, String itemId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void reloadCatalog() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setPrice(CommandSourceStack source, ResourceLocation itemId, String currency, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        throw new UnsupportedOperationException("not written yet");
    }
}
