/*
 * Starts a personal hidden elimination scenario for one player and spawns its boss beside them.
 * The shared gate is checked first, then ScenarioManager registers the named scenario with its
 * reward string. The boss preset is spawned 5 blocks east of the player, scoped to this scenario's
 * id so the kill is tied to this run. If the preset cannot be found the scenario still runs, with
 * no boss spawned.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hidden Scenario — Theatre Dungeon: the Master of the Theatre appears before the player, and
 * defeating it pays 4,000 Coins. It has no time limit and no failure penalty.
 */
public final class TheatreDungeonManager {
    static final String NAME = "hidden_theatre_dungeon";

    private TheatreDungeonManager() {
    }

    public static int start(ServerPlayer player) {
        // The gate reports its own reason to the player, so nothing more is sent here.
        if (!ScenarioRules.requireEnabled(player)) return 0;
        Scenario scenario = ScenarioManager.named(NAME, "Hidden Scenario — Theatre Dungeon", Scenario.Type.ELIMINATION,
                "jeremis_tensura:npc_incarnation", 1, Scenario.Difficulty.A, Integer.MAX_VALUE, "JT_REWARD|coins|4000");
        // A result of 0 from ScenarioManager.start is taken to mean the player already runs this
        // named scenario, so no second boss is spawned.
        if (ScenarioManager.start(player, scenario, false, false) == 0) {
            player.sendSystemMessage(Component.literal("You are already in the Theatre Dungeon.").withStyle(ChatFormatting.RED));
            return 0;
        }
        player.sendSystemMessage(Component.literal("Hidden Scenario — Theatre Dungeon: the Master of the Theatre takes the stage. "
                + "Defeat it for 4,000 Coins.").withStyle(ChatFormatting.DARK_PURPLE));
        NpcIncarnationData.CustomPreset.byId("master_of_the_theatre").ifPresent(master -> NpcIncarnationManager.spawnPreset(player.serverLevel(),
                player.blockPosition().offset(5, 0, 0), master, WorldScenarioManager.Grade.A, NpcIncarnationData.ScenarioScope.PERSONAL, scenario.id));
        return 1;
    }
}
