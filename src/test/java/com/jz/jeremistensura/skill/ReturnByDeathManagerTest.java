/*
 * Drives a booted server through text console commands to check the Return by Death skill. A
 * lethal kill is undone once. The skill has only one owner in a world. Each command returns the
 * lines it produced, and the tests compare those lines with exact messages.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReturnByDeathManagerTest {
    @TempDir
    Path run;

    @Test
    void aFatalBlowReturnsTheOwnerAliveToHisEarlierPosition() {
        Console console = Booted.start(run);
        // At twenty ticks per second, the 400 ticks at the first spot are twenty seconds. The
        // return should land there, not at 500, 64, 500 where the player stands when killed.
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:return_by_death", "tp Steve 10 64 10", "tick 400",
                "tp Steve 500 64 500", "tick 20");
        assertEquals(List.of("[to Steve] You returned by death to a moment about twenty seconds ago."), Booted.run(console, "kill Steve"));
        ServerPlayer steve = console.player("Steve");
        assertTrue(steve.isAlive());
        assertEquals("(10.0, 64.0, 10.0)", steve.position().toString());
        // The return also leaves the player at full health.
        assertEquals(steve.getMaxHealth(), steve.getHealth());
        // Only 100 ticks after the return, the skill is still recovering, so the second kill
        // stands. Other output is filtered out, and only the first message sent to the player is
        // checked.
        assertEquals("[to Steve] Return by Death is still recovering. This death is real.",
                Booted.run(console, "tick 100", "kill Steve").stream().filter(line -> line.startsWith("[to")).findFirst().orElseThrow());
    }

    @Test
    void theAuthorityBelongsToOnePlayerUntilItIsLostOrReleased() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "skill Steve learn jeremis_tensura:return_by_death");
        // While Steve owns the skill, Alex's learn attempt is refused with a message, and the
        // skill stays unlearned.
        assertEquals(List.of("[to Alex] Return by Death is currently owned by another existence in this world.",
                "[skill Alex] jeremis_tensura:return_by_death not learned"), Booted.run(console, "skill Alex learn jeremis_tensura:return_by_death"));
        assertFalse(ReturnByDeathManager.isAuthorityAvailableFor(console.player("Alex")));
        // Forgetting the skill frees its ownership, so Alex's next learn succeeds.
        Booted.run(console, "skill Steve forget jeremis_tensura:return_by_death");
        assertEquals(List.of("[skill Alex] jeremis_tensura:return_by_death learned"),
                Booted.run(console, "skill Alex learn jeremis_tensura:return_by_death"));

        // The admin release clears the world owner, so the authority is open again to Steve. A
        // second release then reports that there is nothing to release.
        assertEquals(List.of("[console] Released Return by Death's world owner Alex."),
                Booted.run(console, "/jeremistensura admin returnbydeath release"));
        assertTrue(ReturnByDeathManager.isAuthorityAvailableFor(console.player("Steve")));
        assertEquals(List.of("[console] Return by Death has no world owner to release."),
                Booted.run(console, "/jeremistensura admin returnbydeath release"));
    }
}
