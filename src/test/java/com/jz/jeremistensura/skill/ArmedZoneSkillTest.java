/*
 * Tests the Stigma Armed Zone skill. Pressing it designates a zone for 120 seconds. Within that
 * zone the owner receives resistance and regeneration, while other entities take damage. A second
 * designation is refused until the 2400-tick cooldown ends.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmedZoneSkillTest {
    private static final String ZONE = "jeremis_tensura:stigma_armed_zone";

    @TempDir
    Path run;

    @Test
    void aDesignatedZoneHurtsOthersInsideAndShieldsItsOwner() {
        Console console = Booted.start(run);
        // The admin StartPaidService command and one tick both run before the zone is used.
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "skill Steve learn " + ZONE, "tick");
        // The third word of the spawn output is the entity id, which console.target later
        // resolves.
        String zombie = Booted.run(console, "spawn minecraft:zombie 3 0 3").get(0).split(" ")[2];
        assertEquals(List.of("[to Steve] Armed Zone designated for 120 seconds."), Booted.run(console, "skill Steve press " + ZONE));
        List<String> steve = Booted.run(console, "tick 20", "show Steve");
        // After twenty ticks, resistance shows level 2 with 29 ticks left. Regeneration is matched
        // only by its prefix, because its remaining ticks are not pinned.
        assertTrue(steve.contains("[show Steve] effect minecraft:resistance level 2, 29 ticks left")
                && steve.stream().anyMatch(line -> line.startsWith("[show Steve] effect minecraft:regeneration level 1")), steve.toString());
        // A zombie starts at 20 health, so 16 means the zone dealt 4 damage over the twenty ticks.
        assertEquals(16.0F, ((LivingEntity) console.target(zombie)).getHealth());
    }

    @Test
    void aSecondDesignationWaitsForTheCooldown() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "skill Steve learn " + ZONE, "skill Steve press " + ZONE);
        // At 2380 ticks after the first press, the skill is still on cooldown and the press prints
        // nothing.
        assertEquals(List.of(), Booted.run(console, "tick 2380", "skill Steve press " + ZONE));
        // Twenty more ticks reach 2400 ticks, which is 120 seconds at 20 ticks per second, and the
        // press is accepted.
        assertEquals(List.of("[to Steve] Armed Zone designated for 120 seconds."), Booted.run(console, "tick 20", "skill Steve press " + ZONE));
    }
}
