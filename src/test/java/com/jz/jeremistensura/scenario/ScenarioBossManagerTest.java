/*
 * Checks the scenario boss wave for custom elimination runs that target bosses. At grade A or
 * higher a wave appears, and it stays alive while the scenario runs. Killing it clears the
 * scenario and pays the reward. At grade B no wave appears, and when a wave scenario fails, every
 * boss from it is removed. Bosses are found by filtering overworld entities through
 * ScenarioBossManager.isScenarioBoss.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenarioBossManagerTest {
    /**
     * Starts an unsaved custom scenario for Steve; each test appends the grade and definition.
     */
    private static final String RUN = "/jeremistensura admin scenario custom run Steve ";

    @TempDir
    Path run;
    /**
     * Set by each test to its own freshly booted console.
     */
    private Console console;

    @Test
    void anAGradeBossWaveSpawnsIsWatchedAndItsDeathClearsTheScenario() {
        console = Booted.start(run);
        List<String> started = Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService",
                RUN + "a boss_wave \"Boss Wave\" elimination bosses 1 reward coins 500 time 600 fail death");
        // Grade a with target bosses and count 1 produces the wave and this announcement to Steve.
        assertTrue(started.contains("[to Steve] A hostile scenario boss wave has appeared. Defeat all 1 target before time expires."), started.toString());
        List<Entity> bosses = bosses(console);
        assertEquals(1, bosses.size());
        // After 40 ticks the boss is still alive, so the wave is not removed while the scenario is
        // running.
        Booted.run(console, "tick 40");
        assertTrue(bosses.get(0).isAlive(), "a living boss stays tracked");
        // The kill finishes the one-target elimination, and the following 60 ticks let the
        // 500-coin reward be paid.
        Booted.run(console, "kill " + bosses.get(0).getUUID() + " Steve", "tick 60");
        assertEquals(500L, CoinManager.balance(console.player("Steve")));
    }

    @Test
    void aBelowAGradeBossScenarioGetsNoWaveAndAFailedWaveTakesItsBossesAway() {
        console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", RUN + "b boss_hunt elimination bosses 1 reward coins 500 time 600 fail death");
        // Grade b with the same bosses target spawns nothing.
        assertTrue(bosses(console).isEmpty());
        // The grade s wave has only 3 seconds, and the scenario fails with a 1-coin loss.
        Booted.run(console, RUN + "s boss_wave elimination bosses 1 reward coins 500 time 3 fail coinloss 1");
        Entity boss = bosses(console).get(0);
        // 100 ticks is 5 seconds, which is past the 3-second limit, so the scenario fails and its
        // boss is removed.
        Booted.run(console, "tick 100");
        assertFalse(boss.isAlive());
        assertTrue(bosses(console).stream().noneMatch(Entity::isAlive));
    }

    /**
     * Lists overworld entities that ScenarioBossManager marks as scenario bosses, in the order the
     * world reports them.
     */
    private static List<Entity> bosses(Console console) {
        return console.server().overworld().entities().stream().filter(ScenarioBossManager::isScenarioBoss).toList();
    }
}
