/*
 * Checks the two decimal game rules, spawnerKillEpGain and deathEpPenalty, which scale the EP a
 * player gains or loses from the host's own rules. The zombie helper spawns a 600-EP zombie either
 * from a spawner or by command. The tests kill it or the player and compare the player's base max
 * EP with the corrected amounts.
 */
package com.jz.jeremistensura.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecimalEpRuleTest {
    @TempDir
    Path run;

    /** Spawns a zombie worth 600 EP, spawned by a spawner or by command, and returns its UUID. */
    private static String zombie(Console console, boolean spawner) {
        String spawned = Booted.run(console, "spawn minecraft:zombie 1 0 1" + (spawner ? " minecraft:overworld spawner" : "")).get(0);
        // The spawn command reports the new entity's UUID as the last word of its first line. Only
        // that word is kept.
        String id = spawned.substring(spawned.lastIndexOf(' ') + 1);
        Booted.run(console, "ep " + id + " 600");
        return id;
    }

    @Test
    void theRulesAreReadAndSetByGameruleAndKeptWithTheWorld() {
        Console console = Booted.start(run);
        // The values are decimals, which shows the gamerule command accepts fractional values for
        // these rules.
        assertEquals(List.of("[console] Gamerule spawnerKillEpGain is now set to: 0.5"), Booted.run(console, "/gamerule spawnerKillEpGain 0.5"));
        assertEquals(List.of("[console] Gamerule deathEpPenalty is currently set to: 1.0",
                        "[console] Unknown or incomplete command: gamerule fooBar",
                        "[console] Unknown or incomplete command: gamerule fooBar"),
                Booted.run(console, "/gamerule deathEpPenalty", "/gamerule fooBar", "/gamerule fooBar 2"));
        Booted.run(console, "stop");
        // A fresh server on the same run directory still reads 0.5, so the value is saved with the
        // world.
        assertEquals(List.of("[console] Gamerule spawnerKillEpGain is currently set to: 0.5"),
                Booted.run(Booted.start(run), "/gamerule spawnerKillEpGain"));
    }

    @Test
    void aKillOfASpawnerMobGainsTheCorrectedShareAndOtherKillsTheNativeOne() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "ep Steve 1000", "/gamerule spawnerKillEpGain 0.5");
        Booted.run(console, "kill " + zombie(console, true) + " Steve");
        // The host grants a tenth of the victim's 600 EP, which is 60. With spawnerKillEpGain at
        // 0.5 that is corrected to 30, so 1000 becomes 1030.
        assertEquals(1030.0D, EnergyHelper.getBaseMaxEP(console.player("Steve")), "native 60, corrected to 30");
        Booted.run(console, "kill " + zombie(console, false) + " Steve");
        // The commanded zombie gets the uncorrected 60, so 1030 becomes 1090.
        assertEquals(1090.0D, EnergyHelper.getBaseMaxEP(console.player("Steve")));
    }

    @Test
    void aRespawnCorrectsWhatTheDeathTook() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "ep Steve 1000", "/gamerule deathEpPenalty 0.5", "kill Steve");
        assertEquals(900.0D, EnergyHelper.getBaseMaxEP(console.player("Steve")), "the host takes a tenth");
        Booted.run(console, "respawn Steve");
        // The death took 100 of 1000. With deathEpPenalty at 0.5 the respawn gives back half of
        // that loss, so the player ends at 950.
        assertEquals(950.0D, EnergyHelper.getBaseMaxEP(console.player("Steve")));
        Booted.run(console, "/gamerule deathEpPenalty 0", "kill Steve", "respawn Steve");
        // With the penalty at 0, the host's loss of 95 from 950 is given back in full at respawn,
        // so EP stays at 950.
        assertEquals(950.0D, EnergyHelper.getBaseMaxEP(console.player("Steve")));
    }
}
