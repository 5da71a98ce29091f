/*
 * Tests Stories, which are per-player records of objective progress and completion. Stories are
 * loaded from stories.toml, advanced by dispatched events and admin commands, and summed into the
 * effects StoryEffectManager reports. The helpers append TOML entries to the run folder's config
 * and reload it, so a test can define its own Stories. The tests then check completion messages,
 * the story archive menu, PlayerStoryData and the grade comparison in StoryManager.
 */
package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import host.Console;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoryTest {
    private static final String DWARF = "jeremis_tensura:beaten_by_a_dwarf", WORLD = "jeremis_tensura:the_world_could_not_measure_me";

    private static final String RELOAD = "/jeremistensura admin config reload";

    @TempDir
    Path run;

    /** Adds Stories to the run folder's stories.toml (its defaults written by a first reload) and reloads it. */
    private static void addStories(Console console, Path run, String toml) throws IOException {
        Booted.run(console, RELOAD);
        // Appending keeps the default entries. Without the second reload, the appended Stories
        // would stay unknown, as the late_chapter test shows.
        Files.writeString(run.resolve("config/jeremistensura/stories.toml"), toml, StandardOpenOption.APPEND);
        Booted.run(console, RELOAD);
    }

    private static String story(String id, String effect, double value, String objectives) {
        // Builds one Historical [[stories]] table whose title equals its id. The objectives are an
        // inline list of event and amount tables, left empty for a Story with none.
        return "\n[[stories]]\nid = \"jeremis_tensura:" + id + "\"\ntitle = \"" + id + "\"\ngrade = \"Historical\"\neffect = \""
                + effect + "\"\neffect_value = " + value + "\nobjectives = [" + objectives + "]\n";
    }

    @Test
    void aFavorGainCompletesTheStoryThatCountsItAndItsEffectRaisesTheNextGain() throws IOException {
        Console console = Booted.start(run);
        addStories(console, run, story("first_favor", "sponsor_favor", 0.25D, "{event = \"sponsor_favor_gained\", amount = 1}"));
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService");
        // The 50 favor gain counts once toward the objective amount of 1, which completes
        // first_favor.
        assertTrue(Booted.run(console, "/jeremistensura admin sponsor favor Steve 50")
                .contains("[to Steve] [Story] Historical Story completed: first_favor (1 completed)"));
        List<String> archive = Booted.run(console, "@Steve /jeremistensura story");
        // first_favor sits at index 3 of the archive, and clicking it lists its objective at 1 /
        // 1.
        assertTrue(archive.contains("[menu Steve] 3. first_favor - Historical | Completed"), archive.toString());
        assertTrue(Booted.run(console, "click Steve 3").contains("[menu Steve] 0. sponsor_favor_gained - 1 / 1"));
        ServerPlayer steve = console.player("Steve");
        assertEquals(1.25D, StoryEffectManager.sponsorFavorMultiplier(steve));
        NpcSponsorManager.addFavor(steve, 10, false);
        // The 0.25 effect makes the multiplier 1.25, so 10 more favor counts as 12.5 on top of 50.
        // The test expects that total to read 63.
        assertEquals(63, NpcSponsorManager.favor(steve));
    }

    @Test
    void aStoryAddedToTheFileIsAvailableAfterAConfigReload() throws IOException {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", RELOAD);
        String complete = "/jeremistensura admin story complete Steve jeremis_tensura:late_chapter";
        // Before the file is changed, the Story id is unknown.
        assertEquals(List.of("[console] Unknown Story: jeremis_tensura:late_chapter"), Booted.run(console, complete));
        Files.writeString(run.resolve("config/jeremistensura/stories.toml"), story("late_chapter", "", 0, ""), StandardOpenOption.APPEND);
        Booted.run(console, RELOAD);
        assertEquals("[console] Completed the Story late_chapter for Steve.", Booted.run(console, complete).get(1));
    }

    @Test
    void adminCommandsCompleteAndResetWhatTheArchiveListsAndRefuseUnknownStories() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService");
        assertEquals(List.of("[to Steve] [Story] Historical Story completed: Beaten by a dwarf (1 completed)",
                "[console] Completed the Story Beaten by a dwarf for Steve."),
                Booted.run(console, "/jeremistensura admin story complete Steve " + DWARF));
        // Completing a Story twice, or resetting one without progress, gets a refusal. An unknown
        // id is refused by both complete and reset.
        assertEquals(List.of("[console] Steve has already completed Beaten by a dwarf."),
                Booted.run(console, "/jeremistensura admin story complete Steve " + DWARF));
        // Only the first line, the reply to complete, is compared.
        assertEquals(List.of("[console] Unknown Story: jeremis_tensura:no_such_story"),
                Booted.run(console, "/jeremistensura admin story complete Steve jeremis_tensura:no_such_story",
                        "/jeremistensura admin story reset Steve jeremis_tensura:no_such_story").subList(0, 1));
        assertTrue(Booted.run(console, "@Steve /jeremistensura story").contains("[menu Steve] 0. Beaten by a dwarf - Historical | Completed"));
        Booted.run(console, "/jeremistensura admin story reset Steve " + DWARF);
        assertTrue(Booted.run(console, "@Steve /jeremistensura story").contains("[menu Steve] 0. Beaten by a dwarf - Historical | In progress"));
        assertEquals(List.of("[console] Steve has no progress in Beaten by a dwarf."),
                Booted.run(console, "/jeremistensura admin story reset Steve " + DWARF));
        Booted.run(console, "/jeremistensura admin story complete Steve " + DWARF, "/jeremistensura admin story complete Steve " + WORLD);
        // resetall reports how many completed Stories it cleared.
        assertEquals(List.of("[console] Reset every Story of Steve (2 completed)."), Booted.run(console, "/jeremistensura admin story resetall Steve"));
        assertTrue(PlayerStoryData.get(console.player("Steve")).completedStories().isEmpty());
    }

    @Test
    void aScenarioStoryRewardCompletesItAndARandomStoryLossRevokesOne() {
        Console console = Booted.start(run);
        String custom = "/jeremistensura admin scenario custom run Steve A survival reward ";
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService");
        // The custom scenario lasts 5 seconds, so 120 ticks outlast it, and the closes dismiss its
        // popups. Its story reward completes The World Could Not Measure Me, whose effect gives an
        // EP gain bonus of 0.5.
        assertTrue(Booted.run(console, custom + "story " + WORLD + " time 5 fail death", "tick 120", "close Steve", "tick", "close Steve")
                .contains("[to Steve] [Story] Mythical Story completed: The World Could Not Measure Me (1 completed)"));
        ServerPlayer steve = console.player("Steve");
        assertEquals(0.5D, StoryEffectManager.epGainBonus(steve));
        // The second scenario fails on death with storyloss random. That revokes Steve's only
        // completed Story and takes the bonus back to 0.
        assertTrue(Booted.run(console, custom + "coins 5 time 60 fail storyloss random", "kill Steve", "respawn Steve",
                "tick", "close Steve", "tick", "close Steve").contains("[menu Steve] SCENARIO_POPUP \"SCENARIO FAILED\" - Custom survival scenario"));
        // Respawning replaces the ServerPlayer, so the player is fetched again.
        steve = console.player("Steve");
        assertTrue(PlayerStoryData.get(steve).completedStories().isEmpty());
        assertEquals(0.0D, StoryEffectManager.epGainBonus(steve));
    }

    @Test
    void objectivesCountOnlyTheirEventTypeAndTheFlagGradeOrUniqueTheyName() throws IOException {
        Console console = Booted.start(run);
        addStories(console, run, story("above", "", 0, "{event = \"scenario_completed:above_grade\", amount = 2}")
                + story("myth", "", 0, "{event = \"scenario_completed:mythical\", amount = 1}, {event = \"contract_accepted:scribe_of_heaven\", amount = 1}"));
        Booted.run(console, "join Steve");
        ServerPlayer steve = console.player("Steve");
        ResourceLocation above = ResourceLocation.parse("jeremis_tensura:above"), myth = ResourceLocation.parse("jeremis_tensura:myth");
        // A Mythical completion flagged above_grade counts 1 toward above's objective and 1 toward
        // myth's mythical objective.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, steve)
                .grade("Mythical Scenario").flag("above_grade", true).build());
        // A failed scenario with the same flag counts for nothing, and so does a contract with a
        // different unique name.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_FAILED, steve).flag("above_grade", true).build());
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_ACCEPTED, steve).unique("witch").build());
        PlayerStoryData data = PlayerStoryData.get(steve);
        // above needs 2, so it is still open, and myth still lacks its contract objective.
        assertEquals(1, data.objectiveProgress(above, "scenario_completed:above_grade"));
        assertEquals(0, data.objectiveProgress(myth, "contract_accepted:scribe_of_heaven"));
        assertFalse(data.isCompleted(myth));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_ACCEPTED, steve).unique("scribe_of_heaven").build());
        // The matching contract and a second above_grade completion finish both Stories. The
        // second completion has no grade, so the mythical progress stays at 1.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, steve).flag("above_grade", true).build());
        data = PlayerStoryData.get(steve);
        assertTrue(data.isCompleted(myth) && data.isCompleted(above));
        assertEquals(1, data.objectiveProgress(myth, "scenario_completed:mythical"));
    }

    @Test
    void aScenarioIsAboveGradeTwoGradesOverThePlayersHistoricalStanding() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        ServerPlayer steve = console.player("Steve");
        // At starting EP, Narrative counts as two grades above the player and Historical does not.
        // At 5,000,000 EP, Narrative no longer does but Mythical does, and "Custom" is not above.
        assertTrue(StoryManager.isTwoGradesAboveNormal(steve, "Narrative Scenario"));
        assertFalse(StoryManager.isTwoGradesAboveNormal(steve, "Historical Scenario"));
        Booted.run(console, "ep Steve 5000000");
        assertFalse(StoryManager.isTwoGradesAboveNormal(steve, "Narrative Scenario"));
        assertTrue(StoryManager.isTwoGradesAboveNormal(steve, "Mythical Scenario"));
        assertFalse(StoryManager.isTwoGradesAboveNormal(steve, "Custom"));
    }

    @Test
    void effectsSumOverCompletedStoriesAndTheEpGainBonusStopsAtHalf() throws IOException {
        Console console = Booted.start(run);
        addStories(console, run, story("grace", "scenario_failure_grace", 30, "") + story("grace_more", "scenario_failure_grace", 15, "")
                + story("reward", "scenario_reward", 0.1D, "") + story("more_ep", "ep_gain", 0.2D, ""));
        Booted.run(console, "join Steve");
        for (String id : List.of("grace", "grace_more", "reward", "more_ep", "the_world_could_not_measure_me")) {
            Booted.run(console, "/jeremistensura admin story complete Steve jeremis_tensura:" + id);
        }
        ServerPlayer steve = console.player("Steve");
        // Grace sums as 30 + 15 = 45 seconds, and the single 0.1 reward effect gives a multiplier
        // of 1.1.
        assertEquals(45, StoryEffectManager.scenarioFailureGraceSeconds(steve));
        assertEquals(1.1D, StoryEffectManager.scenarioRewardMultiplier(steve));
        // The 0.2 bonus plus the 0.5 from The World Could Not Measure Me makes 0.7, but it is
        // reported as 0.5. Resetting that Story leaves 0.2.
        assertEquals(0.5D, StoryEffectManager.epGainBonus(steve));
        Booted.run(console, "/jeremistensura admin story reset Steve jeremis_tensura:the_world_could_not_measure_me");
        assertEquals(0.2D, StoryEffectManager.epGainBonus(steve));
        // No sponsor_favor Story is completed, so the multiplier stays at 1.0.
        assertEquals(1.0D, StoryEffectManager.sponsorFavorMultiplier(steve));
    }
}
