/*
 * Runs one Subway scenario on the client's integrated server with Steve as the only player. Steve
 * clicks the portal, completes his home station, then captures his home's target station five
 * times. That leads the scenario into its final phase, where killing the tagged boss pays Steve,
 * resets the phase to idle and sends him back to the overworld. The scenario state is read through
 * SubwayScenarioData between commands rather than from printed output.
 */
package com.jz.jeremistensura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.scenario.SubwayScenarioData;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import com.jz.jeremistensura.scenario.SubwayScenarioTest;
import host.Console;
import java.nio.file.Path;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On a client the Subway runs on the integrated singleplayer server, where one King fights the final boss. */
class SubwaySingleplayerTest {
    @TempDir
    Path run;

    @Test
    void aSingleplayerKingWhoOwnsEveryStationFightsTheFinalBossAndItsDeathCompletesTheRun() {
        Console console = Booted.paid(run, "Steve");
        // Thirty ticks pass after the portal click before the screen is closed.
        Booted.run(console, "setblock " + SubwayScenarioTest.PORTAL + " jeremis_tensura:subway_portal",
                "rightclick Steve " + SubwayScenarioTest.PORTAL, "tick 30", "close Steve");
        SubwayScenarioData data = SubwayScenarioData.get(console.server());
        assertEquals("election", data.phase(), "a singleplayer run skips the gathering");
        // Steve's home station index is read from the scenario data, and both later steps use it.
        int home = data.players().get(console.player("Steve").getUUID()).station;
        Booted.run(console, SubwayScenarioTest.centre("Steve", home, 0), "tick 620");
        for (int capture = 0; capture < 5; capture++) {
            // targetStation is read again on every pass, so each capture goes to whatever station
            // the home is targeting at that moment.
            Booted.run(console, SubwayScenarioTest.centre("Steve", data.stations().get(home).targetStation, 1));
        }
        assertEquals("final", data.phase());
        Entity boss = null;
        // Entities are scanned for the final-boss persistent tag. If several carry it, the last
        // one found is kept.
        for (Entity entity : console.server().getLevel(SubwayScenarioManager.DIMENSION).entities()) {
            if (entity.getPersistentData().getBoolean(SubwayScenarioManager.TAG_FINAL_BOSS)) boss = entity;
        }
        assertNotNull(boss);
        long before = CoinManager.balance(console.player("Steve"));
        // Steve is named in the kill, and the balance check expects exactly 100,000 coins more for
        // him.
        Booted.run(console, "kill " + boss.getUUID() + " Steve");
        assertEquals(before + 100_000L, CoinManager.balance(console.player("Steve")));
        assertEquals("idle", data.phase());
        assertEquals(Level.OVERWORLD, console.player("Steve").level().dimension());
        java.util.List<String> shown = SubwayScenarioTest.drain(console, "Steve");
        assertTrue(shown.contains("[screen Steve] The King's Qualifications"), shown.toString());
    }
}
