/*
 * Checks the player-boss encounter. An operator makes one player the boss against challengers
 * chosen by a selector. Killing the boss pays the stated reward (coins, EP or sponsor favor) to
 * every participant, not only to the killer. Malformed rewards, a boss with no eligible challenger
 * and a second encounter while one is active are refused, and running out of time ends the
 * encounter with no reward. Booted.paid boots a console with the listed players already joined and
 * the Paid Service begun.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerBossScenarioManagerTest {
    private static final String START = "@Steve /jeremistensura admin scenario player_boss start Steve @a B ";

    @TempDir
    Path run;


    @Test
    void theChallengerWhoKillsTheBossWinsTheRewardForEveryParticipant() {
        Console console = Booted.paid(run, "Steve op", "Alex", "Bob");
        // @a matches three players, but only two count as participants, since the boss is not a
        // challenger.
        assertTrue(Booted.run(console, START + "5 reward coins 500")
                .contains("[to Steve] Player boss started with specified coins reward for 2 participants."));
        // Alex kills Steve, and the defeat notice goes to all three players; only the first three
        // output lines are compared.
        assertEquals(List.of("[to Alex] Alex defeated the boss Steve!", "[to Bob] Alex defeated the boss Steve!",
                "[to Steve] Alex defeated the boss Steve!"), Booted.run(console, "kill Steve Alex").subList(0, 3));
        // Bob did not land the kill, yet he still receives the 500 coins.
        assertEquals(List.of("[to Bob] Coin balance: 500"), Booted.run(console, "@Bob /jeremistensura coins balance"));
        // After respawning, cancelling finds nothing, which shows the boss's death already ended
        // the encounter.
        assertEquals(List.of("[to Steve] No active player-boss encounter matched."),
                Booted.run(console, "respawn Steve", "@Steve /jeremistensura admin scenario player_boss cancel Steve"));
    }

    @Test
    void epAndFavorRewardsArePaidToTheWinningChallengers() {
        Console console = Booted.paid(run, "Steve op", "Alex");
        Booted.run(console, START + "5 reward ep 500", "kill Steve Alex", "respawn Steve");
        // The ep reward raises Alex's base maximum EP from 0 to 500.
        assertEquals(500.0D, EnergyHelper.getBaseMaxEP(console.player("Alex")));
        Booted.run(console, START + "5 reward favor 50");
        // The encounter can be started again once the previous one has ended, and the favor reward
        // is reported as a before and after value.
        assertTrue(Booted.run(console, "kill Steve Alex").contains("[to Alex] Sponsor Favor: 0 -> 50"));
    }

    @Test
    void badRewardsAndLoneBossesAreRefusedAndTimeEndsTheEncounterWithoutReward() {
        Console console = Booted.paid(run, "Steve op", "Alex", "Bob");
        // A non-numeric value is answered with the reward syntax rather than a specific error.
        assertEquals(List.of("[to Steve] Use reward <type> <value> [item count]."), Booted.run(console, START + "5 reward coins abc"));
        // 9999 is outside the allowed range of 1 to 2304, so it is refused.
        assertEquals(List.of("[to Steve] Item count must be an integer (1-2304)."),
                Booted.run(console, START + "5 reward item minecraft:diamond 9999"));
        // The only challenger named is the boss himself, which leaves no one eligible.
        assertEquals(List.of("[to Steve] No eligible challenger could start this encounter."),
                Booted.run(console, "@Steve /jeremistensura admin scenario player_boss start Steve Steve B 5 reward coins 5"));
        // The first start succeeds; the identical second start is refused because an encounter is
        // already running.
        Booted.run(console, START + "1");
        assertEquals(List.of("[to Steve] Player-boss scenario not started. Check the grade, active scenarios, paid service, dimensions and player roles."),
                Booted.run(console, START + "1"));
        // After 1200 more ticks the boss has held out, and the encounter ends without paying
        // anyone, as the zero balance below confirms.
        assertTrue(Booted.run(console, "tick 1200").contains("[to Alex] Steve held out; the player-boss encounter ended without a reward."));
        assertEquals(List.of("[to Alex] Coin balance: 0"), Booted.run(console, "@Alex /jeremistensura coins balance"));
    }
}
