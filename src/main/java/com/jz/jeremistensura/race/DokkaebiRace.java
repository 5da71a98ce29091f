/*
 * Holds one Dokkaebi stage per race instance and reads a player's current stage from the race API,
 * giving null for any other race or for no race.
 */
package com.jz.jeremistensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.server.level.ServerPlayer;

/**
 * One stage of the Dokkaebi race line. Each stage is its own registered race.
 */
public final class DokkaebiRace extends ManasRace {
    /**
     * Order matters: ModRaces treats the first constant as the entry race and registers the rest
     * after it.
     */
    public enum Stage { EGG, LOW, INTERMEDIATE, SEMI_ADVANCED, ADVANCED, GREAT, KING }

    private final Stage stage;

    public DokkaebiRace(Stage stage) {
        this.stage = stage;
    }

    public Stage stage() {
        return stage;
    }

    /**
     * The stage of the player's race, or null when the player is not a Dokkaebi.
     */
    public static Stage currentStage(ServerPlayer player) {
        // A race of another class maps to null, which empties the Optional, so orElse yields null
        // as well.
        return RaceAPI.getRaceFrom(player).getRace()
                .map(instance -> instance.getRace() instanceof DokkaebiRace dokkaebi ? dokkaebi.stage() : null)
                .orElse(null);
    }
}
