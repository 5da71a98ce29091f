package com.jz.jeremistensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;

/**
 * The raw-chicken side evolution. A Character Reset never counts it as a completed race.
 */
public final class ChickenRace extends ManasRace {
}
