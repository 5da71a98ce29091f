/*
 * Drives the rulebook skill through console commands: a press opens the rule menu, clicks write or
 * reverse rules, and hurt, say and tick commands create violations. Helpers on RuleManager then
 * read the rulebook skill instance's counters. The writer helper boots a server with Steve holding
 * the skill and Alex six blocks along z from the origin, inside the range the tests use.
 */
package com.jz.jeremistensura.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleManagerTest {
    private static final String RULEBOOK = "jeremis_tensura:rulebook";

    @TempDir
    Path run;

    private static Console writer(Path run) {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "tp Alex 0 0 6", "skill Steve learn " + RULEBOOK);
        return console;
    }

    @Test
    void pressOpensTheRuleMenuAndAClickWritesWhatItsReverseButtonReverses() {
        Console console = writer(run);
        List<String> menu = Booted.run(console, "skill Steve press " + RULEBOOK);
        assertEquals(List.of("[menu Steve] RULE \"RULEBOOK\" - Click to write a rule; its number plus 5 reverses it.",
                "[menu Steve] 0. No Attacks - Attacking anyone breaks it."), menu.subList(0, 2));
        // Button n writes rule n and button n + 5 reverses it. Writing a rule already in force, or
        // reversing one not in force, only reports a message.
        List<String> written = Booted.run(console, "click Steve 0");
        assertEquals("[to Steve] Rule written: No Attacks. Attacking anyone breaks it.", written.get(0));
        assertTrue(written.contains("[menu Steve] 0. No Attacks - In force. Attacking anyone breaks it."), written.toString());
        assertEquals("[to Steve] No Attacks is already in force.", Booted.run(console, "click Steve 0").get(0));
        assertEquals("[to Steve] Rule reversed: No Attacks.", Booted.run(console, "click Steve 5").get(0));
        assertEquals("[to Steve] No Attacks is not in force.", Booted.run(console, "click Steve 5").get(0));
        // After the reversal, Alex attacking Steve produces no lines, so a reversed rule no longer
        // punishes.
        assertEquals(List.of(), Booted.run(console, "hurt Steve 1 Alex"));
    }

    @Test
    void aBreakerInRangeIsPunishedAndARuleKillWithoutADirectAttackIsACleanBattle() {
        Console console = writer(run);
        // Button 0 writes No Attacks and button 4 writes a second rule. Both are then in force
        // together, which is what makes maxSimultaneous 2 below.
        Booted.run(console, "skill Steve press " + RULEBOOK, "click Steve 0", "click Steve 4");
        assertEquals(List.of("[to Alex] You broke the rule No Attacks and are punished.", "[to Steve] Alex broke No Attacks and was punished."),
                Booted.run(console, "hurt Steve 1 Alex"));
        // The punishment takes Alex from a full 20 health to 15.
        assertEquals(15.0F, console.player("Alex").getHealth());
        // At z = 17 Alex is out of range, and his chat line is broadcast with no rule message.
        assertEquals(List.of("[broadcast] <Alex> far away"), Booted.run(console, "tp Alex 0 0 17", "say Alex far away"));
        // Back in range, 11 damage takes Alex from 15 to 4 health. His next chat line breaks the
        // second rule, and that punishment kills him.
        Booted.run(console, "tp Alex 0 0 6", "hurt Alex 11", "tick 20", "say Alex hello");
        ManasSkillInstance rulebook = RuleManager.rulebook(console.player("Steve")).orElseThrow();
        // The counters read 2 rules written, 2 violations punished, 1 rule kill, at most 2 rules
        // in force at once, and a clean battle, because Steve never hit Alex.
        assertEquals(List.of(2, 2, 1, 2, 1), List.of(RuleManager.rulesApplied(rulebook), RuleManager.violationsPunished(rulebook),
                RuleManager.ruleKills(rulebook), RuleManager.maxSimultaneous(rulebook), RuleManager.cleanBattle(rulebook) ? 1 : 0));
    }

    @Test
    void theWritersOwnAttackSpoilsTheCleanBattle() {
        Console console = writer(run);
        // Steve hits Alex for 1, taking him from 20 to 19. The next 14 damage leaves 5 health, and
        // the broken rule then kills him.
        Booted.run(console, "skill Steve press " + RULEBOOK, "click Steve 4", "hurt Alex 1 Steve", "hurt Alex 14", "tick 20", "say Alex hello");
        ManasSkillInstance rulebook = RuleManager.rulebook(console.player("Steve")).orElseThrow();
        assertEquals(1, RuleManager.ruleKills(rulebook));
        // The kill still counts as a rule kill, but Steve's own hit means the battle is not clean.
        assertFalse(RuleManager.cleanBattle(rulebook));
    }
}
