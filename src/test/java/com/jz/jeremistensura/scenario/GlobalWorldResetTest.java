/*
 * Checks that resetGlobalWorld only queues the World Scenario arena reset. The arena's region
 * files stay until a clean stop. On the next start they are deleted, the pending flag is cleared
 * and the subway-generated flag of SubwayScenarioData is reset.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalWorldResetTest {
    @TempDir
    Path run;

    @Test
    void aQueuedResetRegeneratesTheArenaAfterACleanStopAndClearsTheQueue() throws Exception {
        // A placeholder region file in the arena dimension stands in for saved chunks, so deletion
        // can be observed.
        Path region = Files.createDirectories(run.resolve("dimensions/jeremis_tensura/world_scenario_arena/region")).resolve("r.0.0.mca");
        Files.writeString(region, "blocks");
        Console console = Booted.start(run);
        // The subway flag is set so the test can see the restart reset it to false.
        SubwayScenarioData.get(console.server()).setSubwayGenerated(true);
        assertEquals(List.of("[console] Queued World Scenario arena regeneration for the next clean stop and restart. Back up the world first."),
                Booted.run(console, "/jeremistensura admin resetGlobalWorld"));
        assertTrue(GlobalWorldReset.isPending(console.server()));
        // Queuing leaves the files in place; nothing is deleted while the server is running.
        assertTrue(Files.exists(region));
        Booted.run(console, "stop");
        Console restarted = Booted.start(run);
        // Two parents up from the region file is the world_scenario_arena directory itself, which
        // must be gone entirely.
        assertFalse(Files.exists(region.getParent().getParent()));
        assertFalse(GlobalWorldReset.isPending(restarted.server()));
        assertFalse(SubwayScenarioData.get(restarted.server()).subwayGenerated());
    }
}
