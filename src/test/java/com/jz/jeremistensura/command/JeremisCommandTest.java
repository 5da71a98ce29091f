/*
 * Checks the exact chat lines the /jeremistensura command sends back, using a scripted Console
 * that each test starts in its own temporary directory. Each test starts a Console with
 * Booted.start and joins players, where a trailing "op" gives operator rights. A command prefixed
 * "@Name" runs as that player, and an unprefixed command runs from the console. The tests cover
 * help length by permission, coin transfers and their refusals, coins surviving a stop and a
 * restart in the same directory, the admin coin subcommands, and the king and banquet status
 * lines.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeremisCommandTest {
    /**
     * Each test gets a fresh directory, so no save data leaks between tests; the coin test starts
     * twice on the same directory to prove that balances persist.
     */
    @TempDir
    Path run;

    @Test
    void helpShowsElevenPlayerLinesAndTheAdminLinesOnlyToOps() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex op");
        List<String> player = Booted.run(console, "@Steve /jeremistensura help");
        assertEquals("[to Steve] Jeremi's Tensura Commands", player.get(0));
        // Twelve lines are the header plus the eleven player lines.
        assertEquals(12, player.size());
        List<String> op = Booted.run(console, "@Alex /jeremistensura help");
        // Operators get the same twelve opening lines plus 28 admin lines, so index 12 is the
        // first admin entry and admin help always follows the player block.
        assertEquals(40, op.size());
        assertTrue(op.get(12).contains("/jeremistensura admin"), op.get(12));
    }

    @Test
    void coinsMoveBetweenPlayersAndSurviveARestart() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex");
        assertEquals(List.of("[to Steve] Coin balance: 0"), Booted.run(console, "@Steve /jeremistensura coins balance"));
        // The change is the new balance minus the previous one: 100 - 0 = 100.
        assertEquals(List.of("[console] Steve has 100 Coins (change 100; previous 0)."),
                Booted.run(console, "/jeremistensura admin coins set Steve 100"));
        assertEquals(List.of("[to Steve] Sent 30 Coins to Alex.", "[to Alex] Steve sent you 30 Coins."),
                Booted.run(console, "@Steve /jeremistensura coins pay Alex 30"));
        // Overdrawing and paying oneself give the same text: after sending 30, Steve holds 70, so
        // 71 is too much, and a transfer to the sender is refused as well.
        String refused = "[to Steve] Coin transfer failed: check the recipient, balance and wallet capacity.";
        assertEquals(List.of(refused, refused), Booted.run(console, "@Steve /jeremistensura coins pay Alex 71",
                "@Steve /jeremistensura coins pay Steve 5"));
        // A balance still at 70 shows that neither refused transfer moved any coins.
        assertEquals(70L, CoinManager.balance(console.player("Steve")));
        Booted.run(console, "stop");

        // A second start on the same directory loads the saved wallets, so Alex still has the 30
        // he was paid.
        Console again = Booted.start(run);
        Booted.run(again, "join Alex");
        assertEquals(List.of("[to Alex] Coin balance: 30"), Booted.run(again, "@Alex /jeremistensura coins balance"));
    }

    @Test
    void adminCoinCommandsWorkForOpsAndAreRefusedToOthers() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex op");
        // A player without operator rights is stopped at the admin literal before any coin logic
        // runs.
        assertEquals(List.of("[to Steve] You do not have permission to use 'admin'"),
                Booted.run(console, "@Steve /jeremistensura admin coins get Steve"));
        assertEquals(List.of("[to Alex] Steve has 0 Coins."), Booted.run(console, "@Alex /jeremistensura admin coins get Steve"));
        assertEquals("[to Alex] Steve has 40 Coins (change 40; previous 0).",
                Booted.run(console, "@Alex /jeremistensura admin coins set Steve 40").get(0));
        // "edit" adds a signed amount: 40 + (-10) = 30. The "edit remove" form subtracts: 30 - 5 =
        // 25. "give" adds back: 25 + 5 = 30.
        assertEquals("[to Alex] Steve has 30 Coins (change -10; previous 40).",
                Booted.run(console, "@Alex /jeremistensura admin coins edit Steve -10").get(0));
        assertEquals("[to Alex] Steve has 25 Coins (change -5; previous 30).",
                Booted.run(console, "@Alex /jeremistensura admin coins edit remove Steve 5").get(0));
        assertEquals("[to Alex] Gave 5 Coins to Steve. New balance: 30.",
                Booted.run(console, "@Alex /jeremistensura admin coins give Steve 5").get(0));
    }

    @Test
    void kingStatusAndBanquetStatusAnswer() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        assertEquals(List.of("[to Steve] King title: None | Combat EP multiplier: 1.0"),
                Booted.run(console, "@Steve /jeremistensura king status"));
        List<String> banquet = Booted.run(console, "/jeremistensura admin scenario banquet status");
        assertEquals(1, banquet.size());
        // Only the start of the line is fixed, because the rest of the banquet status may vary.
        assertTrue(banquet.get(0).startsWith("[console] Constellation Banquet: inactive"), banquet.get(0));
    }
}
