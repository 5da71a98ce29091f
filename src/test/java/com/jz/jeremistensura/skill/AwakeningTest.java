/*
 * Tests Awakening, which needs at least 200,000 EP to learn. Its mode 1 opens a design screen
 * where up to three other skill modes are chosen. Mode 0 then fires every designed mode and starts
 * a coloured aura, plus magicule regeneration, for 60 seconds. Designed modes that fail, cannot be
 * paid for or open a screen are refused. Death, respawn or forgetting the skill ends an active
 * Awakening.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AwakeningTest {
    private static final String AWAKENING = "jeremis_tensura:awakening";

    @TempDir
    Path run;

    /** Steve at 300,000 EP with Awakening and Deadly Sentencing, its Summon Gavel designed in. */
    private static Console designed(Path run) {
        Console console = Booted.start(run);
        // Mode 1 opens the design screen. Clicking row 0 adds Summon Gavel, which is why the
        // helper also grants Deadly Sentencing and Magicules.
        Booted.run(console, "join Steve", "ep Steve 300000", "mp Steve 100000", "skill Steve learn " + AWAKENING,
                "skill Steve learn jeremis_tensura:deadly_sentencing", "skill Steve press " + AWAKENING + " 1", "click Steve 0");
        return console;
    }

    @Test
    void awakeningIsAcquiredOnlyFrom200000MaxEp() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "ep Steve 199999");
        assertEquals(List.of("[skill Steve] " + AWAKENING + " not learned"), Booted.run(console, "skill Steve learn " + AWAKENING));
        // The bound is inclusive: 199,999 EP is refused and exactly 200,000 EP is accepted.
        assertEquals(List.of("[skill Steve] " + AWAKENING + " learned"), Booted.run(console, "ep Steve 200000", "skill Steve learn " + AWAKENING));
    }

    @Test
    void theDesignedSkillsActivateWithTheAuraForItsDuration() {
        Console console = designed(run);
        List<String> design = Booted.run(console, "click Steve 3", "click Steve 9");
        // The header reports the design size out of three, the aura colour and the spoken phrase.
        // The [x] marks Summon Gavel as chosen.
        assertTrue(design.containsAll(List.of("[menu Steve] HUB \"Awakening Design\" - Skills 1/3 | Colour #FF5555 | Phrase: Awaken.",
                "[menu Steve] 0. [x] jeremis_tensura:deadly_sentencing - deadly_sentencing.summon_gavel")), design.toString());
        List<String> awaken = Booted.run(console, "skill Steve press " + AWAKENING + " 0");
        // The designed skill's own message comes first, then the aura packet, then the phrase said
        // in chat, and finally the summary line.
        assertEquals(List.of("[actionbar Steve] The Gavel answers your call.", "[packet Steve] jeremis_tensura:awakening_aura",
                "[to Steve] <Steve> Awaken.", "[to Steve] Awakening: 1 designed skill(s) activated; #FF5555 aura for 60s."), awaken);
        // The regeneration lasts 1200 ticks, which is the 60-second aura at 20 ticks per second.
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] effect tensura:magicule_regeneration level 1, 1200 ticks left"));
        // A second press while Awakening is active is refused rather than restarting it.
        assertEquals(List.of("[actionbar Steve] Awakening is already active."), Booted.run(console, "skill Steve press " + AWAKENING + " 0"));
        assertTrue(Booted.run(console, "tick 1200").contains("[actionbar Steve] Your Awakening fades."));
    }

    @Test
    void anUnavailableDesignIsRefusedAndDeathOrForgettingEndsTheAwakening() {
        Console console = designed(run);
        // Pressing Summon Gavel directly puts it on cooldown, so Awakening has nothing it can
        // activate. The sublist skips the gavel's own line.
        assertEquals(List.of("[actionbar Steve] None of the designed skills could be activated."),
                Booted.run(console, "skill Steve press jeremis_tensura:deadly_sentencing 0", "close Steve", "skill Steve press " + AWAKENING + " 0").subList(1, 2));
        // Twenty ticks let the gavel cooldown pass, so this press awakens again before the death
        // check.
        Booted.run(console, "tick 20", "skill Steve press " + AWAKENING + " 0");
        assertTrue(Booted.run(console, "kill Steve", "respawn Steve").contains("[actionbar Steve] Your Awakening ends."));
        Booted.run(console, "tick 20", "skill Steve press " + AWAKENING + " 0");
        assertTrue(Booted.run(console, "skill Steve forget " + AWAKENING).contains("[actionbar Steve] Your Awakening ends."));
    }

    @Test
    void aModeThatActsOnItsReleaseAwakensAndFallsOnTheRelease() {
        Console console = Booted.start(run);
        // Row 4 designs Judgement Day from Dawn of Creation. Alex stands 6 blocks away, inside its
        // reach.
        Booted.run(console, "join Steve", "join Alex", "tp Alex 0 0 6", "ep Steve 300000", "skill Steve learn " + AWAKENING,
                "skill Steve learn jeremis_tensura:dawn_of_creation", "mp Steve 1000000", "skill Steve press " + AWAKENING + " 1", "click Steve 4", "close Steve");
        // Judgement Day acts on release, so Awakening releases it straight away, after 0 ticks.
        // Alex is inside the aura's reach and receives the aura packet too.
        assertEquals(List.of("[actionbar Steve] Judgement Day gathers. Release to let it fall.",
                "[actionbar Steve] Judgement Day falls after 0 ticks: 1 judged within 8 blocks.", "[packet Steve] jeremis_tensura:awakening_aura",
                "[packet Alex] jeremis_tensura:awakening_aura", "[to Steve] Awakening: 1 designed skill(s) activated; #FFFFFF aura for 60s."),
                Booted.run(console, "skill Steve press " + AWAKENING + " 0"));
    }

    @Test
    void aModeThatTheActivationCannotPayForDoesNotAwaken() {
        Console console = Booted.start(run);
        // Magicules are set to 0 after learning, so the designed Prideful Mirrage mode cannot be
        // paid for when Awakening fires.
        Booted.run(console, "join Steve", "ep Steve 300000", "mp Steve 250000", "skill Steve learn " + AWAKENING,
                "skill Steve learn jeremis_tensura:prideful_mirrage", "mp Steve 0", "skill Steve press " + AWAKENING + " 1", "click Steve 0", "close Steve");
        assertEquals(List.of("[actionbar Steve] Not enough Magicules.", "[actionbar Steve] None of the designed skills could be activated."),
                Booted.run(console, "skill Steve press " + AWAKENING + " 0"));
    }

    @Test
    void aModeThatOpensAScreenDoesNotAwaken() {
        Console console = designed(run);
        // The clicks change the design so that it includes a mode that opens a screen, and enough
        // Magicules are granted to pay for it.
        Booted.run(console, "join Alex", "tp Alex 0 0 6", "mp Steve 200000", "click Steve 0", "click Steve 1");
        List<String> out = Booted.run(console, "skill Steve press " + AWAKENING + " 0");
        assertEquals("[actionbar Steve] A mode that opens a screen cannot awaken; change your design.", out.get(out.size() - 1));
        // Because Awakening never started, running past the 1200-tick duration prints no fade
        // message.
        assertTrue(Booted.run(console, "tick 1201").isEmpty());
    }

    @Test
    void theDesignHoldsThreeSkillsAndAClickRemovesAChosenOne() {
        Console console = designed(run);
        // Learning Avatar gives the design screen enough candidates to try adding a fourth skill.
        Booted.run(console, "skill Steve learn jeremis_tensura:avatar", "skill Steve press " + AWAKENING + " 1");
        List<String> full = Booted.run(console, "click Steve 1", "click Steve 2", "click Steve 3");
        assertTrue(full.contains("[actionbar Steve] Your design holds 3 skills."));
        // Clicking a chosen row removes that skill, so the count drops from 3 to 2.
        assertTrue(Booted.run(console, "click Steve 0").get(0).contains("Skills 2/3"));
    }
}
