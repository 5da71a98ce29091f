/*
 * Covers the Dokkaebi channels the Subway opens and the Bounty Scenario started by attacking a
 * channel Dokkaebi. enterSubway starts the paid service, places a portal and has Alex and then
 * Steve right-click it. The tests use the id of Alex's channel Dokkaebi to route chat, record
 * sponsor breaches and be hurt by Steve. Payouts are read back as CoinManager balances.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DokkaebiChannelTest {
    @TempDir
    Path run;

    /** Alex, then Steve, enter the Subway; each gets an NPC Dokkaebi channel. Returns Alex's Dokkaebi. */
    private static String enterSubway(Console console) {
        List<String> entered = Booted.run(console, "join Steve", "join Alex", "/jeremistensura admin StartPaidService",
                "setblock 0 64 0 jeremis_tensura:subway_portal", "rightclick Alex 0 64 0", "rightclick Steve 0 64 0");
        // The Dokkaebi's name is any four word characters, so the line is matched by a pattern.
        assertTrue(entered.stream().anyMatch(l -> l.matches("\\[to Steve] Dokkaebi \\w{4} opened a channel to stream your subway scenario\\.")), entered.toString());
        return StarStreamManager.channelOwner(console.player("Alex")).toString();
    }

    @Test
    void channelChatReachesTheChannelAloneAndASponsorBreachLeavesIt() {
        Console console = Booted.start(run);
        UUID alexChannel = UUID.fromString(enterSubway(console));
        Booted.run(console, "join Bob");
        // Bob joins Alex's channel directly through the manager with explicit contract terms, not
        // through the Subway.
        StarStreamManager.joinNpcDokkaebiChannel(console.player("Bob"), NpcDokkaebiManager.find(console.server(), alexChannel),
                new StarStreamManager.ContractTerms(true, 60, false, true, false));
        String name = NpcDokkaebiManager.find(console.server(), alexChannel).dokkaebiName();
        // Channel chat reaches only the channel's members and carries the Dokkaebi's name.
        assertEquals(List.of("[to Alex] [" + name + "'s channel] <Bob> hello", "[to Bob] [" + name + "'s channel] <Bob> hello"),
                Booted.run(console, "say Bob hello"));
        assertEquals(List.of("[broadcast] <Carl> hi"), Booted.run(console, "join Carl", "say Carl hi").subList(1, 2));

        // A breach keeps Alex in the channel but drops Bob, whose chat then goes to the broadcast
        // again.
        StarStreamManager.recordSponsorBreach(console.player("Alex"));
        assertEquals(alexChannel, StarStreamManager.channelOwner(console.player("Alex")));
        StarStreamManager.recordSponsorBreach(console.player("Bob"));
        assertNull(StarStreamManager.channelOwner(console.player("Bob")));
        assertEquals(List.of("[broadcast] <Bob> back"), Booted.run(console, "say Bob back"));
    }

    @Test
    void withNpcDokkaebisOffTheSubwayOpensNoChannel() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "/gamerule npcDokkaebisOn false",
                "setblock 0 64 0 jeremis_tensura:subway_portal", "rightclick Steve 0 64 0");
        assertNull(StarStreamManager.channelOwner(console.player("Steve")));
    }

    @Test
    void attackingAChannelDokkaebiPutsABountyOnTheAttackerThatItsMembersClaim() {
        Console console = Booted.start(run);
        String dokkaebi = enterSubway(console);
        // The NPC spawns in the scenario arena dimension and is added as a member of Alex's
        // channel Dokkaebi.
        String npc = Booted.run(console, "spawn jeremis_tensura:npc_incarnation 8200 64 8200 jeremis_tensura:world_scenario_arena").get(0).split(" ")[2];
        NpcDokkaebiManager.find(console.server(), UUID.fromString(dokkaebi)).addMember(UUID.fromString(npc));
        // Steve, raised to 300,000 EP, hurts the Dokkaebi. Members are told of a 20000 Coin bounty
        // with a 5:00 limit, and Steve is told he is the target.
        List<String> started = Booted.run(console, "ep Steve 300000", "hurt " + dokkaebi + " 1 Steve");
        assertTrue(started.contains("[to Alex] [Bounty Scenario] A Bounty Scenario has begun! Reward: 20000 Coins • Time limit: 5:00."), started.toString());
        assertTrue(started.contains("[to Steve] [Bounty Scenario] Objective: SURVIVE for 5:00. You are the target."), started.toString());
        // The member NPC is tagged as an escort of the attacked Dokkaebi.
        assertEquals(UUID.fromString(dokkaebi), console.target(npc).getPersistentData().getUUID(BountyScenarioManager.TAG_ESCORT));
        // Alex killing Steve claims the full reward and ends the bounty for Steve. No entity with
        // the NPC's id remains in Alex's level.
        assertTrue(Booted.run(console, "kill Steve Alex").contains("[to Alex] Bounty claimed: 20000 Coins."));
        assertEquals(20000L, CoinManager.balance(console.player("Alex")));
        assertFalse(BountyScenarioManager.isActive(console.player("Steve")));
        assertNull(console.server().getLevel(console.player("Alex").level().dimension()).getEntity(UUID.fromString(npc)));
    }

    @Test
    void aBountyTargetWhoSurvivesGetsHalfAndOneWhoCancelsGetsNothing() {
        Console console = Booted.start(run);
        String dokkaebi = enterSubway(console);
        Booted.run(console, "hurt " + dokkaebi + " 1 Steve");
        // At twenty ticks per second, 6000 ticks are the 5:00 limit. Surviving it pays Steve 2500
        // Coins.
        assertTrue(Booted.run(console, "tick 6000").contains("[to Steve] You survived the Bounty Scenario and earned 2500 Coins."));
        // A second attack starts a new bounty, which Steve cancels from the scenario menu. Alex,
        // as a member, is told, and Steve's balance stays at the earlier 2500.
        Booted.run(console, "hurt " + dokkaebi + " 1 Steve", "close Steve", "@Steve /jeremistensura scenario", "click Steve 0");
        List<String> cancelled = Booted.run(console, "click Steve 6");
        assertTrue(cancelled.contains("[to Steve] The Bounty Scenario was cancelled. No reward was granted."), cancelled.toString());
        assertTrue(cancelled.contains("[to Alex] [Bounty Scenario] The Bounty Scenario was cancelled by its target."), cancelled.toString());
        assertEquals(2500L, CoinManager.balance(console.player("Steve")));
    }

    @Test
    void aBountyCancelledWhileItsTargetIsAwayIsNotPaidOnReturn() {
        Console console = Booted.start(run);
        String dokkaebi = enterSubway(console);
        // While Steve is offline, scenarios are switched off for 20 ticks and back on. After the
        // time limit passes and he rejoins, he is paid nothing and has no active bounty.
        Booted.run(console, "hurt " + dokkaebi + " 1 Steve", "leave Steve", "/gamerule scenariosEnabled false", "tick 20",
                "/gamerule scenariosEnabled true", "tick 6000", "join Steve", "tick 20");
        assertEquals(0L, CoinManager.balance(console.player("Steve")));
        assertFalse(BountyScenarioManager.isActive(console.player("Steve")));
    }
}
