/*
 * Checks the time-stop skills on a booted server with two players three blocks apart. The tests
 * cover who a stop holds, how damage is deferred, how a held player behaves across leaving, and
 * how tiers, accelerations and EP decide contests. A held entity is recognized by the "no gravity"
 * note on its show line.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeStopTest {
    private static final String THE_WORLD = "jeremis_tensura:the_world";
    private static final String CHRONOS = "jeremis_tensura:chronos_lord_of_stopped_time";
    private static final String OVER_HEAVEN = "jeremis_tensura:the_world_over_heaven";
    private static final String MADE_IN_HEAVEN = "jeremis_tensura:made_in_heaven_lord_of_acceleration";

    @TempDir
    Path run;

    /** Steve and Alex, three blocks apart; the first tick starts the server's time-stop clock. */
    private static Console pair(Path run, String... lines) {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "tp Alex 0 0 3", "tick");
        Booted.run(console, lines);
        return console;
    }

    /** A held entity hangs where it stood: no gravity, and a mob without its AI. */
    private static boolean stopped(Console console, String target) {
        // Only the first line of the show output is inspected.
        return Booted.run(console, "show " + target).get(0).contains(", no gravity");
    }

    @Test
    void theWorldHoldsEveryoneInItsRadiusAndStoresTheirDamageUntilTimeResumes() {
        Console console = pair(run, "skill Steve learn " + THE_WORLD, "skill Alex learn " + THE_WORLD);
        // The third word of the spawn reply is the zombie's id, which later commands use as its
        // target.
        String zombie = Booted.run(console, "spawn minecraft:zombie 5 0 5").get(0).split(" ")[2];
        // Steve's stop begins before the zombie is hurt and before Alex presses his own The World,
        // so both of those happen inside stopped time.
        Booted.run(console, "skill Steve press " + THE_WORLD, "hurt " + zombie + " 5", "skill Alex press " + THE_WORLD);
        // The caster stays free, while the zombie loses gravity and AI and Alex is held. Alex's
        // own press, made while held, opens no zone.
        assertTrue(Booted.run(console, "show " + zombie).get(0).endsWith(", no gravity, no AI") && stopped(console, "Alex") && !stopped(console, "Steve"));
        assertFalse(TemporalStasisManager.hasActiveZone(console.player("Alex")));
        // The 5 damage is stored rather than applied, so the zombie keeps its 20 health. Once time
        // resumes within the next 100 ticks, it drops to 15.
        assertEquals(20.0F, ((LivingEntity) console.target(zombie)).getHealth());
        Booted.run(console, "tick 100");
        assertFalse(stopped(console, zombie) || stopped(console, "Alex"));
        assertEquals(15.0F, ((LivingEntity) console.target(zombie)).getHealth());
    }

    @Test
    void aHeldPlayerWhoLeavesHangsNoLongerWhenBack() {
        // Alex leaves while held and comes back after 300 ticks. One tick after rejoining, he must
        // not still be hanging.
        Console console = pair(run, "skill Steve learn " + THE_WORLD, "skill Steve press " + THE_WORLD, "leave Alex", "tick 300", "join Alex", "tick");
        assertFalse(stopped(console, "Alex"));
    }

    @Test
    void anAccelerationResistsALowerTierAndALowerAccelerationFallsToAHigherOne() {
        Console console = pair(run, "skill Steve learn " + THE_WORLD, "skill Steve learn " + OVER_HEAVEN, "skill Alex learn " + MADE_IN_HEAVEN,
                "skill Alex toggle " + MADE_IN_HEAVEN);
        // With his acceleration toggled on, Alex resists The World. He falls to The World Over
        // Heaven, which cancels the acceleration while the skill itself stays learned.
        assertEquals(List.of("[to Alex] Your acceleration resisted the Time Stop."), Booted.run(console, "skill Steve press " + THE_WORLD));
        assertFalse(stopped(console, "Alex"));
        assertEquals(List.of("[to Alex] A superior Time Stop cancelled your acceleration."), Booted.run(console, "skill Steve press " + OVER_HEAVEN));
        assertTrue(stopped(console, "Alex"));
        assertTrue(Booted.run(console, "show Alex").contains("[show Alex] skill " + MADE_IN_HEAVEN));
    }

    @Test
    void equalTiersNeedATenthMoreEpToStopTheOther() {
        // Alex has 1000 EP, and a tenth more is 1100. At 1099, Steve's stop is cancelled as equal
        // authority; at 1100 it holds Alex.
        Console console = pair(run, "skill Steve learn " + CHRONOS, "skill Alex learn " + MADE_IN_HEAVEN, "skill Alex toggle " + MADE_IN_HEAVEN,
                "ep Steve 1099", "ep Alex 1000");
        assertEquals(List.of("[to Alex] Equal Temporal Authorities cancelled the Time Stop around you."),
                Booted.run(console, "skill Steve press " + CHRONOS));
        assertFalse(stopped(console, "Alex"));
        Booted.run(console, "ep Steve 1100", "skill Steve press " + CHRONOS);
        assertTrue(stopped(console, "Alex"));
    }

    @Test
    void aReleaseMadeInStoppedTimeIsReplayedWithItsHeldTicksAndModeOnceTimeResumes() {
        String dawn = "jeremis_tensura:dawn_of_creation";
        // Alex stands 30 blocks away. Steve charges Dawn of Creation with mode 4 and holds it for
        // 20 before Alex stops time.
        Console console = pair(run, "tp Alex 0 0 30", "skill Steve learn " + dawn, "mp Steve 1000000", "skill Alex learn " + THE_WORLD,
                "skill Steve press " + dawn + " 4", "skill Steve hold " + dawn + " 20", "skill Alex press " + THE_WORLD);
        // A release during the stop outputs nothing at once. When time resumes, the release runs
        // with its 20 held ticks.
        assertEquals(List.of(), Booted.run(console, "skill Steve release " + dawn + " 4"));
        assertTrue(Booted.run(console, "tick 100").stream().anyMatch(line -> line.startsWith("[actionbar Steve] Judgement Day falls after 20 ticks")));
    }
}
