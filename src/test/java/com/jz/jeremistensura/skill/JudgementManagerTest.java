/*
 * Tests Judgement's dodge prompt. After repeated hits from Alex, a hit is held back and one of the
 * keys W, A, S, D is asked for. Pressing the skill with that key's index dodges the hit. A wrong
 * key, or no answer within 20 ticks, lets the hit land. A lethal hit dodged this way counts toward
 * an unlock goal shown by the obtain command.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JudgementManagerTest {
    private static final String JUDGEMENT = "jeremis_tensura:judgement";

    @TempDir
    Path run;

    /** Alex strikes Steve for half a heart until the dodge QTE opens; returns the asked key's mode. */
    private static int prompt(Console console) {
        // Up to 38 rounds of 20 ticks each, 760 ticks in all. The first round that prints anything
        // is taken as the prompt.
        for (int i = 0; i < 38; i++) {
            List<String> printed = Booted.run(console, "tick 20", "hurt Steve 0.5 Alex");
            // The key is the last character of the first printed line. Its index in "WASD" gives 0
            // to 3, or -1 if the character is none of them.
            if (!printed.isEmpty()) return "WASD".indexOf(printed.get(0).charAt(printed.get(0).length() - 1));
        }
        throw new AssertionError("The dodge QTE never opened");
    }

    private static Console judged(Path run) {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "skill Steve learn " + JUDGEMENT, "mp Steve 0 1000");
        return console;
    }

    @Test
    void theRightKeyIsAPerfectDodgeAndALethalHitDodgedIsCounted() {
        Console console = judged(run);
        int key = prompt(console);
        ServerPlayer steve = console.player("Steve");
        // At 0.5 health the held half-heart hit would be lethal, so dodging it counts as a lethal
        // perfect dodge.
        steve.setHealth(0.5F);
        assertEquals(List.of("[actionbar Steve] Perfect Dodge!"), Booted.run(console, "skill Steve press " + JUDGEMENT + " " + key));
        assertEquals(0.5F, steve.getHealth());
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] effect minecraft:speed level 2, 40 ticks left"));
        // One lethal dodge is counted, and 20 magicules are read back after it.
        assertEquals(List.of(1, 20), List.of(JudgementManager.lethalPerfectDodges(steve), (int) TensuraStorages.getExistenceFrom(steve).getMagicule()));
        // The obtain command reports progress against a goal of 10.
        assertTrue(Booted.run(console, "@Steve /jeremistensura obtain judgement").contains("[to Steve] [Incomplete] Survive 10 lethal attacks through a perfect Dodge (1/10)"));
    }

    @Test
    void aWrongKeyOrNoAnswerLetsTheStoredHitLand() {
        Console console = judged(run);
        ServerPlayer steve = console.player("Steve");
        int key = prompt(console);
        float health = steve.getHealth();
        // (key + 1) % 4 always picks another key, for example 3 becomes 0. The wrong answer prints
        // nothing, and the held 0.5 damage lands.
        assertEquals(List.of(), Booted.run(console, "skill Steve press " + JUDGEMENT + " " + (key + 1) % 4));
        assertEquals(health - 0.5F, steve.getHealth());
        prompt(console);
        health = steve.getHealth();
        // The answer window runs 20 ticks from the prompt: health is unchanged through tick 19,
        // and the hit lands on tick 20.
        Booted.run(console, "tick 19");
        assertEquals(health, steve.getHealth());
        Booted.run(console, "tick");
        assertEquals(health - 0.5F, steve.getHealth());
        assertEquals(0, JudgementManager.lethalPerfectDodges(steve));
    }
}
