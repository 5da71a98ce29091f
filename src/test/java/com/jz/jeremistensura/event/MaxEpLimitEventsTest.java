/*
 * Tests the max-EP rule. While maxEpOn is true, each tick clamps a player's EP and base Max EP to
 * maxEpSet. allowedBaseGain trims a proposed gain so that it stays under the cap. configuredCap
 * reads the cap, so the tests check both the tick clamp and these two helpers directly.
 */
package com.jz.jeremistensura.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaxEpLimitEventsTest {
    @TempDir
    Path run;

    @Test
    void tickClampsEpToTheCapOnlyWhileTheRuleIsOn() {
        Console console = Booted.start(run);
        // With the cap at 5000, one tick pulls both 9000 EP and base Max EP down to 5000.
        Booted.run(console, "join Steve", "/gamerule maxEpOn true", "/gamerule maxEpSet 5000", "ep Steve 9000", "tick");
        ServerPlayer steve = console.player("Steve");
        assertEquals(5000.0D, TensuraStorages.getExistenceFrom(steve).getEP());
        assertEquals(5000.0D, EnergyHelper.getBaseMaxEP(steve));

        // With the rule off, the tick leaves 9000 EP alone.
        Booted.run(console, "/gamerule maxEpOn false", "ep Steve 9000", "tick");
        assertEquals(9000.0D, TensuraStorages.getExistenceFrom(steve).getEP());
    }

    @Test
    void aNonFiniteEpIsResetAndANegativeCapReadsAsZero() {
        Console console = Booted.start(run);
        // A NaN EP is reset to 0, and the cap of -5 is read as 0.
        Booted.run(console, "join Alex", "/gamerule maxEpOn true", "/gamerule maxEpSet -5", "ep Alex NaN 40", "tick");
        ServerPlayer alex = console.player("Alex");
        assertEquals(0.0D, TensuraStorages.getExistenceFrom(alex).getEP());
        assertEquals(0.0D, EnergyHelper.getBaseMaxEP(alex));
        assertEquals(0.0D, MaxEpLimitEvents.configuredCap(alex));
        // Under a cap of 0, no gain is allowed.
        assertEquals(0.0D, MaxEpLimitEvents.allowedBaseGain(alex, 80.0D));
    }

    @Test
    void allowedBaseGainKeepsOnlyWhatFitsUnderTheCap() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "ep Steve 950");
        ServerPlayer steve = console.player("Steve");
        // While the rule is off, the whole gain is allowed.
        assertEquals(80.0D, MaxEpLimitEvents.allowedBaseGain(steve, 80.0D));
        Booted.run(console, "/gamerule maxEpOn true", "/gamerule maxEpSet 1000");
        // 950 + 80 would pass the cap of 1000, so only 1000 - 950 = 50 is kept.
        assertEquals(50.0D, MaxEpLimitEvents.allowedBaseGain(steve, 80.0D));
        // A NaN gain gives 0 rather than spreading NaN.
        assertEquals(0.0D, MaxEpLimitEvents.allowedBaseGain(steve, Double.NaN));
    }
}
