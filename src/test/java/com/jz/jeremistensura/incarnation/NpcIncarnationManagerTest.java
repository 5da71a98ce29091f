/*
 * Boots a test server, has an operator start the paid service and spawn a preset NPC Incarnation
 * by id, then checks the replies and the spawned entity's position, health and EP through the
 * console's show command.
 */
package com.jz.jeremistensura.incarnation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcIncarnationManagerTest {
    @TempDir
    Path run;

    @Test
    void anAdminSpawnsAPresetIncarnationAndIsToldOfAnUnknownOne() {
        Console console = Booted.start(run);
        // Only lines sent to players are kept, so the first spawn's success and the unknown
        // preset's refusal are compared in order.
        assertEquals(List.of("[to Steve] Spawned preset NPC Incarnation Kyrgios Rodgraim.", "[to Steve] Unknown NPC Incarnation preset: nobody"),
                Booted.run(console, "join Steve op", "/jeremistensura admin StartPaidService", "@Steve /jeremistensura admin incarnation spawn kyrgios_rodgraim 5 64 5",
                        "@Steve /jeremistensura admin incarnation spawn nobody").stream().filter(line -> line.startsWith("[to")).toList());
        // The search box spans the spawn point 5 64 5, and the show output places the entity at
        // 5.5, the centre of that block.
        NpcIncarnationEntity npc = console.server().overworld().getEntitiesOfClass(NpcIncarnationEntity.class, new AABB(0, 60, 0, 10, 70, 10)).get(0);
        assertEquals(List.of("[show Kyrgios Rodgraim] minecraft:overworld (5.5, 64.0, 5.5)",
                "[show Kyrgios Rodgraim] health 1024.0/1024.0, EP 4000000.0, base max EP 4000000.0"), Booted.run(console, "show " + npc.getUUID()).subList(0, 2));
    }
}
