/*
 * Checks the evolution checklist that "/jeremistensura obtain" prints: a header, one [Complete] or
 * [Incomplete] row per condition, and a closing line. Skill mastery, EP, skill data counters and
 * player data are set directly so each condition can be met. EvolutionProgress.show is also called
 * directly, and its returned int is checked: −1 for an unknown name, −2 for "reader", and 0 for
 * collector.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvolutionProgressTest {
    private static final String STAB = "jeremis_tensura:stab";

    @TempDir
    Path run;

    @Test
    void theStabChecklistTurnsGreenOnceMasteryEpAndItsCountersAreMet() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        // Before Stab is learned, its very first condition already shows as incomplete.
        List<String> empty = Booted.run(console, "@Steve /jeremistensura obtain stab");
        assertEquals(List.of("[to Steve] Stab → The World After the Fall — evolution progress", "[to Steve] [Incomplete] Possess Stab (not possessed)"),
                empty.subList(0, 2));
        assertEquals("[to Steve] Unfinished conditions are shown in red above.", empty.get(empty.size() - 1));
        Booted.run(console, "skill Steve learn " + STAB, "skill Steve mastery " + STAB + " 100", "ep Steve 1500000");
        // Each counter is set to its threshold exactly. For example, StabKills 100 shows as
        // (100/100) in the row checked below.
        for (String counter : List.of("StabWeakUses 50", "StabWeakHits 25", "StabNormalHits 50", "StabKills 100", "StabTwentyStacksReached 20",
                "StabGlowHits 50", "StabBossFinishers 1")) {
            Booted.run(console, "skilldata Steve " + STAB + " " + counter);
        }
        List<String> done = Booted.run(console, "@Steve /jeremistensura obtain stab");
        assertTrue(done.contains("[to Steve] [Complete] Defeat 100 entities with Stab (100/100)"), done.toString());
        assertTrue(done.stream().noneMatch(line -> line.contains("[Incomplete]")), done.toString());
        assertEquals("[to Steve] All conditions are complete. The normal evolution check can now commit the evolution.", done.get(done.size() - 1));
    }

    @Test
    void anOwnedResultIsReportedAsObtainedAndAnUnknownNameSaysNothing() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:reader");
        assertEquals(List.of("[to Steve] Observer → Reader — evolution progress", "[to Steve] [Complete] Evolution already obtained (Reader possessed)",
                "[to Steve] All conditions are complete. The normal evolution check can now commit the evolution."),
                Booted.run(console, "@Steve /jeremistensura obtain observer"));
        // An unknown name prints nothing at all.
        assertEquals(List.of(), Booted.run(console, "@Steve /jeremistensura obtain not_a_skill"));
        assertEquals(-1, EvolutionProgress.show(console.player("Steve"), "not_a_skill"));
        assertEquals(-2, EvolutionProgress.show(console.player("Steve"), "reader"));
    }

    @Test
    void collectorHasNoEvolutionAndSwordUsesCountBeforeTheSkillIsOwned() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:collector", "skilldata Steve jeremis_tensura:collector CollectorObtained 25",
                "data Steve JeremisSwordUses 1000");
        List<String> collector = Booted.run(console, "@Steve /jeremistensura obtain collector");
        assertTrue(collector.contains("[to Steve] [Complete] Collect 25 abilities (25/25)"), collector.toString());
        assertEquals("[to Steve] Collector tracks this groundwork, but it has no registered evolution in this version.", collector.get(collector.size() - 1));
        assertEquals(0, EvolutionProgress.show(console.player("Steve"), "collector"));
        assertTrue(Booted.run(console, "@Steve /jeremistensura obtain sword_repetition")
                .contains("[to Steve] [Complete] Swing a sword 1,000 times to obtain Sword Repetition (1000/1000)"));
    }

    @Test
    void masteringManslaughterGrantsMurdererOnce() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:manslaughter");
        assertTrue(Booted.run(console, "@Steve /jeremistensura obtain murderer").contains("[to Steve] [Incomplete] Possess permanent Tensura Murderer (not possessed)"));
        // Full mastery of Manslaughter gives tensura:murderer, and the row reads possessed when
        // asked for through manslaughter as well.
        Booted.run(console, "skill Steve mastery jeremis_tensura:manslaughter 100");
        assertTrue(Booted.run(console, "@Steve /jeremistensura obtain manslaughter").contains("[to Steve] [Complete] Possess permanent Tensura Murderer (possessed)"));
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] skill tensura:murderer"));
    }
}
