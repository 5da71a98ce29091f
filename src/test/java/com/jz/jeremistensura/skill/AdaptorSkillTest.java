/*
 * Drives the Adaptor skill through its menu. Damage creates an adaptation, which the player can
 * archive into one of three slots, switch to Defense Mode or delete. A second test opens the menu
 * directly with hand-built entries, to show how malformed or out-of-range click payloads are
 * answered.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.gui.TensuraListMenu;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdaptorSkillTest {
    private static final String ADAPTOR = "jeremis_tensura:adaptor";

    @TempDir
    Path run;

    @Test
    void damageBecomesAnAdaptationThatIsArchivedDefendedAndDeleted() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "skill Steve learn " + ADAPTOR);
        // Before Steve has taken any damage, pressing the skill shows only the empty-menu header.
        assertEquals(List.of("[menu Steve] ADAPTOR \"ADAPTATION MANAGEMENT\" - No adaptations yet."), Booted.run(console, "skill Steve press " + ADAPTOR));
        // One hit from Alex creates an adaptation named player. In its menu, row 0 opens the
        // archive, row 1 toggles defence and row 2 deletes it.
        assertEquals(List.of("[menu Steve] ADAPTOR \"ADAPTATION MANAGEMENT\"", "[menu Steve] 0. player - Not archived",
                "[menu Steve] 1. Defend: player - Defense Mode halves this damage.", "[menu Steve] 2. Delete: player - Forget this adaptation."),
                Booted.run(console, "hurt Steve 2 Alex", "skill Steve press " + ADAPTOR));
        assertEquals(List.of("[menu Steve] ADAPTOR \"ARCHIVE\" - player", "[menu Steve] 0. Slot 1 - Empty", "[menu Steve] 1. Slot 2 - Empty",
                "[menu Steve] 2. Slot 3 - Empty"), Booted.run(console, "click Steve 0"));
        // Clicking slot 1 archives the adaptation and reopens the management menu. Only the first
        // three lines are compared, so any later rows are ignored.
        assertEquals(List.of("[to Steve] player archived to slot 1.", "[menu Steve] ADAPTOR \"ADAPTATION MANAGEMENT\"", "[menu Steve] 0. player - Archive slot 1"),
                Booted.run(console, "click Steve 0").subList(0, 3));
        // Row 1 toggles Defense Mode, and the player row, which is the third output line, then
        // lists both states.
        assertEquals("[menu Steve] 0. player - Archive slot 1, Defense Mode", Booted.run(console, "click Steve 1").get(2));
        Booted.run(console, "tick 20", "hurt Steve 4 Alex");
        // Steve was at 18 after the first 2-damage hit. Defense Mode halves the 4-damage hit to 2,
        // which leaves 16.
        assertEquals(16.0F, console.player("Steve").getHealth());
        assertEquals(List.of("[to Steve] Adaptation player deleted.", "[menu Steve] ADAPTOR \"ADAPTATION MANAGEMENT\" - No adaptations yet."),
                Booted.run(console, "click Steve 2"));
    }

    @Test
    void aSlotOutsideTheArchiveOrAnUnknownAdaptationIsRefused() {
        Console console = Booted.start(run);
        // The unattributed hit gives Steve an adaptation, but none named fire, so the defend
        // payload below names an adaptation he lacks.
        Booted.run(console, "join Steve", "skill Steve learn " + ADAPTOR, "hurt Steve 1");
        TensuraListMenu.open(console.player("Steve"), TensuraListMenu.Kind.ADAPTOR, "ARCHIVE", "", List.of(
                new TensuraListMenu.Entry("Slot 4", "", "slot|generic_kill|4"), new TensuraListMenu.Entry("Fire", "", "defend|fire"),
                new TensuraListMenu.Entry("Bad", "", "slot|generic_kill|x")));
        // The archive holds three slots, so slot 4 is refused with a message.
        assertEquals(List.of("[to Steve] There is no archive slot 4."), Booted.run(console, "click Steve 0"));
        assertEquals(List.of("[to Steve] You have no adaptation fire."), Booted.run(console, "click Steve 1"));
        // A slot that is not a number produces no message at all; the click simply has no effect.
        assertEquals(List.of("[click Steve] button 2 did nothing"), Booted.run(console, "click Steve 2"));
    }
}
