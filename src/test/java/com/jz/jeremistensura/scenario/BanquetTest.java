/*
 * Runs the Constellation Banquet on a booted server: invitations, acceptance, arrival in
 * BanquetSessionController.DIMENSION two minutes later, the host's greeting and dialogue, and the
 * seated Constellations' dialogue routes, contracts and bounties. It also covers the return with
 * its reward, admin end, restart and the timed session cycle. The helpers build state in order:
 * eligible starts the Paid Service, arrive accepts and walks up to the host, and seated writes a
 * dialogue route into the player's PlayerPersisted tag. worthyButton then reads the answer order
 * that the dialogue keeps there.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanquetTest {
    /**
     * Admin status line, matched either in full or by its counters such as invitations, waiting
     * and attending.
     */
    private static final String STATUS = "/jeremistensura admin scenario banquet status";
    private static final String START = "/jeremistensura admin scenario banquet start";
    /**
     * Dimension id of the banquet hall, used both in teleports and to compare the player's
     * dimension.
     */
    private static final String BANQUET = "jeremis_tensura:constellation_banquet";

    @TempDir
    Path run;

    /** A started server with the Paid Service begun, the venue placed and Steve eligible: 250,000 EP and three scenarios completed since he first joined. */
    private Console eligible(String... names) {
        // Only names[0] is given three completed scenarios. Any other name has the EP but not the
        // count, so it is invited only when an admin forces the invitation.
        Console console = Booted.start(run);
        for (String name : names) {
            Booted.run(console, "join " + name, "ep " + name + " 250000");
        }
        Booted.run(console, "/jeremistensura admin startpaidservice", "/jeremistensura admin sponsor count " + names[0] + " total add 3", "tick 200");
        return console;
    }

    /** The player started, accepted, arrived and walked up to the host. */
    private Console attending(String name) {
        return arrive(eligible(name), name);
    }

    private static Console arrive(Console console, String name) {
        // Steps in order: start, a tick to send the invitation, accept, 2400 ticks (two minutes)
        // until arrival, then a close of the arrival menu. The player is then moved to 357, 28,
        // -260, about 12.5 blocks from the host at z -247.5, and one more tick brings the
        // greeting.
        Booted.run(console, START, "tick", "@" + name + " /jeremistensura scenario accept", "tick 2400", "close " + name,
                "tp " + name + " 357 28 -260 " + BANQUET, "tick", "close " + name);
        return console;
    }

    private static ServerLevel hall(Console console) {
        return console.server().getLevel(BanquetSessionController.DIMENSION);
    }

    private static List<Entity> npcs(Console console, boolean host) {
        // Banquet NPCs carry JeremisBanquetNpc. The JeremisBanquetHost flag splits them into the
        // host (host true) and the seated Constellations (host false).
        return hall(console).entities().stream().filter(e -> e.getPersistentData().getBoolean("JeremisBanquetNpc")
                && e.getPersistentData().getBoolean("JeremisBanquetHost") == host).toList();
    }

    private static CompoundTag persisted(ServerPlayer player) {
        return player.getPersistentData().getCompound("PlayerPersisted");
    }

    /**
     * A seated Constellation whose dialogue route is set as a roll would set it; the Witch, whose contract
     * needs Return by Death's authority, is passed over.
     */
    private static NpcConstellation seated(Console console, ServerPlayer player, int index, String route) {
        // The seated Constellations are listed in entity order with the Witch removed, and index
        // picks one of them. An index past the end throws.
        NpcConstellation npc = npcs(console, false).stream().map(e -> NpcConstellation.byIdOrName(e.getPersistentData().getString("JeremisBanquetNpcId")).orElseThrow())
                .filter(c -> c != NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD).toList().get(index);
        CompoundTag state = new CompoundTag();
        state.putString("Route", route);
        // The dialogue state is written back with put, so it is stored even when the dialogues
        // compound did not yet exist on the player.
        CompoundTag dialogues = persisted(player).getCompound("JeremisBanquetConstellationDialogues");
        dialogues.put(npc.id(), state);
        persisted(player).put("JeremisBanquetConstellationDialogues", dialogues);
        return npc;
    }

    private static String uuidOf(Console console, NpcConstellation npc) {
        // Finds the seated entity whose JeremisBanquetNpcId matches the Constellation's id and
        // throws if none is seated.
        return npcs(console, false).stream().filter(e -> e.getPersistentData().getString("JeremisBanquetNpcId").equals(npc.id()))
                .findFirst().orElseThrow().getUUID().toString();
    }

    /** Steve's first Sponsor, taken free from a direct offer. */
    private static NpcConstellation sponsored(Console console, ServerPlayer steve) {
        NpcConstellation first = seated(console, steve, 0, "DIRECT");
        // Interacting with a DIRECT-route Constellation opens the offer, and button 0 proposes the
        // free first contract.
        Booted.run(console, "interact Steve " + uuidOf(console, first), "click Steve 0");
        return first;
    }

    /** The button that holds the worthy answer of the current question. */
    private static int worthyButton(ServerPlayer player, NpcConstellation npc) {
        CompoundTag state = persisted(player).getCompound("JeremisBanquetConstellationDialogues").getCompound(npc.id());
        // AnswerOrder<Progress> lists the answers of the current question as shown, separated by
        // semicolons. The button holding "0" is the worthy one. For "2;0;1" that is button 1, and
        // (1 + 1) % 3 = 2 picks a wrong button.
        return List.of(state.getString("AnswerOrder" + state.getInt("Progress")).split(";")).indexOf("0");
    }

    @Test
    void theAdminStartInvitesOnlyTheEligibleAndAForcedInvitationIsSentOnce() {
        Console console = eligible("Steve", "Alex");
        // Finds the number of the "Chat notifications" button in Steve's scenario menu by
        // stripping each menu line down to its leading number. The click that follows switches
        // Steve to invitations in chat.
        int chat = Booted.run(console, "@Steve /jeremistensura scenario").stream().filter(l -> l.contains("Chat notifications")).findFirst()
                .map(l -> Integer.parseInt(l.replaceAll("\\[menu Steve\\] (\\d+)\\..*", "$1"))).orElseThrow();
        Booted.run(console, "click Steve " + chat, "close Steve");
        // Only Steve is eligible, so one guest is invited. The 172×94×267 hall was placed during
        // the 200 ticks in eligible, as the full 187/187 sections show.
        assertEquals(List.of("[to Steve] [SECRET SCENARIO] Constellation Banquet — 10,000 Coins for attending. /jeremistensura scenario accept or /jeremistensura scenario decline",
                "[console] Banquet started. The 172×94×267 hall is being placed; 1 guests invited. The venue must finish loading before arrival."),
                Booted.run(console, START));
        assertEquals(List.of("[console] Constellation Banquet: ACTIVE | invitations 1 | waiting 0 | attending 0 | structure 187/187 sections | placed blocks 45924 | NPCs pending"),
                Booted.run(console, STATUS));
        // Alex lacks the scenario count, so only the forced invitation reaches him. A second
        // forced invitation, or a second start, is refused.
        assertEquals(List.of("[console] Administrator-forced Banquet invitation sent to Alex."), Booted.run(console, "/jeremistensura admin scenario banquet invite Alex"));
        assertEquals(List.of("[console] Alex is already invited or attending."), Booted.run(console, "/jeremistensura admin scenario banquet invite Alex"));
        assertEquals(List.of("[console] The Constellation Banquet is already running."), Booted.run(console, START));
        List<String> menu = Booted.run(console, "tick");
        assertTrue(menu.contains("[menu Alex] SCENARIO \"SECRET SCENARIO: CONSTELLATION BANQUET\""), menu.toString());
        // Alex gets the invitation as a menu, while Steve switched to chat and gets no menu lines.
        assertFalse(menu.stream().anyMatch(l -> l.startsWith("[menu Steve]")), "Steve takes the invitation in chat");
        assertEquals(List.of(), Booted.run(console, "click Alex 5"));
        // Button 5 of the invitation menu declines. The count falls from two invitations back to
        // one, Steve's.
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 1 | waiting 0"), "Alex declined by the menu");
    }

    @Test
    void eligibilityNeedsTheMaxEpAndThreeScenariosAndIsCheckedAgainOnLoginAndAcceptance() {
        Console console = Booted.start(run);
        // Steve has three scenarios but 199,999 EP, and Alex has 250,000 EP but only two
        // scenarios, so neither is invited. The EP requirement lies above 199,999 and at most
        // 250,000.
        Booted.run(console, "join Steve", "join Alex", "ep Steve 199999", "ep Alex 250000", "/jeremistensura admin startpaidservice",
                "/jeremistensura admin sponsor count Steve total add 3", "/jeremistensura admin sponsor count Alex total add 2");
        assertTrue(Booted.run(console, START).contains("[console] Banquet started. The 172×94×267 hall is being placed; 0 guests invited. The venue must finish loading before arrival."));
        // Alex reaches three scenarios and rejoins during the session. The join checks eligibility
        // again and invites him.
        Booted.run(console, "/jeremistensura admin sponsor count Alex total add 1", "leave Alex", "join Alex", "tick", "close Alex");
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 1 | waiting 0"), "Alex is invited when he joins during the session");
        Booted.run(console, "/jeremistensura admin sponsor count Alex total set 0");
        // Setting the count to 0 makes the accept fail its check, which also withdraws the
        // invitation, so the invitation count goes to 0.
        assertEquals(List.of("[to Alex] You no longer meet the Banquet invitation requirements."), Booted.run(console, "@Alex /jeremistensura scenario accept"));
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 0 | waiting 0"));
    }

    @Test
    void anAcceptedGuestArrivesAtTheEntryTwoMinutesLaterAndIsGreetedByTheOneHost() {
        Console console = eligible("Steve", "Alex");
        Booted.run(console, START, "/jeremistensura admin scenario banquet invite Alex", "tick", "@Steve /jeremistensura scenario accept");
        // After 2399 ticks Steve is still in the overworld. The next tick, the 2400th or two
        // minutes, moves him.
        Booted.run(console, "tick 2399");
        assertEquals("minecraft:overworld", console.player("Steve").level().dimension().location().toString());
        List<String> arrival = Booted.run(console, "tick", "close Steve", "tick");
        assertTrue(arrival.contains("[menu Steve] 3. RETURN TO YOUR WORLD - Complete attendance and claim the reward"), arrival.toString());
        ServerPlayer steve = console.player("Steve");
        assertEquals(BANQUET + " (357.5, 28.0, -479.5)", steve.level().dimension().location() + " " + steve.position());
        // The block under BanquetVenueLoader.ENTRY is stone, so arrival at the entry puts the
        // guest on the floor.
        assertEquals(Blocks.STONE, hall(console).getBlockState(BanquetVenueLoader.ENTRY.below()).getBlock(), "the guests arrive on the floor");
        assertEquals(List.of("[console] Constellation Banquet: ACTIVE | invitations 1 | waiting 0 | attending 1 | structure 187/187 sections | placed blocks 45924 | NPCs ready"),
                Booted.run(console, STATUS));
        // Declining prints nothing, but the status shows the invitation removed.
        assertEquals(List.of(), Booted.run(console, "@Alex /jeremistensura scenario decline"));
        assertTrue(Booted.run(console, STATUS).get(0).contains("invitations 0 | waiting 0 | attending 1"));

        assertEquals(List.of("[to Steve] [Dokkaebi Host] Welcome to the Constellation Banquet! Speak with the gathered Constellations, and choose your contracts wisely."),
                Booted.run(console, "tp Steve 357 28 -260 " + BANQUET, "tick"));
        // Forty more ticks near the host produce no lines, so the greeting is given once per
        // guest.
        assertEquals(List.of(), Booted.run(console, "tick 40"), "the host greets once");
        List<Entity> hosts = npcs(console, true);
        assertEquals(1, hosts.size());
        assertEquals("(357.5, 28.1, -247.5)", hosts.get(0).position().toString());
        // Some Constellations stay seated after the Witch is filtered out in seated, which the
        // later tests rely on for indexes 0 and 1.
        assertTrue(npcs(console, false).size() >= 5, "two Myth seats and three gold seats are taken");
    }

    @Test
    void theHostOpensItsTopicsAndGoodbyeAndNoBanquetGuestCanBeHurt() {
        Console console = attending("Steve");
        String host = npcs(console, true).get(0).getUUID().toString();
        List<String> opened = Booted.run(console, "interact Steve " + host);
        assertEquals(List.of("[menu Steve] DIALOGUE \"The Banquet Host\" - The Dokkaebi Host bows. \"Welcome. The Star Stream's legends have gathered here tonight. What would you like to know?\"",
                "[menu Steve] 0. Meeting the Constellations", "[menu Steve] 1. Sponsor contracts", "[menu Steve] 2. Goodbye"), opened);
        // Button 1 explains sponsor contracts, including the Favor limit of 200. Button 0 shows
        // the same menu that the interaction opened.
        assertTrue(Booted.run(console, "click Steve 1").get(0).contains("when your current Sponsor's Favor is below 200."));
        assertEquals(opened, Booted.run(console, "click Steve 0"));
        // Goodbye closes the dialogue, so the following click finds no menu.
        assertEquals(List.of("[click Steve] no menu is open"), Booted.run(console, "click Steve 2", "click Steve 0"));

        Entity guest = npcs(console, false).get(0);
        // Hits from a guest on the host or on a Constellation produce no lines and leave the
        // Constellation at full health.
        assertEquals(List.of(), Booted.run(console, "hurt " + host + " 5 Steve", "hurt " + guest.getUUID() + " 5 Steve"), "no attack, no Bounty");
        assertEquals(((LivingEntity) guest).getMaxHealth(), ((LivingEntity) guest).getHealth());
    }

    @Test
    void aRefusingConstellationWillNotTalkAndADirectOneOffersAFreeFirstContractThatMakesItTheSponsor() {
        Console console = attending("Steve");
        ServerPlayer steve = console.player("Steve");
        NpcConstellation refusing = seated(console, steve, 0, "REFUSED");
        List<String> refused = Booted.run(console, "interact Steve " + uuidOf(console, refusing));
        assertTrue(refused.get(0).contains(refusing.displayName() + ": I am not interested in speaking with you tonight."), refused.toString());
        // A refusing Constellation opens no dialogue menu, so both clicks find nothing open.
        assertEquals(List.of("[click Steve] no menu is open"), Booted.run(console, "click Steve 0", "click Steve 0"));

        NpcConstellation direct = seated(console, steve, 1, "DIRECT");
        List<String> offer = Booted.run(console, "interact Steve " + uuidOf(console, direct));
        assertTrue(offer.contains("[menu Steve] 0. Propose Contract - No payment required for your first NPC Sponsor"), offer.toString());
        Booted.run(console, "click Steve 0");
        assertEquals(Optional.of(direct), NpcSponsorManager.sponsor(steve));
        // The free first contract makes the Constellation Steve's sponsor with 400 Favor.
        assertEquals(400, NpcSponsorManager.favor(steve));
    }

    @Test
    void aFriendlyConstellationForgivesOneWrongAnswerButNotTwo() {
        Console console = attending("Steve");
        ServerPlayer steve = console.player("Steve");
        NpcConstellation friendly = seated(console, steve, 0, "FRIENDLY");
        assertTrue(Booted.run(console, "interact Steve " + uuidOf(console, friendly)).get(0).contains("Question 1 of 3"));
        // Two steps ahead of the worthy button, modulo three, is always a wrong answer. The
        // friendly route forgives it once and moves on.
        List<String> forgiven = Booted.run(console, "click Steve " + (worthyButton(steve, friendly) + 1) % 3);
        assertEquals("[to Steve] " + friendly.displayName() + ": That is not quite what I hoped to hear, but I will listen to the rest.", forgiven.get(0));
        assertTrue(Booted.run(console, "click Steve " + worthyButton(steve, friendly)).stream().anyMatch(l -> l.contains("Question 3 of 3")));
        List<String> completed = Booted.run(console, "click Steve " + worthyButton(steve, friendly));
        assertTrue(completed.contains("[menu Steve] 0. Propose Contract - No payment required for your first NPC Sponsor"), completed.toString());

        NpcConstellation strict = seated(console, steve, 1, "FRIENDLY");
        Booted.run(console, "interact Steve " + uuidOf(console, strict));
        Booted.run(console, "click Steve " + (worthyButton(steve, strict) + 1) % 3);
        // Two wrong answers in a row, at (w + 1) % 3 and (w + 2) % 3, end the friendly dialogue
        // with a refusal.
        List<String> failed = Booted.run(console, "click Steve " + (worthyButton(steve, strict) + 2) % 3);
        assertTrue(failed.get(0).contains(strict.displayName() + ": I am not interested in speaking with you tonight."), failed.toString());
        assertEquals(List.of(), Booted.run(console, "tick 400"), "a friendly failure brings no retaliation");
    }

    @Test
    void replacingTheSponsorCostsCoinsAndProbabilityAndAFavoredSponsorCannotBeReplaced() {
        Console console = attending("Steve");
        ServerPlayer steve = console.player("Steve");
        NpcConstellation first = sponsored(console, steve);
        NpcConstellation second = seated(console, steve, 1, "DIRECT");
        List<String> favored = Booted.run(console, "interact Steve " + uuidOf(console, second));
        // With the first sponsor at 400 Favor, a switch is refused and only a leave button is
        // offered. The host's limit is below 200.
        assertTrue(favored.get(0).endsWith("Your current Sponsor's Favor is too high to switch through this route."), favored.toString());
        assertEquals("[menu Steve] 0. Leave Conversation", favored.get(1));

        Booted.run(console, "/jeremistensura admin sponsor favor Steve 100", "/jeremistensura admin coins set Steve 100000");
        assertTrue(Booted.run(console, "interact Steve " + uuidOf(console, second)).contains("[menu Steve] 0. Propose Contract - Cost: 100,000 Coins + 100,000 Probability"));
        // At Favor 100 the offer costs 100,000 coins and 100,000 Probability. Steve has the coins
        // but not the Probability, so the proposal fails and takes nothing.
        assertEquals(List.of("[to Steve] The contract proposal cannot be completed.", "[click Steve] button 0 did nothing"), Booted.run(console, "click Steve 0"));
        assertEquals(Optional.of(first), NpcSponsorManager.sponsor(steve));
        assertEquals(100_000L, CoinManager.balance(steve), "a refused proposal takes nothing");

        Booted.run(console, "/jeremistensura admin probability Steve set 150000", "click Steve 0");
        assertEquals(Optional.of(second), NpcSponsorManager.sponsor(steve));
        assertEquals(0L, CoinManager.balance(steve));
        // With 150,000 Probability the switch succeeds: coins go from 100,000 to 0 and Probability
        // from 150,000 to 50,000.
        assertEquals(50_000D, ConstellationData.probability(steve));
    }

    @Test
    void aScenarioKillMakesTheDialogueHostileAndAWrongAnswerIssuesABountyTenMinutesAfterLeaving() {
        Console console = eligible("Dave");
        ServerPlayer dave = console.player("Dave");
        NpcConstellation killed = NpcConstellation.byIdOrName(npcs(console, false).get(0).getPersistentData().getString("JeremisBanquetNpcId")).orElseThrow();
        // The spawn reply's third word is the UUID. The two tags mark the manifestation as a
        // scenario boss of the chosen Constellation, so Dave's kill is counted against it.
        String boss = Booted.run(console, "spawn jeremis_tensura:constellation_manifestation 0 64 5").get(0).split(" ")[2];
        CompoundTag tag = console.target(boss).getPersistentData();
        tag.putBoolean("JeremisConstellationScenarioBoss", true);
        tag.putString("JeremisManifestationConstellation", killed.id());
        Booted.run(console, "kill " + boss + " Dave");
        assertEquals(1, BanquetContractManager.scenarioKills(dave, killed.id()));
        arrive(console, "Dave");

        // A counted kill sends the dialogue through questions even though the route would
        // otherwise be direct.
        assertTrue(Booted.run(console, "interact Dave " + uuidOf(console, killed)).get(0).contains("Question 1 of 3"), "a kill overrides the direct route");
        List<String> failed = Booted.run(console, "click Dave " + (worthyButton(dave, killed) + 1) % 3);
        assertEquals("[to Dave] After you and this Constellation's sponsored guests leave the Banquet, a bounty will be issued in ten minutes.", failed.get(0));
        // Ending the session returns Dave. 11,999 ticks after that no bounty is issued yet.
        List<String> returned = Booted.run(console, "close Dave", "/jeremistensura admin scenario banquet end", "tick 11999");
        assertFalse(returned.stream().anyMatch(l -> l.contains("Bounty")), returned.toString());
        // The bounty is reported within the next 40 ticks, about ten minutes (12,000 ticks) after
        // leaving.
        assertTrue(Booted.run(console, "tick 40").contains("[to Dave] [Bounty Scenario] " + killed.displayName() + " has marked you. Survive for 5:00; your location will leak to their sponsored players."));
    }

    @Test
    void aContractAfterAScenarioKillIsPaidAndSucceedsOnlyByItsChance() {
        Console console = attending("Steve");
        ServerPlayer steve = console.player("Steve");
        NpcConstellation first = sponsored(console, steve);
        NpcConstellation killed = seated(console, steve, 1, "DIRECT");
        // Marks the dialogue Completed on the state that seated just stored, so the contract offer
        // is shown, and records two scenario kills of this Constellation.
        persisted(steve).getCompound("JeremisBanquetConstellationDialogues").getCompound(killed.id()).putBoolean("Completed", true);
        CompoundTag kills = new CompoundTag();
        kills.putInt(killed.id(), 2);
        persisted(steve).put("JeremisBanquetScenarioConstellationKills", kills);
        Booted.run(console, "/jeremistensura admin sponsor favor Steve 250", "/jeremistensura admin coins set Steve 200000",
                "/jeremistensura admin probability Steve set 200000", "interact Steve " + uuidOf(console, killed));
        // At Favor 250 the chance is zero. The payment is still taken: 200,000 coins become
        // 100,000.
        assertEquals(List.of("[to Steve] The contract proposal was unsuccessful."), Booted.run(console, "click Steve 0"), "Favor 250 leaves no chance");
        assertEquals(100_000L, CoinManager.balance(steve), "the payment is kept");
        assertEquals(Optional.of(first), NpcSponsorManager.sponsor(steve));

        Booted.run(console, "/jeremistensura admin sponsor favor Steve -250", "interact Steve " + uuidOf(console, killed), "click Steve 0");
        // At Favor -250 the chance is 100%. The new sponsor's Favor starts at -100 for each of the
        // two kills, -200 in all.
        assertEquals(Optional.of(killed), NpcSponsorManager.sponsor(steve), "Favor -250 makes the chance 100%");
        assertEquals(-200, NpcSponsorManager.favor(steve), "the new Favor starts at -100 a kill");
    }

    @Test
    void theReturnPaysTheRewardWhereTheGuestCameFromAndTheAdminEndReturnsWithout() {
        Console console = eligible("Steve", "Alex");
        Booted.run(console, "tp Steve 40 64 -12", START, "/jeremistensura admin scenario banquet invite Alex", "tick",
                "@Steve /jeremistensura scenario accept", "@Alex /jeremistensura scenario accept", "tick 2401");
        // Button 3 of the arrival menu completes attendance. Steve is returned to where he came
        // from and paid 10,000 coins.
        assertEquals(List.of("[to Steve] Banquet completed. Received 10000 Coins."), Booted.run(console, "click Steve 3"));
        ServerPlayer steve = console.player("Steve");
        assertEquals("minecraft:overworld (40.0, 64.0, -12.0)", steve.level().dimension().location() + " " + steve.position());
        assertEquals(10_000L, CoinManager.balance(steve));

        // The admin end returns the remaining attendee, Alex, to the overworld without coins. A
        // second end finds no session.
        assertEquals(List.of("[console] Banquet ended; attendees returned. No cancellation rewards."), Booted.run(console, "/jeremistensura admin scenario banquet end"));
        assertEquals("minecraft:overworld", console.player("Alex").level().dimension().location().toString());
        assertEquals(0L, CoinManager.balance(console.player("Alex")));
        assertEquals(List.of("[console] No active Constellation Banquet."), Booted.run(console, "/jeremistensura admin scenario banquet end"));
    }

    @Test
    void aRestartMidSessionRestoresTheGuestInsideAndTheVenueIsNotPlacedAgain() {
        Console console = attending("Steve");
        console.stop();
        Console restarted = Booted.start(run);
        // After a restart the session is active with Steve still attending, and 0/0 structure
        // sections shows the venue is not placed again.
        assertTrue(Booted.run(restarted, STATUS).get(0).startsWith("[console] Constellation Banquet: ACTIVE | invitations 0 | waiting 0 | attending 1 | structure 0/0 sections"));
        Booted.run(restarted, "join Steve");
        // No greeting on the first tick after rejoining, because the one greeting was already
        // given before the restart.
        assertEquals(List.of(), Booted.run(restarted, "tick"), "the greeting was given before the restart");
        assertEquals(1, npcs(restarted, true).size(), "the host is seated again");
        assertTrue(BanquetSessionController.isInside(restarted.player("Steve")));
    }

    @Test
    void aBanquetStartsEveryThirtyMinutesAndEndsAfterFortyFiveWithoutReward() {
        Console console = eligible("Steve");
        // With the 200 ticks from eligible, 200 + 35,801 = 36,001 ticks have run, just past thirty
        // minutes (36,000), so the banquet starts and Steve gets the invitation menu.
        List<String> started = Booted.run(console, "tick 35801");
        assertTrue(started.contains("[menu Steve] SCENARIO \"SECRET SCENARIO: CONSTELLATION BANQUET\""), started.toString());
        // Button 4 of the invitation menu accepts, and 2400 ticks bring Steve into the hall.
        Booted.run(console, "click Steve 4", "tick 2400", "/jeremistensura admin scenario banquet status");
        assertTrue(BanquetSessionController.isInside(console.player("Steve")));
        Booted.run(console, "tick 23999");
        assertTrue(BanquetSessionController.isInside(console.player("Steve")));
        // 23,999 ticks after arrival Steve is still inside. The next tick, 24,000 or twenty
        // minutes, completes his visit with the reward.
        assertEquals(List.of("[to Steve] Banquet completed. Received 10000 Coins."), Booted.run(console, "tick"), "the visit ends after 20 minutes");
        Booted.run(console, "tick 27600");
        // From the start, 2400 + 23,999 + 1 + 27,600 = 54,000 ticks, or forty-five minutes, have
        // passed, and the session is then inactive.
        assertTrue(Booted.run(console, STATUS).get(0).startsWith("[console] Constellation Banquet: inactive"), "the session ends after 45 minutes");
    }

    @Test
    void theShippedVenueLoadsWithItsFloorAndOnlyTheSeatsAndHostMarker() throws Exception {
        Console console = Booted.start(run);
        BanquetVenueLoader.Placement placement = BanquetVenueLoader.load(hall(console));
        while (!placement.finished()) placement.tick(4096);
        assertEquals(187, placement.totalSections());
        // The blocks placed equal a single 172 by 267 layer, the hall's floor.
        assertEquals(172 * 267, placement.blocksPlaced());
        List<BanquetVenueLoader.Marker> markers = placement.markers();
        // The type 284 markers sit only at BanquetVenueLoader.HOST_MARKER. The venue holds two
        // type 178 markers and three type 243 markers.
        assertEquals(List.of(BanquetVenueLoader.HOST_MARKER), markers.stream().filter(m -> m.type() == 284).map(BanquetVenueLoader.Marker::pos).toList());
        assertEquals(2, markers.stream().filter(m -> m.type() == 178).count());
        assertEquals(3, markers.stream().filter(m -> m.type() == 243).count());
    }
}
