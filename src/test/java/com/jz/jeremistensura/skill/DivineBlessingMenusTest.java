/*
 * Tests the Divine Blessing menu. Opening it offers Divine Inspiration, which lends Steve one
 * temporary ability for 45 seconds. Later clicks can disable, enable or remove that ability, and
 * the loan also ends on its own when its time runs out. Clicks act on the menu last shown to
 * Steve, and borrowed reads each result back from the player's learned skills.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DivineBlessingMenusTest {
    private static final String BLESSING = "jeremis_tensura:divine_blessing";

    @TempDir
    Path run;

    /**
     * Lists the ids of Steve's learned skills that are flagged temporary, which is how a lent
     * ability shows up. The list is empty when nothing is lent or the loan is disabled.
     */
    private static List<String> borrowed(Console console) {
        return SkillAPI.getSkillsFrom(console.player("Steve")).getLearnedSkills().stream().filter(ManasSkillInstance::isTemporarySkill)
                .map(skill -> skill.getSkillId().toString()).toList();
    }

    @Test
    void divineInspirationLendsOneAbilityThatIsDisabledEnabledAndRemoved() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn " + BLESSING);
        assertEquals(List.of("[menu Steve] BLESSING \"BLESSING MANAGEMENT\"", "[menu Steve] 0. DIVINE INSPIRATION - Borrow one eligible ability for 45 seconds."),
                Booted.run(console, "skill Steve press " + BLESSING));
        String lent = Booted.run(console, "click Steve 0").get(0);
        assertTrue(lent.startsWith("[to Steve] Divine Inspiration: tensura:"), lent);
        String id = borrowed(console).get(0);
        // A second borrow while one is held is refused, and the held ability stays as it was.
        assertEquals("[to Steve] Your Blessing slot is taken. Remove the Blessing first.", Booted.run(console, "click Steve 0").get(0));
        assertEquals("[to Steve] Blessing " + id + " disabled.", Booted.run(console, "click Steve 1").get(0));
        assertEquals(List.of(), borrowed(console));
        assertEquals("[to Steve] Blessing " + id + " enabled.", Booted.run(console, "click Steve 1").get(0));
        assertEquals(List.of(id), borrowed(console));
        // Removing the ability frees the slot and shows the management menu again, with Divine
        // Inspiration on offer.
        assertEquals(List.of("[to Steve] Blessing " + id + " removed; its slot is free.", "[menu Steve] BLESSING \"BLESSING MANAGEMENT\"",
                "[menu Steve] 0. DIVINE INSPIRATION - Borrow one eligible ability for 45 seconds."), Booted.run(console, "click Steve 2"));
        assertEquals(List.of(), borrowed(console));
    }

    @Test
    void theLoanIsTakenBackWhenItsTimeIsUp() {
        Console console = Booted.start(run);
        // 45 seconds is 900 ticks, so after 899 the loan is still held. The menu is closed before
        // the ticks run.
        Booted.run(console, "join Steve", "skill Steve learn " + BLESSING, "skill Steve press " + BLESSING, "click Steve 0", "close Steve", "tick 899");
        String id = borrowed(console).get(0);
        // The 900th tick ends the loan and prints exactly one line, naming the ability.
        assertEquals(List.of("[to Steve] Divine Inspiration ended: " + id + "."), Booted.run(console, "tick"));
        assertEquals(List.of(), borrowed(console));
    }
}
