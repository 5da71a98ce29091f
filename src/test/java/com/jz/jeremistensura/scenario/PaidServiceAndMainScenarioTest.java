/*
 * Checks the Paid Service gate and Main Scenario #1. Before the service begins, shop commands,
 * skill presses and scenario starts are refused as dormant. A countdown advances only while the
 * autoPaidService gamerule is true, and when it reaches zero the service starts once and offers
 * the first main scenario. Main Scenario #1 banks coins per kill, cannot be declined, and pays out
 * at its deadline. With no kills it ends in failure and the player's death. The spawned helper is
 * also used by CustomScenarioTest.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaidServiceAndMainScenarioTest {
    /**
     * The action-bar refusal shown for any Star Stream command used while the service is dormant.
     */
    private static final String DORMANT = "[actionbar Steve] The Star Stream is dormant until the Paid Service begins.";

    @TempDir
    Path run;

    @Test
    void thePaidServiceCountsDownOnlyWithItsRuleThenStartsOnceAndOffersMainScenarioOne() {
        Console console = Booted.start(run);
        // Steve learns reader so the test can check that pressing a skill is also blocked while
        // the service is dormant.
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:reader");
        assertEquals(List.of("[console] Paid Service: WAITING | autoPaidService=true | countdown=10m 0s"),
                Booted.run(console, "/jeremistensura admin PaidServiceStatus"));
        assertEquals(List.of(DORMANT), Booted.run(console, "@Steve /jeremistensura shop"));
        // These 20 ticks count down one second of the ten-minute timer, which the next status line
        // shows.
        assertEquals(List.of("[actionbar Steve] That authority is dormant until the Paid Service begins."),
                Booted.run(console, "tick 20", "skill Steve press jeremis_tensura:reader"));
        assertEquals("[console] Paid Service: WAITING | autoPaidService=false | countdown=9m 59s",
                Booted.run(console, "/gamerule autoPaidService false", "tick 100", "/jeremistensura admin PaidServiceStatus").get(1));
        // 20 ticks counted earlier plus 11980 now make 12000 ticks, which is 600 seconds, so the
        // ten-minute countdown runs out.
        List<String> started = Booted.run(console, "/gamerule autoPaidService true", "walk Steve 120 64 0", "tick 11980");
        assertTrue(started.contains("[to Steve] [Star Stream] The Paid Service has begun."), started.toString());
        assertTrue(started.contains("[title Steve] PAID SERVICE"), started.toString());
        assertTrue(started.contains("[menu Steve] SCENARIO_POPUP \"MAIN SCENARIO #1 — PROVE YOUR VALUE\""), started.toString());
        // Starting the service again is refused, so it starts only once.
        assertEquals(List.of("[console] The Paid Service has already begun."), Booted.run(console, "/jeremistensura admin StartPaidService"));
    }

    @Test
    void mainScenarioOneIsRefusedBeforeThePaidServiceThenPaysItsBankedCoinsAtTheDeadline() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        // The same dormant refusal applies to starting a scenario before the Paid Service.
        assertEquals(List.of(DORMANT), Booted.run(console, "@Steve /jeremistensura scenario start main_1"));
        Booted.run(console, "/jeremistensura admin StartPaidService");
        assertEquals("[to Steve] Main Scenario #1 — Prove Your Value has started.",
                Booted.run(console, "@Steve /jeremistensura scenario start main_1").get(0));
        // The tick shows the scenario popup and close dismisses it, so the following outputs hold
        // only action-bar lines.
        Booted.run(console, "tick", "close Steve");
        // The first kill banks 100 coins and the second brings the total to 150, so the second
        // adds 50.
        assertEquals(List.of("[actionbar Steve] Proof of Value: 1 kill(s) • 100 Coins banked"),
                Booted.run(console, "kill " + spawned(console) + " Steve"));
        assertEquals(List.of("[actionbar Steve] Proof of Value: 2 kill(s) • 150 Coins banked"),
                Booted.run(console, "kill " + spawned(console) + " Steve"));
        assertEquals(List.of("[to Steve] Main Scenario #1 cannot be cancelled."), Booted.run(console, "@Steve /jeremistensura scenario decline main_1"));
        // 1200 ticks is 60 seconds, which reaches the scenario's deadline.
        List<String> end = Booted.run(console, "tick 1200");
        assertTrue(end.contains("[menu Steve] SCENARIO_POPUP \"SCENARIO CLEARED\" - Main Scenario #1 — Prove Your Value"), end.toString());
        assertTrue(end.contains("[menu Steve] 4. REWARD - 150 Coins"), end.toString());
        // The paid balance equals the 150 coins banked from the two kills.
        assertEquals(150L, CoinManager.balance(console.player("Steve")));
    }

    @Test
    void mainScenarioOneWithoutAKillFailsWithDeathAndShowsTheFailureCard() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "@Steve /jeremistensura scenario start main_1",
                "tick", "close Steve");
        // With no kills by the deadline, the result card shows 0 kills and the failure penalty
        // kills Steve.
        List<String> end = Booted.run(console, "tick 1200");
        assertTrue(end.contains("[menu Steve] SCENARIO_POPUP \"SCENARIO FAILED\" - Main Scenario #1 — Prove Your Value"), end.toString());
        assertTrue(end.contains("[menu Steve] 3. RESULT - 0 kills"), end.toString());
        assertTrue(console.player("Steve").isDeadOrDying());
    }

    /**
     * Spawns one zombie and returns the last space-separated word of the final output line, which
     * callers pass to the kill command as the entity's identifier.
     */
    static String spawned(Console console) {
        List<String> lines = Booted.run(console, "spawn minecraft:zombie 3 64 3");
        String last = lines.get(lines.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }
}
