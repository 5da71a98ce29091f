/*
 * Links gameplay events to Nebula data. It looks up the player's Nebula in NebulaSavedData to work
 * out the EP gain bonus or the name. When a scenario is completed it pays Coins and adds Prestige.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Nebulas: player groups whose Prestige, raised by their members' completed scenarios, sets a
 * level and the members' EP gain bonus.
 */
public final class NebulaManager {
    private NebulaManager() {
    }

    public static double epGainBonus(ServerPlayer player) {
        NebulaSavedData.Nebula nebula = NebulaSavedData.get(player.getServer()).nebulaOf(player.getUUID());
        // Prestige maps to a level and the level to a bonus fraction, both through NebulaConfig; a
        // player outside any Nebula gets 0.
        return nebula == null ? 0.0D : NebulaConfig.levelEpBonus(NebulaConfig.level(nebula.prestige));
    }

    /** The name of the player's Nebula, or null outside one. */
    public static String nebulaName(ServerPlayer player) {
        NebulaSavedData.Nebula nebula = NebulaSavedData.get(player.getServer()).nebulaOf(player.getUUID());
        return nebula == null ? null : nebula.name;
    }

    /**
     * A completed scenario pays its grade's Coin reward into the wallet and raises the player's
     * Nebula Prestige.
     */
    public static void onScenarioCompleted(ServerPlayer player, String difficulty, boolean completed) {
        if (!completed) return;
        long before = CoinManager.balance(player);
        // The reported gain is the change in balance, taking CoinManager.add's result as the new
        // balance, so the message shows what was actually credited.
        long gained = CoinManager.add(player, CoinManager.scenarioReward(difficulty)) - before;
        player.sendSystemMessage(Component.literal("Scenario reward: " + gained + " Coins.").withStyle(ChatFormatting.GOLD));
        NebulaSavedData data = NebulaSavedData.get(player.getServer());
        NebulaSavedData.Nebula nebula = data.nebulaOf(player.getUUID());
        // Prestige goes only to a Nebula the player belongs to; the Coin payout happens either
        // way.
        if (nebula != null) data.addPrestige(nebula, NebulaConfig.scenarioPrestige());
    }
}
