/*
 * Checks that Steve loses a stored King of Solitude title once another player is recorded as his
 * subordinate. The title is written straight into his king data. Alex's subordinate owner is then
 * set by data commands, first to Herobrine and then to Steve. Each change is checked only after
 * twenty ticks have run.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.scenario.SubwayScenarioManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbyssalAuthorityManagerTest {
    @TempDir
    Path run;

    @Test
    void theKingOfSolitudeLosesTheTitleOnceASubordinateServesHim() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "join Herobrine");
        ServerPlayer steve = console.player("Steve");
        CompoundTag king = SubwayScenarioManager.kingData(steve);
        king.putString("KingTitle", "King of Solitude");
        SubwayScenarioManager.saveKingData(steve, king);
        // This is the control case. A subordinate owned by another player must leave Steve's
        // subordinate list empty and his title intact.
        Booted.run(console, "data Alex " + AbyssalAuthorityManager.SUBORDINATE_OWNER + " Herobrine", "tick 20");
        assertEquals(List.of(), AbyssalAuthorityManager.subordinates(steve));
        assertEquals("King of Solitude", SubwayScenarioManager.kingTitle(steve));
        // Booted.run returns the output lines from the commands, so the acquisition notice can be
        // searched for in them.
        List<String> lost = Booted.run(console, "data Alex " + AbyssalAuthorityManager.SUBORDINATE_OWNER + " Steve", "tick 20");
        assertTrue(lost.stream().anyMatch(line -> line.contains("You acquired a subordinate.")), lost.toString());
        // An empty string is what kingTitle reports once the title has been stripped.
        assertEquals("", SubwayScenarioManager.kingTitle(steve));
        assertEquals(List.of(console.player("Alex")), AbyssalAuthorityManager.subordinates(steve));
    }
}
