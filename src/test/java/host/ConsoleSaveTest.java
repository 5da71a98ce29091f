/*
 * Checks that the stop verb writes a console's run folder so that a second console started on the
 * same folder gets back a gamerule value, a player's EP, a nebula portal link and a claimed king
 * title. Some state goes in through console verbs and some through the saved-data classes
 * directly, and each is read back through the same route.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.NebulaPortalSavedData;
import com.jz.jeremistensura.scenario.SubwayScenarioData;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleSaveTest {
    @TempDir
    Path run;

    @Test
    void stopSavesTheRunFolderAndASecondStartSeesIt() {
        Console first = Booted.start(run);
        Booted.run(first, "join Steve", "/gamerule maxEpSet 4321", "ep Steve 1200");
        UUID pair = UUID.randomUUID();
        // The pair id is kept so that it can be compared after the restart. The other two ids are
        // random and are never checked.
        NebulaPortalSavedData.get(first.server()).create(pair, UUID.randomUUID(), UUID.randomUUID());
        NebulaPortalSavedData.get(first.server()).register(pair, new NebulaPortalSavedData.Endpoint(Level.OVERWORLD, new BlockPos(3, -60, 9), true));
        SubwayScenarioData.get(first.server()).claimKingTitle("King of No Killing");
        Booted.run(first, "stop");

        // The second console starts on the same TempDir, so everything it finds must have come
        // from what the first console left there before stop.
        Console second = Booted.start(run);
        List<String> out = Booted.run(second, "/gamerule maxEpSet", "join Steve", "show Steve");
        assertEquals("[console] Gamerule maxEpSet is currently set to: 4321", out.get(0));
        // Index 3 assumes that the gamerule query and the join together print three lines before
        // the first line of show.
        assertEquals("[show Steve] health 20.0/20.0, EP 1200.0, base max EP 1200.0", out.get(3));
        // The link is found by dimension and block position alone, so the endpoint saved at (3,
        // -60, 9) must come back at exactly those coordinates.
        NebulaPortalSavedData.Link link = NebulaPortalSavedData.get(second.server()).at(Level.OVERWORLD, new BlockPos(3, -60, 9));
        assertEquals(pair, link.pairId());
        assertEquals(java.util.Set.of("King of No Killing"), SubwayScenarioData.get(second.server()).claimedKingTitles());
    }
}
