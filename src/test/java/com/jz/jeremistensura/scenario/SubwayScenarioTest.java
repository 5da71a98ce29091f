/*
 * Plays the Subway scenario end to end on a booted server. It covers entering through the portal,
 * the timed phases, flag captures and executions, King's Road titles and their powers. Each test
 * sets its console field from open(), which joins the players, starts the Paid Service and places
 * the portal. Some tests then write SubwayScenarioData directly to jump to a phase or a state.
 * Station centres come from CENTRES, and centre() turns a station number into the right-click
 * command aimed at it. drain() and zombie() are small command helpers that the tests share.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SubwayScenarioTest {
    /**
     * Overworld position of the subway portal block; right-clicking it is how a player enters.
     */
    public static final String PORTAL = "5 64 5";
    /** The station centres in the world: the subway origin plus each centre the manager names. */
    private static final int[][] CENTRES = {{8451, 79, 8438}, {8243, 79, 8655}, {8456, 79, 8732}, {8651, 79, 8980},
            {8751, 79, 8724}, {8625, 79, 8536}};
    /**
     * Dimension id for tp, setblock and spawn commands aimed at the subway's own level.
     */
    private static final String ARENA = "jeremis_tensura:world_scenario_arena";

    @TempDir
    Path run;
    /**
     * The console is kept as a field so the static helpers and each test can share it.
     */
    private Console console;

    @Test
    void thePortalGeneratesTheSubwayOnceEntersAStationWithAChannelAndLeavesOrRefuses() {
        console = open(Booted.start(run), "Steve", "Alex");
        List<String> entered = Booted.run(console, "rightclick Steve " + PORTAL);
        SubwayScenarioData data = SubwayScenarioData.get(console.server());
        int station = data.players().get(console.player("Steve").getUUID()).station;
        assertEquals("[to Steve] You entered Station " + station + ". Main Scenario #4 begins after the five-minute gathering period.", entered.get(0));
        ServerPlayer steve = console.player("Steve");
        assertEquals("[to Steve] " + NpcDokkaebiManager.find(console.server(), StarStreamManager.channelOwner(steve)).dokkaebiName()
                + " opened a channel to stream your subway scenario.", entered.get(1));
        assertEquals(SubwayScenarioManager.DIMENSION, steve.level().dimension());
        assertNotNull(NpcDokkaebiManager.find(console.server(), StarStreamManager.channelOwner(steve)));
        // The portal's position is stored as a packed BlockPos long, and it is the only entrance
        // recorded.
        assertEquals(List.of(BlockPos.containing(5, 64, 5).asLong()), List.copyOf(data.entranceOrigins()));
        var subway = console.server().getLevel(SubwayScenarioManager.DIMENSION);
        // Fixed block offsets from 8192, 32, 8192 point at a generated chest whose slot 12 must
        // hold a Dokkaebi mystery box.
        Container chest = (Container) subway.getBlockEntity(new BlockPos(8192 + 445, 32 + 2, 8192 + 7));
        assertTrue(chest.getItem(12).getItem() instanceof com.jz.jeremistensura.item.DokkaebiMysteryBoxItem);
        BlockPos centre = new BlockPos(CENTRES[0][0], CENTRES[0][1], CENTRES[0][2]);
        assertTrue(subway.getBlockState(centre).is(Blocks.EMERALD_BLOCK));
        // The first station's centre block is removed so that a second generation would show up by
        // putting it back.
        subway.setBlock(centre, Blocks.AIR.defaultBlockState(), 3);
        Booted.run(console, "tick 80", "rightclick Alex " + PORTAL);
        assertTrue(subway.getBlockState(centre).isAir(), "the subway is generated once");

        // Steve is put in the arena with a portal under him, which makes the next right-click
        // leave from inside the scenario.
        Booted.run(console, "tp Steve 8400 81 8500 " + ARENA, "setblock 8400 80 8500 jeremis_tensura:subway_portal " + ARENA);
        assertEquals(List.of("[actionbar Steve] You abandoned Main Scenario #4 before completion. The scenario will execute you and remove you from the Subway."),
                Booted.run(console, "rightclick Steve 8400 80 8500"));
        // After respawning, the death lock keeps Steve out for as long as this run goes on.
        Booted.run(console, "respawn Steve", "tick 100");
        assertEquals(List.of("[to Steve] You cannot re-enter Main Scenario #4 until the current run ends."),
                Booted.run(console, "rightclick Steve " + PORTAL));

        Booted.run(console, "join Bob");
        // Moving the run straight to the final, ending 1000 ticks later, makes the portal refuse
        // newcomers.
        data.begin("final", console.server().overworld().getGameTime() + 1000L);
        assertEquals(List.of("[to Bob] Main Scenario #4 is in its final battle; new participants cannot enter."),
                Booted.run(console, "rightclick Bob " + PORTAL));
        // Ending the run removes the death lock, so Steve can enter again.
        data.resetRun();
        Booted.run(console, "tick 100");
        assertTrue(Booted.run(console, "rightclick Steve " + PORTAL).get(0).startsWith("[to Steve] You entered Station "),
                "the death lock ends with its run");
    }

    @Test
    void threePlayersGatherElectAndStruggleAndACaptureExecutesTheLosersAndBeginsKingsRoad() {
        console = open(Booted.start(run), "Steve", "Alex", "Bob");
        // 5999 ticks is one short of the end of the gathering period; the next two ticks move the
        // phase to election.
        Booted.run(console, "rightclick Steve " + PORTAL, "rightclick Alex " + PORTAL, "rightclick Bob " + PORTAL, "tick 5999");
        SubwayScenarioData data = SubwayScenarioData.get(console.server());
        assertEquals("gathering", data.phase());
        List<String> election = Booted.run(console, "tick 2");
        assertEquals("election", data.phase());
        assertTrue(election.contains("[menu Alex] SCENARIO_POPUP \"SUB SCENARIO — ELECT A REPRESENTATIVE\""), election.toString());
        // Steve votes with button 0, all popups are closed, and slot 1 is selected so the flag
        // goes into an empty hand.
        Booted.run(console, "click Steve 0", "close Steve", "close Alex", "close Bob", "use Steve 1");

        int home = data.players().get(console.player("Steve").getUUID()).station;
        // Height offset 0 right-clicks the home station's centre block, which starts the 30-second
        // hold.
        assertEquals("[to Steve] Hold the flag for 30 seconds. Any hit makes you drop it.", Booted.run(console, centre("Steve", home, 0)).get(0));
        assertTrue(Booted.run(console, "hurt Steve 1").contains("[to Steve] You were hit and dropped Station " + home + "'s flag."));
        // 620 ticks is longer than the 600 ticks of a 30-second hold, so the election finishes and
        // the struggle begins.
        Booted.run(console, centre("Steve", home, 0), "tick 620");
        assertEquals("struggle", data.phase());
        assertEquals(console.player("Steve").getUUID(), data.stations().get(home).representative);
        // The elected representative is paid 10,000 Coins and given the station flag.
        assertEquals(10_000L, CoinManager.balance(console.player("Steve")));
        assertTrue(ModItems.SUBWAY_FLAG.get() == console.player("Steve").getMainHandItem().getItem());

        int target = data.stations().get(home).targetStation;
        // Picks the lowest-numbered station that is neither Steve's home nor his target, to test
        // the wrong-target refusal.
        int wrong = java.util.stream.IntStream.rangeClosed(1, 6).filter(n -> n != home && n != target).findFirst().getAsInt();
        assertEquals(List.of("[actionbar Steve] Your assigned target is Station " + target + "."), Booted.run(console, centre("Steve", wrong, 1)));
        // Alex is moved onto Steve's home station, which makes him a member but not its
        // representative.
        data.players().get(console.player("Alex").getUUID()).station = home;
        assertEquals(List.of("[actionbar Alex] Only your station's representative has authority over its flag."),
                Booted.run(console, centre("Alex", target, 1)));
        // Alex is moved onto the target station, so he belongs to the group that the capture
        // executes.
        data.players().get(console.player("Alex").getUUID()).station = target;
        List<String> captured = Booted.run(console, centre("Steve", target, 1));
        assertTrue(captured.contains("[broadcast] Station " + target + " was occupied by Station " + home + "!"), captured.toString());
        // 10,000 from the election plus 100,000 for the capture gives 110,000.
        assertEquals(110_000L, CoinManager.balance(console.player("Steve")));
        assertEquals(1, data.players().get(console.player("Steve").getUUID()).captures);
        assertTrue(console.player("Alex").isDeadOrDying(), "the losing station group is executed");
        Booted.run(console, "respawn Alex", "tick 40");
        // After execution Alex respawns in the overworld and is not teleported back into the
        // subway.
        assertEquals(net.minecraft.world.level.Level.OVERWORLD, console.player("Alex").level().dimension(), "an executed player is not pulled back");
        assertFalse(data.players().containsKey(console.player("Alex").getUUID()), "an executed player leaves the run");

        // The King's Road popup is queued behind other menus, so drain closes them until it has
        // appeared.
        List<String> road = drain(console, "Steve");
        assertTrue(road.contains("[menu Steve] SCENARIO_POPUP \"HIDDEN SCENARIO — KING'S ROAD\""), road.toString());
        Booted.run(console, "kill " + zombie(console) + " Steve");
        assertEquals(1, data.players().get(console.player("Steve").getUUID()).kills);
    }

    @Test
    void kingsRoadOffersEachTitleOnceAndHypocrisySavesAppraisalsSummonsADecoyAndReveals() {
        console = open(Booted.start(run), "Steve", "Alex");
        Booted.run(console, "rightclick Steve " + PORTAL, "rightclick Alex " + PORTAL);
        SubwayScenarioData data = SubwayScenarioData.get(console.server());
        for (String name : List.of("Steve", "Alex")) {
            SubwayScenarioData.PlayerState state = data.players().get(console.player(name).getUUID());
            // Thirty kills with two captures meets the kill count but falls one capture short.
            state.captures = 2;
            state.kills = 30;
        }
        Booted.run(console, "kill " + zombie(console) + " Steve");
        assertFalse(data.players().get(console.player("Steve").getUUID()).kingsRoadComplete, "three captures are needed");
        data.players().values().forEach(state -> state.captures = 3);
        Booted.run(console, "kill " + zombie(console) + " Steve", "kill " + zombie(console) + " Alex", "close Steve", "close Alex");
        // One tick after the menus close, both players get the King attribute cards.
        List<String> cards = Booted.run(console, "tick");
        assertTrue(cards.contains("[menu Alex] 4. King of Hypocrisy - Fake appraisal data and summon a harmless replica."), cards.toString());

        // Steve claims King of Hypocrisy first, and card 4 is then removed from Alex's offer.
        assertEquals(List.of("[to Steve] You received the attribute: King of Hypocrisy"), Booted.run(console, "click Steve 4"));
        List<String> refused = Booted.run(console, "click Alex 4");
        assertEquals("[to Alex] That King attribute was claimed first by someone else.", refused.get(0));
        assertFalse(refused.contains("[menu Alex] 4. King of Hypocrisy - Fake appraisal data and summon a harmless replica."));
        assertEquals(List.of("[to Steve] King title: King of Hypocrisy | Combat EP multiplier: 1.0"),
                Booted.run(console, "@Steve /jeremistensura king status"));
        assertEquals(List.of("[to Steve] False appraisal saved: HP 1/1 | EP 5"),
                Booted.run(console, "@Steve /jeremistensura king appraisal HP 1/1 | EP 5"));
        assertEquals(List.of("[to Steve] Your harmless doppelganger has appeared for 60 seconds."),
                Booted.run(console, "@Steve /jeremistensura king doppelganger"));
        // 200 ticks is 10 seconds, well inside the 120-second cooldown, so a second doppelganger
        // is refused.
        assertTrue(Booted.run(console, "tick 200", "@Steve /jeremistensura king doppelganger")
                .contains("[to Steve] Requires King of Hypocrisy and an available 120-second cooldown."));
        assertEquals(List.of("[broadcast] Steve revealed their true status and lost the King of Hypocrisy!",
                "[to Steve] You lost King of Hypocrisy. You revealed your true identity."), Booted.run(console, "@Steve /jeremistensura king reveal"));
        // Revealing removes the title, so the stored King title reads empty.
        assertEquals("", SubwayScenarioManager.kingTitle(console.player("Steve")));
    }

    /** The third capture clears Steve's King's Road, which makes two Kings and starts the final inside the conquest. */
    @Test
    void aConqueringKingKeepsTheFinalistMarkThatItsCaptureWrote() {
        console = open(Booted.start(run), "Steve", "Alex");
        Booted.run(console, "rightclick Steve " + PORTAL, "rightclick Alex " + PORTAL);
        SubwayScenarioData data = SubwayScenarioData.get(console.server());
        data.begin("struggle", console.server().overworld().getGameTime() + 100_000L);
        // Marking every station's NPC roster as set up means the test uses only the states written
        // below.
        for (int station = 1; station <= 6; station++) data.station(station).npcRosterInitialized = true;
        String[] titles = {"King of Conquest", "King of Sacrifice"};
        int i = 0;
        for (String name : List.of("Steve", "Alex")) {
            SubwayScenarioData.PlayerState state = data.players().get(console.player(name).getUUID());
            // Steve is on station 1 and Alex on station 2, each with two captures.
            state.station = 1 + i;
            state.captures = 2;
            state.kills = 25;
            // Only Alex (i == 1) has already finished King's Road, so Steve's third capture makes
            // the second King.
            state.kingsRoadComplete = i == 1;
            state.kingTitle = titles[i];
            var king = SubwayScenarioManager.kingData(console.player(name));
            // titles[i++] moves i on only after the station, the flag and the state title have
            // used it, so each player's saved King data matches their state.
            king.putString("KingTitle", titles[i++]);
            SubwayScenarioManager.saveKingData(console.player(name), king);
        }
        // Steve stands one block above station 5's centre, and 6040 ticks are let pass so the
        // capture finishes.
        Booted.run(console, "tp Steve " + CENTRES[4][0] + " " + (CENTRES[4][1] + 1) + " " + CENTRES[4][2] + " " + ARENA, "tick 6040");
        assertEquals("final", data.phase());
        assertTrue(SubwayScenarioManager.kingData(console.player("Steve")).getBoolean("Finalist"));
    }

    @Test
    void theKingOfNoKillingSpendsItsKarmaOnAResurrection() {
        console = open(Booted.start(run), "Steve");
        var king = SubwayScenarioManager.kingData(console.player("Steve"));
        king.putString("KingTitle", "King of No Killing");
        // 100 karma is enough for one resurrection; the status line afterwards shows it used up at
        // 0.
        king.putInt("KingKarma", 100);
        SubwayScenarioManager.saveKingData(console.player("Steve"), king);
        assertTrue(Booted.run(console, "kill Steve").contains("[to Steve] King of No Killing resurrected you and permanently increased maximum Magicules by 5%."));
        assertEquals(List.of("[to Steve] King title: King of No Killing | Karma: 0 | Combat EP multiplier: 1.0"),
                Booted.run(console, "@Steve /jeremistensura king status"));
        // With no karma left the second death is not prevented.
        Booted.run(console, "kill Steve");
        assertTrue(console.player("Steve").isDeadOrDying());
    }

    /** Joins the players after the Paid Service begins and places the Subway portal. */
    private Console open(Console console, String... players) {
        // Every player joins first, and then the Paid Service starts and the portal is placed.
        for (String player : players) Booted.run(console, "join " + player);
        Booted.run(console, "/jeremistensura admin StartPaidService", "setblock " + PORTAL + " jeremis_tensura:subway_portal");
        return console;
    }

    /** Closes each menu the player has queued, one a tick, and returns what opened. */
    public static List<String> drain(Console console, String player) {
        List<String> shown = new java.util.ArrayList<>();
        // Runs a fixed 16 close-and-tick rounds, so a queue of more than 16 menus would not be
        // fully drained.
        for (int i = 0; i < 16; i++) shown.addAll(Booted.run(console, "close " + player, "tick"));
        return shown;
    }

    /**
     * Station numbers start at 1, and above raises the target above the centre block. For example,
     * station 2 with above 1 gives "rightclick Steve 8243 80 8655".
     */
    public static String centre(String player, int station, int above) {
        int[] c = CENTRES[station - 1];
        return "rightclick " + player + " " + c[0] + " " + (c[1] + above) + " " + c[2];
    }

    private static String zombie(Console console) {
        // The last word of the spawn command's final output line is used as the new zombie's id
        // for the kill command.
        List<String> lines = Booted.run(console, "spawn minecraft:zombie 8400 80 8500 " + ARENA);
        String last = lines.get(lines.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }
}
