/*
 * Runs global World Scenarios and Regional Scenarios on a Paid Service server booted by
 * Booted.paid. The tests start, accept, decline, clear, fail and cancel scenarios with admin and
 * player commands, and check the status lines they send back. They also use game rules to drive
 * automatic starts, the arena dimension and regional discard timing. Every start that is refused
 * replies with the single NOT_STARTED line, whatever the cause.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldScenarioManagerTest {
    /**
     * The one message returned for any refused start, including an unknown grade, a wrong
     * selection or a scenario already running.
     */
    private static final String NOT_STARTED = "[console] World Scenario was not started. Check Paid Service, scenariosEnabled, "
            + "world-scenario config, an existing active World Scenario, eligible players and the requested challenge ID.";

    @TempDir
    Path run;


    @Test
    void aWorldScenarioIsOfferedAcceptedClearedAndPaysItsPoolToTheSurvivor() {
        Console console = Booted.paid(run, "Steve", "Alex", "Bob");
        assertEquals(List.of("[console] World Scenario started (B, selection: random). Check /jeremistensura scenario global status."),
                Booted.run(console, "/jeremistensura admin scenario global start B").subList(3, 4));
        assertEquals("[to Steve] [WORLD SCENARIO] B • Defeat a player with at least 1,000,000 EP",
                Booted.run(console, "@Steve /jeremistensura scenario global status").get(0));
        Booted.run(console, "@Steve /jeremistensura scenario global accept", "@Bob /jeremistensura scenario global decline");
        assertEquals(List.of("[console] World Scenario B (defeat_1m_player): Defeat a player with at least 1,000,000 EP • 0 / 1 • 900s left "
                + "• 1 accepted, 1 declined, 0 fallen. Regional Scenarios: 0."), Booted.run(console, "/jeremistensura admin scenario global status"));
        // B is still active, so starting C is refused.
        assertEquals(List.of(NOT_STARTED), Booted.run(console, "/jeremistensura admin scenario global start C"));
        // Alex is raised to 1,000,000 EP so that Steve's kill meets grade B's requirement; the
        // tick lets the clear be processed.
        List<String> cleared = Booted.run(console, "ep Alex 1000000", "kill Alex Steve", "tick 20");
        assertTrue(cleared.contains("[to Steve] Scenario reward: 250 Coins."), cleared.toString());
        // Steve's base max EP doubles from 100,000 to 200,000 because of the reward.
        assertEquals(100_000.0D + 100_000.0D, EnergyHelper.getBaseMaxEP(console.player("Steve")));
        assertEquals("[console] No World Scenario is active. Next automatic start in 25 minute(s). Regional Scenarios: 0.",
                Booted.run(console, "/jeremistensura admin scenario global status").get(0));
    }

    @Test
    void gradesAndSelectionsPickTheirChallengeAndCancelMatchesThem() {
        Console console = Booted.paid(run, "Steve");
        // Grade names are case-insensitive here: "f" gives the F challenges, and an unknown grade
        // gives an empty list.
        assertEquals(List.of("defeat_50_entities", "survive_15_minutes", "defeat_a_player"), WorldScenarioManager.challengeNames("f"));
        assertEquals(List.of(), WorldScenarioManager.challengeNames("z"));
        assertEquals(List.of(NOT_STARTED), Booted.run(console, "/jeremistensura admin scenario global start Z"));
        // B has no survival challenge, so that selection is refused.
        assertEquals(List.of(NOT_STARTED), Booted.run(console, "/jeremistensura admin scenario global start B survival"));
        assertEquals("[to Steve] [WORLD SCENARIO] F • Survive fifteen minutes • 15 minutes. /jeremistensura scenario global accept or decline",
                Booted.run(console, "/jeremistensura admin scenario global start f survival").get(0));
        // Cancelling needs both the grade and the selection to match the running challenge.
        assertEquals(List.of("[console] No active global scenario matched that grade and selection."),
                Booted.run(console, "/jeremistensura admin scenario global cancel F defeat_a_player"));
        assertEquals(List.of("[console] Cancelled 1 matching global scenario state(s)."), Booted.run(console, "/jeremistensura admin scenario global cancel f survive_15_minutes"));
        assertTrue(Booted.run(console, "/jeremistensura admin scenario global start F defeat_a_player").get(0).contains("Defeat one player"));
    }

    @Test
    void theNextWorldScenarioStartsByItselfOnceTheIntervalHasPassed() {
        Console console = Booted.paid(run, "Steve");
        // An interval of 1 minute is 1200 ticks.
        Booted.run(console, "/gamerule worldScenarioIntervalMinutes 1", "tick 20");
        assertFalse(WorldScenarioManager.hasActive(console.server()));
        // 20 + 1180 = 1200 ticks have passed and nothing has started yet.
        Booted.run(console, "tick 1180");
        assertFalse(WorldScenarioManager.hasActive(console.server()));
        // 20 more ticks, 1220 in total, start the next World Scenario on its own.
        assertTrue(Booted.run(console, "tick 20").get(0).startsWith("[to Steve] [WORLD SCENARIO] "));
    }

    @Test
    void aFallenParticipantGetsNoShareAndAWipedPartyFails() {
        Console console = Booted.paid(run, "Steve", "Alex");
        Booted.run(console, "/jeremistensura admin scenario global start F defeat_50_entities",
                "@Steve /jeremistensura scenario global accept", "@Alex /jeremistensura scenario global accept");
        // Once accepted, a player cannot decline.
        assertEquals(List.of("[to Alex] You have already accepted this World Scenario."),
                Booted.run(console, "@Alex /jeremistensura scenario global decline"));
        assertTrue(Booted.run(console, "kill Alex").contains("[to Alex] You have fallen and will receive no share of this scenario's reward."));
        // One participant falling does not end the scenario while another accepted player remains.
        assertTrue(WorldScenarioManager.hasActive(console.server()));
        Booted.run(console, "kill Steve", "tick 20");
        // With every accepted participant fallen, the party is wiped and the scenario stops.
        assertFalse(WorldScenarioManager.hasActive(console.server()));
    }

    @Test
    void aFallenParticipantOfAClearedSurvivalReadsFailedOnItsCard() {
        Console console = Booted.paid(run, "Steve", "Alex");
        Booted.run(console, "/jeremistensura admin scenario global start F survive_15_minutes", "@Steve /jeremistensura scenario global accept",
                "@Alex /jeremistensura scenario global accept", "kill Alex", "respawn Alex");
        // 18020 ticks is past the 15 minutes (18000 ticks), so survival clears, yet the fallen
        // Alex's card reads Failed.
        assertTrue(Booted.run(console, "tick 18020").contains("[menu Alex] 3. RESULT - Failed • survive"));
    }

    @Test
    void withTheDimensionRuleAcceptedPlayersRaidInTheArenaAndAreBroughtBack() {
        Console console = Booted.paid(run, "Steve", "Alex");
        Booted.run(console, "/gamerule worldScenarioDimension true", "tp Steve 30 70 30",
                "/jeremistensura admin scenario global start F defeat_a_player", "@Steve /jeremistensura scenario global accept");
        assertEquals(WorldScenarioManager.WORLD_SCENARIO_ARENA, console.player("Steve").level().dimension());
        Booted.run(console, "kill Alex Steve", "tick 20");
        // After the clear Steve is returned to the overworld position he was teleported to before
        // accepting.
        assertEquals(List.of("[show Steve] minecraft:overworld (30.0, 70.0, 30.0)"), Booted.run(console, "show Steve").subList(0, 1));
    }

    @Test
    void aRegionalScenarioTakesPlayersInItsRadiusAndIsDiscardedWhenEmpty() {
        Console console = Booted.paid(run, "Steve op", "Alex", "Bob");
        assertTrue(Booted.run(console, "tp Steve 10 64 10", "@Steve /jeremistensura admin scenario regional start 10 64 10 C")
                .contains("[to Steve] Regional Scenario started at 10, 64, 10 (C, defeat_500k_player), radius 50 blocks."));
        // With a radius of 50 around 10, 64, 10, Alex at z 59 is 49 blocks away and inside, while
        // Bob at z 61 is 51 blocks away and outside.
        Booted.run(console, "tp Alex 10 64 59", "tp Bob 10 64 61", "tick 20");
        assertEquals("[to Alex] [REGIONAL SCENARIO] C • Defeat a player with at least 500,000 EP",
                Booted.run(console, "@Alex /jeremistensura scenario regional status").get(0));
        assertEquals(List.of("[to Bob] You are not in a Regional Scenario."), Booted.run(console, "@Bob /jeremistensura scenario regional status"));
        assertEquals(List.of("[to Alex] You left the Regional Scenario."), Booted.run(console, "@Alex /jeremistensura scenario regional decline"));
        // Once Steve leaves and Alex has declined, nobody is inside; after 80 ticks the 100-tick
        // discard has not been reached.
        Booted.run(console, "/gamerule regionalScenarioDiscardTicks 100", "tp Steve 200 64 200", "tick 80");
        assertTrue(Booted.run(console, "/jeremistensura admin scenario global status").get(0).endsWith("Regional Scenarios: 1."));
        // At 120 ticks the 100-tick discard has passed, so the empty scenario is removed.
        assertTrue(Booted.run(console, "tick 40").contains("[to Steve] The Regional Scenario was discarded."));
        assertTrue(Booted.run(console, "/jeremistensura admin scenario global status").get(0).endsWith("Regional Scenarios: 0."));
    }
}
