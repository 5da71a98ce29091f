/*
 * Tests Deadly Sentencing. Summon Gavel (mode 0) swaps the Gavel into the main hand. The court
 * (mode 1) picks a defendant within 24 blocks and offers three verdicts. A guilty verdict applies
 * a timed effect and raises the judge's checklist counters. A death sentence counts as fulfilled
 * only when the judge kills the defendant or lands the fifth hit, and confiscation blocks the
 * defendant's skills while it lasts.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModItems;
import host.Console;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeadlySentencingTest {
    private static final String SENTENCING = "jeremis_tensura:deadly_sentencing";

    @TempDir
    Path run;

    private static Console judge(Path run) {
        Console console = Booted.start(run);
        // Alex stands 6 blocks away as the default defendant. 300,000 Magicules covers the court
        // and the gavel.
        Booted.run(console, "join Steve", "join Alex", "tp Alex 0 0 6", "skill Steve learn " + SENTENCING, "mp Steve 300000");
        return console;
    }

    @Test
    void summonGavelPutsTheGavelInHandAndKeepsItsCooldownAndCost() {
        Console console = judge(run);
        ServerPlayer steve = console.player("Steve");
        steve.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HIS_SWORD.get()));
        assertEquals(List.of("[actionbar Steve] The Gavel answers your call.", "[actionbar Steve] Summon Gavel is on cooldown."),
                Booted.run(console, "skill Steve press " + SENTENCING + " 0", "skill Steve press " + SENTENCING + " 0"));
        // The sword that was in hand is moved to inventory slot 1 as a single item, making room
        // for the Gavel.
        assertTrue(steve.getMainHandItem().is(ModItems.GAVEL.get()) && steve.getInventory().getItem(1).getCount() == 1);
        assertEquals(List.of("[actionbar Steve] The Gavel answers your call."), Booted.run(console, "tick 20", "skill Steve press " + SENTENCING + " 0"));
        // Summoning again while the Gavel is already held places nothing new in slot 2.
        assertTrue(steve.getMainHandItem().is(ModItems.GAVEL.get()) && steve.getInventory().getItem(2).isEmpty());
        // 4,999 Magicules is one short of the 5,000 that Summon Gavel requires.
        assertEquals(List.of("[actionbar Steve] Summon Gavel needs 5,000 Magicules."), Booted.run(console, "tick 20", "mp Steve 4999", "skill Steve press " + SENTENCING + " 0"));
    }

    @Test
    void aVerdictMarksTheDefendantAndRaisesTheChecklistCounters() {
        Console console = judge(run);
        List<String> court = Booted.run(console, "skill Steve press " + SENTENCING + " 1");
        assertEquals(List.of("[menu Steve] COURT \"Deadly Sentencing\" - Defendant: Alex", "[menu Steve] 0. Not Guilty - The defendant goes free",
                "[menu Steve] 1. Guilty: Confiscation - Skills confiscated for 20s", "[menu Steve] 2. Guilty: Death Sentence - A 30s five-hit Death Sentence"), court);
        assertEquals(List.of("[actionbar Steve] Guilty: Alex is sentenced to death."), Booted.run(console, "click Steve 2"));
        // The death sentence is level 5, matching the five hits, and lasts 600 ticks, which is 30
        // seconds.
        assertTrue(Booted.run(console, "show Alex").contains("[show Alex] effect jeremis_tensura:death_penalty level 5, 600 ticks left"));
        ServerPlayer steve = console.player("Steve");
        // The counters run in this order: guilty verdicts, death-penalty trials, fulfilled
        // executions and Deadly Clash wins. Only the first two rise at sentencing.
        assertEquals(List.of(1, 1, 0, 0), List.of(DeadlySentencingManager.guiltyVerdicts(steve), DeadlySentencingManager.deathPenaltyTrials(steve),
                DeadlySentencingManager.fulfilledExecutions(steve), DeadlySentencingManager.deadlyClashWins(steve)));
        assertEquals(List.of("[actionbar Steve] Deadly Sentencing is on cooldown."), Booted.run(console, "skill Steve press " + SENTENCING + " 1"));
        // A 2400-tick wait clears the court cooldown, and row 1 then sentences Alex to
        // confiscation.
        Booted.run(console, "tick 2400", "skill Steve press " + SENTENCING + " 1", "click Steve 1");
        // Confiscation lasts 400 ticks, which is the menu's 20 seconds. The guilty count becomes
        // 2.
        assertTrue(Booted.run(console, "show Alex").contains("[show Alex] effect jeremis_tensura:judicial_confiscation level 1, 400 ticks left"));
        assertEquals(2, DeadlySentencingManager.guiltyVerdicts(steve));
    }

    @Test
    void aDeathSentenceIsFulfilledOnlyByItsJudge() {
        Console console = judge(run);
        // With Alex moved 30 blocks off, the zombie spawned 4 blocks away becomes the defendant.
        // Bob is there to make a kill that is not the judge's.
        Booted.run(console, "tp Alex 30 0 30", "join Bob", "tp Bob 0 0 30");
        String first = Booted.run(console, "spawn minecraft:zombie 0 0 4").get(0).split(" ")[2];
        Booted.run(console, "skill Steve press " + SENTENCING + " 1", "click Steve 2", "kill " + first + " Bob");
        // The sentenced zombie died to Bob, so no execution is counted for Steve.
        assertEquals(0, DeadlySentencingManager.fulfilledExecutions(console.player("Steve")));
        String second = Booted.run(console, "tick 2400", "spawn minecraft:zombie 0 0 4").get(0).split(" ")[2];
        List<String> out = Booted.run(console, "skill Steve press " + SENTENCING + " 1", "click Steve 2", "kill " + second + " Steve");
        // When Steve himself kills the second sentenced zombie, the sentence is reported as
        // fulfilled.
        assertEquals("[to Steve] The Death Sentence on zombie is fulfilled.", out.get(out.size() - 1));
        assertEquals(1, DeadlySentencingManager.fulfilledExecutions(console.player("Steve")));
    }

    @Test
    void confiscationRefusesTheDefendantsSkillsWhileItLasts() {
        Console console = judge(run);
        Booted.run(console, "skill Alex learn " + SENTENCING, "mp Alex 10000", "skill Steve press " + SENTENCING + " 1", "click Steve 1");
        // While confiscated, both a press and a toggle are refused.
        assertEquals(List.of("[actionbar Alex] Your Skills are confiscated.", "[actionbar Alex] Your Skills are confiscated."),
                Booted.run(console, "skill Alex press " + SENTENCING + " 0", "skill Alex toggle " + SENTENCING));
        // After 400 ticks the confiscation has ended, and Alex's own Summon Gavel works.
        assertEquals(List.of("[actionbar Alex] The Gavel answers your call."), Booted.run(console, "tick 400", "skill Alex press " + SENTENCING + " 0"));
    }

    @Test
    void aDeathSentenceEndsTheDefendantAtTheJudgesFifthHit() {
        Console console = judge(run);
        Booted.run(console, "skill Steve press " + SENTENCING + " 1", "click Steve 2");
        // Eleven ticks between 1-damage hits let each one land instead of falling inside the hurt
        // cooldown. Four hits take Alex from 20 to 16.
        for (int hit = 0; hit < 4; hit++) Booted.run(console, "hurt Alex 1 Steve", "tick 11");
        assertEquals(16.0F, console.player("Alex").getHealth());
        assertEquals(List.of("[to Steve] The Death Sentence on Alex is fulfilled."), Booted.run(console, "hurt Alex 1 Steve"));
        assertEquals(1, DeadlySentencingManager.fulfilledExecutions(console.player("Steve")));
    }

    @Test
    void divineLawSummonsTheGavelAndHoldsTheSupremeCourt() {
        Console console = judge(run);
        String law = "jeremis_tensura:judgement_lord_of_divine_law";
        // The sublist skips the learn line and keeps the gavel message.
        assertEquals(List.of("[actionbar Steve] The Gavel answers your call."), Booted.run(console, "skill Steve learn " + law, "skill Steve press " + law + " 0").subList(1, 2));
        assertEquals("[menu Steve] COURT \"Supreme Deadly Sentencing\" - Defendant: Alex", Booted.run(console, "skill Steve press " + law + " 1").get(0));
        // Across the summon and the Supreme court, Steve spent 155,000 of his 300,000 Magicules.
        assertEquals(145_000.0D, TensuraStorages.getExistenceFrom(console.player("Steve")).getMagicule());
    }

    @Test
    void theCourtNeedsADefendantInRangeAndItsMagicules() {
        Console console = judge(run);
        // Alex 25 blocks away is outside the 24-block reach.
        assertEquals(List.of("[actionbar Steve] No defendant within 24 blocks."), Booted.run(console, "tp Alex 0 0 25", "skill Steve press " + SENTENCING + " 1"));
        // Moved back to 23 blocks, Alex is in reach, but 99,999 Magicules falls one short of the
        // 100,000 the court needs.
        assertEquals(List.of("[actionbar Steve] Deadly Sentencing needs 100,000 Magicules."),
                Booted.run(console, "tp Alex 0 0 23", "mp Steve 99999", "skill Steve press " + SENTENCING + " 1"));
        // The sublist skips the four court menu lines to reach the verdict message.
        assertEquals(List.of("[actionbar Steve] Not guilty: Alex goes free."), Booted.run(console, "mp Steve 100000", "skill Steve press " + SENTENCING + " 1", "click Steve 0").subList(4, 5));
        // A not-guilty verdict leaves the guilty count at 0.
        assertEquals(0, DeadlySentencingManager.guiltyVerdicts(console.player("Steve")));
    }
}
