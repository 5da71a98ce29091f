/*
 * Checks that SubwayScenarioData and NebulaPortalSavedData keep their state across a server stop
 * and restart in the same run folder. Values are written through one server, then read back
 * through a second server started on that folder. Some of the written values are out of range or
 * missing, to check that loading repairs them. The tests also cover run resets and deleting a
 * player.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.NebulaPortalSavedData;
import host.Console;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SubwayScenarioDataTest {
    @TempDir
    Path run;

    @Test
    void subwayStateSurvivesASaveAndRepairsBadStations() {
        Console first = Booted.start(run);
        SubwayScenarioData data = SubwayScenarioData.get(first.server());
        UUID steve = UUID.randomUUID();
        data.begin("election", 400L);
        UUID runId = data.runId();
        data.station(3).targetStation = 5;
        // 9 is not a valid station, and after loading it is replaced by the station's own number,
        // 4.
        data.station(4).ownerStation = 9;
        // A null title is saved and read back as the empty string.
        data.player(steve, 2).kingTitle = null;
        // A negative respawn time is loaded as 0.
        data.markerRespawn("flag", -3L);
        data.addEntrance(77L);
        // Stopping the server writes the saved data, and the second start reads it from the same
        // run folder.
        Booted.run(first, "stop");

        SubwayScenarioData loaded = SubwayScenarioData.get(Booted.start(run).server());
        assertEquals("election", loaded.phase());
        assertEquals(runId, loaded.runId());
        assertEquals(5, loaded.stations().get(3).targetStation);
        assertEquals(4, loaded.stations().get(4).ownerStation);
        assertEquals(2, loaded.players().get(steve).station);
        assertEquals("", loaded.players().get(steve).kingTitle);
        assertEquals(0L, loaded.markerRespawn("flag"));
        assertEquals(java.util.Set.of(77L), loaded.entranceOrigins());
        // Changing phase inside a run keeps the same run id; only resetRun clears it.
        loaded.begin("struggle", 10L);
        assertEquals(runId, loaded.runId());
        loaded.resetRun();
        assertNull(loaded.runId());
        // Entrance origins survive resetRun, so a generated subway is remembered across runs.
        assertEquals(java.util.Set.of(77L), loaded.entranceOrigins());
    }

    @Test
    void portalLinksSurviveASaveAndEachSideRegistersOnce() {
        Console first = Booted.start(run);
        NebulaPortalSavedData data = NebulaPortalSavedData.get(first.server());
        UUID pair = UUID.randomUUID(), nebula = UUID.randomUUID(), buyer = UUID.randomUUID();
        data.create(pair, nebula, buyer);
        NebulaPortalSavedData.Endpoint hq = new NebulaPortalSavedData.Endpoint(Level.OVERWORLD, new BlockPos(-5, 70, 12), true);
        NebulaPortalSavedData.Endpoint outside = new NebulaPortalSavedData.Endpoint(Level.NETHER, new BlockPos(8, 64, -300), false);
        data.register(pair, hq);
        data.register(pair, outside);
        // Both sides of the pair are already registered, so a third endpoint is refused with
        // false.
        assertFalse(data.register(pair, new NebulaPortalSavedData.Endpoint(Level.END, BlockPos.ZERO, true)));
        Booted.run(first, "stop");

        NebulaPortalSavedData loaded = NebulaPortalSavedData.get(Booted.start(run).server());
        NebulaPortalSavedData.Link link = loaded.link(pair);
        assertEquals(hq, link.headquarters());
        // Asking for the side opposite the headquarters position returns the outside endpoint.
        assertEquals(outside, link.other(Level.OVERWORLD, new BlockPos(-5, 70, 12)));
        assertEquals(1, loaded.linksForNebula(nebula).size());
        // Removing the buyer removes every link they created, including this pair.
        loaded.forgetDeletedPlayer(buyer);
        assertNull(loaded.link(pair));
    }
}
