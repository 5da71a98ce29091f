/*
 * Tests the Regressor skill offered by The Oldest Dream. Accepting opens an archive menu where
 * owned skills are selected per category up to a limit, the next worldline's race is cycled, and
 * the choice is confirmed. Death then starts a new worldline that brings back the archive and the
 * race. Archived skills return as the player crosses magicule and EP thresholds, in the order set
 * by the transmission menu, and each ended worldline is recorded with its EP and race. Clicks act
 * on whatever menu Steve saw last, so each click sequence depends on the menu order.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.io.IOException;
import java.nio.file.Files;
import io.github.manasmods.manascore.race.api.RaceAPI;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegressorSkillTest {
    @TempDir
    Path run;

    /** Steve holds the skills, accepts The Oldest Dream's offer and sees the initial archive. */
    private static Console regressor(Path run, String... skills) {
        Console console = Booted.start(run);
        // Starts the paid service, then sends the offer, which shows Steve the offer menu.
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "/jeremistensura admin offer oldest_dream_regressor Steve");
        // Skills are learned after the offer is shown but before it is accepted.
        for (String skill : skills) Booted.run(console, "skill Steve learn jeremis_tensura:" + skill);
        Booted.run(console, "click Steve 0");
        return console;
    }

    @Test
    void theOfferMakesARegressorWhoseConfirmedArchiveCarriesIntoTheNextWorldline() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "skill Steve learn jeremis_tensura:reader",
                "skill Steve learn jeremis_tensura:the_world");
        assertEquals(List.of("[menu Steve] REGRESSOR \"THE OLDEST DREAM\" - The Oldest Dream offers you Regressor, a permanent worldline skill.",
                "[menu Steve] 0. Accept - Become a Regressor and open the initial archive"),
                Booted.run(console, "/jeremistensura admin offer oldest_dream_regressor Steve"));
        List<String> accepted = Booted.run(console, "click Steve 0");
        assertEquals("[to Steve] You accepted The Oldest Dream's offer and became a Regressor.", accepted.get(0));
        // Item 6 is the unique category, with a limit of 1.
        assertTrue(accepted.contains("[menu Steve] 6. Unique - 0/1 selected"), accepted.toString());
        // Opening it and clicking item 0 marks Reader as selected.
        assertTrue(Booted.run(console, "click Steve 6", "click Steve 0").contains("[menu Steve] 0. [x] jeremis_tensura:reader"));
        assertTrue(Booted.run(console, "click Steve 2", "click Steve 8")
                .contains("[menu Steve] 8. Race: jeremis_tensura:dokkaebi_egg - Cycle the next worldline's race"));
        assertEquals(List.of("[to Steve] Regression Archive confirmed: 1 entries, race jeremis_tensura:dokkaebi_egg."),
                Booted.run(console, "click Steve 11"));
        assertEquals("[menu Steve] 0. 1. jeremis_tensura:reader - Move to first",
                Booted.run(console, "@Steve /jeremistensura regression transmission").get(1));

        // Death does not end Steve; it starts regression 1.
        assertEquals(List.of("[to Steve] Regression 1: a new worldline begins."), Booted.run(console, "kill Steve"));
        ServerPlayer steve = console.player("Steve");
        assertTrue(steve.isAlive());
        assertEquals(1, RegressorSkill.getRegressionCount(steve));
        // After magicules are raised and a tick passes, Reader returns, while The World, which was
        // never archived, stays lost.
        List<String> skills = Booted.run(console, "mp Steve 0 50000", "tick", "show Steve");
        assertTrue(skills.contains("[show Steve] skill jeremis_tensura:reader") && !skills.contains("[show Steve] skill jeremis_tensura:the_world"));
        assertEquals("jeremis_tensura:dokkaebi_egg", RaceAPI.getRaceFrom(steve).getRace().orElseThrow().getRaceId().toString());
        // Steve had no race in the first worldline, so it is recorded as none, at 0 EP.
        assertEquals("[menu Steve] 0. Worldline 1 - Ended at 0 EP as none",
                Booted.run(console, "@Steve /jeremistensura regression worldlines").get(1));
    }

    @Test
    void theArchivesEntryRaceIsTheNextWorldlinesRace() {
        Console console = regressor(run);
        assertTrue(Booted.run(console, "race Steve jeremis_tensura:player", "show Steve").contains("[show Steve] race jeremis_tensura:player"));
        // Two clicks on item 8 move the race on to lesser_ocean_spirit.
        Booted.run(console, "click Steve 8", "click Steve 8");
        assertEquals(List.of("[to Steve] Regression Archive confirmed: 0 entries, race jeremis_tensura:lesser_ocean_spirit."),
                Booted.run(console, "click Steve 11"));
        Booted.run(console, "kill Steve");
        // The confirmed race replaces the race Steve held before he died.
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] race jeremis_tensura:lesser_ocean_spirit"));
        // A second death closes worldline 2.
        Booted.run(console, "kill Steve");
        List<String> worldlines = Booted.run(console, "@Steve /jeremistensura regression worldlines");
        // Each ended worldline keeps the race held when it ended. The first printed line is the
        // menu header.
        assertEquals(List.of("[menu Steve] 0. Worldline 1 - Ended at 0 EP as jeremis_tensura:player",
                "[menu Steve] 1. Worldline 2 - Ended at 0 EP as jeremis_tensura:lesser_ocean_spirit"), worldlines.subList(1, 3));
    }

    @Test
    void eachCategoryHoldsOnlyItsLimitOfOwnedSkills() {
        Console console = regressor(run, "reader", "the_world", "return_by_death");
        Booted.run(console, "click Steve 6", "click Steve 0");
        // Reader fills the unique limit of 1, so selecting the second listed skill is refused.
        assertEquals("[to Steve] The unique archive is full (1).", Booted.run(console, "click Steve 1").get(0));
        ServerPlayer steve = console.player("Steve");
        RegressorSkill.toggleArchiveSelection(steve, "unique", "jeremis_tensura:reader");
        RegressorSkill.toggleArchiveSelection(steve, "unique", "jeremis_tensura:avatar");
        RegressorSkill.toggleArchiveSelection(steve, "unique", "jeremis_tensura:return_by_death");
        // Toggling Reader again removes it, and neither Avatar, which Steve never learned, nor
        // Return by Death is added, so nothing stays selected.
        assertEquals(0, RegressorSkill.selection(steve, "unique").size());
    }

    @Test
    void transmissionPriorityMovesAnEntryFirst() {
        Console console = regressor(run, "reader", "the_oldest_dream");
        // Selects one skill in the unique category and one in item 7's category, then confirms.
        Booted.run(console, "click Steve 6", "click Steve 0", "click Steve 1", "click Steve 7", "click Steve 0", "click Steve 1", "click Steve 11");
        assertEquals("[menu Steve] 1. 2. jeremis_tensura:the_oldest_dream - Move to first",
                Booted.run(console, "@Steve /jeremistensura regression transmission").get(2));
        // Clicking its item moves it to first, and the menu is drawn again with it at the top.
        assertEquals("[menu Steve] 0. 1. jeremis_tensura:the_oldest_dream - Move to first", Booted.run(console, "click Steve 1").get(1));
    }

    @Test
    void theArchivedUniquesAndUltimatesReturnInTransmissionOrderAtTheirThresholds() throws IOException {
        Console console = regressor(run, "reader", "the_world", "the_oldest_dream");
        Path config = run.resolve("config/jeremistensura/regressor.toml");
        Booted.run(console, "/jeremistensura admin config reload");
        String limits = Files.readString(config);
        // Raises the unique limit from 1 to 2 by editing the text, so two unique skills fit.
        Files.writeString(config, limits.replace("unique = 1", "unique = 2"));
        try {
            // Selects three skills across two categories, confirms, moves the second transmission
            // entry to first, then dies.
            Booted.run(console, "/jeremistensura admin config reload", "click Steve 6", "click Steve 0", "click Steve 1", "click Steve 2",
                    "click Steve 7", "click Steve 0", "click Steve 1", "click Steve 11", "@Steve /jeremistensura regression transmission",
                    "click Steve 1", "kill Steve");
            // Right after regression only Regressor is held; the archived skills wait for their
            // thresholds.
            assertEquals(List.of("regressor"), skills(console));
            // 50,000 magicules bring back The World.
            assertEquals(List.of("regressor", "the_world"), skills(console, "mp Steve 0 50000", "tick"));
            // 500,000 magicules and 1,500,000 EP bring back the rest, in the order shown.
            assertEquals(List.of("regressor", "the_world", "reader", "the_oldest_dream"), skills(console, "mp Steve 0 500000", "ep Steve 1500000", "tick"));
        } finally {
            // The original text is written back and reloaded even if an assertion failed, so the
            // raised limit does not stay loaded.
            Files.writeString(config, limits);
            Booted.run(console, "/jeremistensura admin config reload");
        }
    }

    /** The skills Steve holds after the lines run. */
    private static List<String> skills(Console console, String... lines) {
        Booted.run(console, lines);
        // Keeps only the skill lines and cuts each one after its first colon, so "[show Steve]
        // skill jeremis_tensura:reader" becomes "reader".
        return Booted.run(console, "show Steve").stream().filter(line -> line.startsWith("[show Steve] skill "))
                .map(line -> line.substring(line.indexOf(':') + 1)).toList();
    }

    @Test
    void onlyARegressorOrAnOfferedPlayerOpensTheArchive() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService");
        // With neither the skill nor an offer, the archive command is refused.
        assertEquals(List.of("[to Steve] You are not a Regressor."), Booted.run(console, "@Steve /jeremistensura regression archive"));
        Booted.run(console, "/jeremistensura admin offer oldest_dream_regressor Steve", "@Steve /jeremistensura regression archive");
        // After the offer and an archive command, a second offer is refused because Steve is
        // already a Regressor.
        assertEquals(List.of("[to Steve] You are already a Regressor."),
                Booted.run(console, "/jeremistensura admin offer oldest_dream_regressor Steve"));
    }
}
