/*
 * Tests the chest-style hub menus through the Console's menu and click commands. The tests cover
 * navigating the player hub, the permission check on the Admin Console, entries that wait for the
 * Paid Service, clicks with no menu or an out-of-range button, and UnannouncedGuiGate, which holds
 * a queued menu until no other menu is open. Menu lines are printed as "[menu Name]" and each
 * button as "index. title".
 */
package com.jz.jeremistensura.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubMenusTest {
    @TempDir
    Path run;

    @Test
    void thePlayerHubListsTheMenusAndEachEntryOpensOne() {
        Console console = Booted.paid(run, "Steve");
        List<String> hub = Booted.run(console, "@Steve /jeremistensura");
        assertEquals("[menu Steve] HUB \"JEREMI'S TENSURA\" - Player Menu", hub.get(0));
        assertTrue(hub.contains("[menu Steve] 4. NPC SPONSORS - Your Sponsor, offers and sponsor scenario."), hub.toString());
        // Entry 4 opens the NPC Sponsors submenu.
        List<String> sponsors = Booted.run(console, "click Steve 4");
        assertEquals("[menu Steve] HUB \"NPC SPONSORS\"", sponsors.get(0));
        // Button 3 in that submenu goes back to the hub, which is drawn with the same lines as
        // before.
        assertEquals(hub, Booted.run(console, "click Steve 3"));
        assertEquals("[menu Steve] SCENARIO \"SCENARIOS\"", Booted.run(console, "click Steve 0").get(0));
        // The Returner entry appears only once the skill is learned, and then sits at slot 8.
        assertTrue(hub.stream().noneMatch(line -> line.contains("RETURNER")), hub.toString());
        Booted.run(console, "skill Steve learn jeremis_tensura:returner", "@Steve /jeremistensura");
        assertEquals("[menu Steve] RETURNER \"Returner\" - Irreversible Journey", Booted.run(console, "click Steve 8").get(0));
    }

    @Test
    void theAdminConsoleOpensForOpsAndRejectsActionsFromOthers() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex op");
        assertEquals(List.of("[to Steve] You do not have permission to use 'admin'"), Booted.run(console, "@Steve /jeremistensura admin gui"));
        assertEquals("[menu Alex] ADMIN_HUB \"ADMIN CONSOLE\" - Server Controls", Booted.run(console, "@Alex /jeremistensura admin gui").get(0));
        // Button 0 reports the Paid Service state, which is still WAITING because it was never
        // started here.
        assertTrue(Booted.run(console, "click Alex 0").get(0).startsWith("[to Alex] Paid Service: WAITING"));
        // Lowering the permission after the menu is open shows that each click checks level 2
        // again.
        console.player("Alex").setPermissionLevel(0);
        assertEquals(List.of("[to Alex] The Admin Console requires permission level 2.", "[click Alex] button 0 did nothing"),
                Booted.run(console, "click Alex 0"));
    }

    @Test
    void theHubsEntriesWaitForThePaidServiceAsTheirCommandsDo() {
        Console console = Booted.start(run);
        Booted.run(console, "join Alex op", "@Alex /jeremistensura");
        // The hub entry is refused with the same Paid Service rule as the shop command, and the
        // click does nothing.
        assertEquals(List.of("[actionbar Alex] The Shop is unavailable before the Paid Service begins.", "[click Alex] button 3 did nothing"),
                Booted.run(console, "click Alex 3"));
        // Twenty ticks do not start the Paid Service, so the admin Banquet entry is refused too.
        Booted.run(console, "tick 20", "@Alex /jeremistensura admin gui");
        assertEquals(List.of("[actionbar Alex] The Constellation Banquet is unavailable before the Paid Service begins.", "[click Alex] button 4 did nothing"),
                Booted.run(console, "click Alex 4"));
    }

    @Test
    void aClickOutsideTheMenuOrWithoutOneChangesNothing() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        // A click with no open menu is reported and ignored.
        assertEquals(List.of("[click Steve] no menu is open"), Booted.run(console, "click Steve 0"));
        Booted.run(console, "@Steve /jeremistensura");
        // A button index past the menu's entries does nothing.
        assertEquals(List.of("[click Steve] button 99 did nothing"), Booted.run(console, "click Steve 99"));
    }

    @Test
    void aQueuedMenuWaitsUntilNoOtherMenuIsOpen() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "@Steve /jeremistensura");
        // The admin menu is queued while the hub is still open.
        UnannouncedGuiGate.queue(console.player("Steve"), HubMenus::openAdmin);
        // While the hub is open, the tick opens nothing.
        assertEquals(List.of(), Booted.run(console, "tick"));
        // After the hub closes, the next tick opens the queued menu.
        assertEquals("[menu Steve] ADMIN_HUB \"ADMIN CONSOLE\" - Server Controls", Booted.run(console, "close Steve", "tick").get(0));
        // The queued menu opens only once: after closing it, another tick opens nothing.
        assertEquals(List.of(), Booted.run(console, "close Steve", "tick"));
    }
}
