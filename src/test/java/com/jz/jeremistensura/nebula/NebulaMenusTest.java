/*
 * Walks two players through the Nebula menus on a test server: founding, inviting, accepting,
 * being refused a second founding, gaining prestige from completed scenarios, and leaving. Menu
 * clicks go through the console by slot index, so each step depends on which menu the player has
 * open at that moment.
 */
package com.jz.jeremistensura.nebula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NebulaMenusTest {
    @TempDir
    Path run;

    @Test
    void aNebulaIsFoundedJoinedRaisedByCompletedScenariosAndLeft() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex");
        assertEquals(List.of("[menu Steve] NEBULA \"Nebula\" - You are not in a Nebula", "[menu Steve] 0. Create a Nebula - Found Steve's Nebula"),
                Booted.run(console, "@Steve /jeremistensura nebula menu"));
        assertEquals("[to Steve] You founded Steve's Nebula.", Booted.run(console, "click Steve 0").get(0));
        assertEquals(List.of("[to Steve] Invited Alex to Steve's Nebula.", "[to Alex] Steve invited you to Steve's Nebula. Open /nebula to accept."),
                Booted.run(console, "click Steve 1").subList(0, 2));
        Booted.run(console, "@Alex /nebula");
        ServerPlayer steve = console.player("Steve"), alex = console.player("Alex");
        // The open menu is saved before accepting and put back afterwards, so the next click hits
        // the Create slot of the pre-join menu and exercises the already-a-member refusal.
        AbstractContainerMenu beforeJoining = alex.containerMenu;
        assertTrue(Booted.run(console, "click Alex 1").contains("[menu Alex] NEBULA \"Steve's Nebula\" - Members: Steve, Alex"));
        alex.containerMenu = beforeJoining;
        assertEquals("[to Alex] You are already in Steve's Nebula. Leave it before founding another Nebula.",
                Booted.run(console, "click Alex 0").get(0));

        // One failed completion then four successes leave Alex's bonus at 0, and only the fifth
        // success gives both members 0.05 and Steve 5,000 coins, so the failure does not count
        // toward the five.
        NebulaManager.onScenarioCompleted(steve, "Historical Scenario", false);
        for (int i = 0; i < 4; i++) NebulaManager.onScenarioCompleted(steve, "Historical Scenario", true);
        assertEquals(0.0D, NebulaManager.epGainBonus(alex));
        NebulaManager.onScenarioCompleted(steve, "Historical Scenario", true);
        assertEquals(5_000L, CoinManager.balance(steve));
        assertEquals(0.05D, NebulaManager.epGainBonus(steve));
        assertEquals(0.05D, NebulaManager.epGainBonus(alex));

        Booted.run(console, "@Steve /nebula");
        // After the founder leaves, his bonus drops to 0 and Alex, the last member, is shown as
        // leader with the level and prestige kept.
        assertEquals("[to Steve] You left Steve's Nebula.", Booted.run(console, "click Steve 1").get(0));
        assertEquals(0.0D, NebulaManager.epGainBonus(steve));
        Booted.run(console, "@Alex /nebula");
        assertEquals(List.of("[to Alex] Steve's Nebula: Level 2 | Prestige 5 | EP gain bonus 5%", "[to Alex] Leader: Alex | Members: Alex"),
                Booted.run(console, "click Alex 0").subList(0, 2));
    }
}
