/*
 * Tests the Reader status reply and the Character Comprehension admin commands. A Console is
 * driven with text commands, and a zombie is spawned directly into the overworld so that a real
 * entity UUID can be set, added to and read.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReaderCommandTest {
    @TempDir
    Path run;

    @Test
    void statusAnswersAHolderAndRefusesOthers() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "/jeremistensura admin StartPaidService", "skill Steve learn jeremis_tensura:reader");
        // Before any comprehension is recorded, the status reports 0 targets and 0 CC.
        assertEquals(List.of("[to Steve] jeremis_tensura:reader | Character Comprehension: 0 targets, 0 CC in total"),
                Booted.run(console, "@Steve /jeremistensura reader"));
        // The "oldest" command uses the same holder check as Reader.
        assertEquals(List.of("[to Alex] You do not hold Reader or The Oldest Dream."), Booted.run(console, "@Alex /jeremistensura oldest"));
    }

    @Test
    void comprehensionIsSetAddedAndReadPerLoadedTarget() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        // The entity is added directly to the loaded overworld, because the cc commands resolve
        // the UUID against loaded entities.
        Entity zombie = EntityType.ZOMBIE.create(console.server().overworld());
        console.server().overworld().addFreshEntity(zombie);
        String id = zombie.getStringUUID();
        // Set, then add: 40 + 5 = 45.
        Booted.run(console, "/jeremistensura reader cc Steve set " + id + " 40", "/jeremistensura reader cc Steve add " + id + " 5");
        assertEquals(List.of("[console] Steve's Character Comprehension of zombie: 45"),
                Booted.run(console, "/jeremistensura reader cc Steve get " + id));
        // A UUID with no loaded entity is refused rather than read as 0.
        assertEquals(List.of("[console] No entity was found"),
                Booted.run(console, "/jeremistensura reader cc Steve get " + UUID.randomUUID()));
        // The "oldest" form writes to the same store, and 45 - 100 floors at 0.
        assertEquals(List.of("[console] Steve's Character Comprehension of zombie: 0"),
                Booted.run(console, "/jeremistensura oldest cc Steve add " + id + " -100"));
    }
}
