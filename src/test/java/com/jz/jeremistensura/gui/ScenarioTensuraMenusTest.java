/*
 * Tests the scenario terminal menus: the inbox of offered scenarios, the catalog of previews, the
 * popup card for one scenario, accepting and declining by id, and the setting that sends scenario
 * notices to chat instead of menus. Custom scenarios are created and offered through admin
 * commands. The tick and close pairs let each offer's queued card open and then close it, so the
 * inbox opens with nothing pending.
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

class ScenarioTensuraMenusTest {
    @TempDir
    Path run;

    @Test
    void theTerminalListsTheCatalogViewsAnEntryAndAcceptsOrDeclinesOfferedScenariosById() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex op", "/jeremistensura admin config reload", "/jeremistensura admin StartPaidService",
                "/jeremistensura admin scenario create C terminal_hunt \"Terminal Hunt\" elimination minecraft:zombie 1 reward coins 10 time 60 fail coinloss 5",
                "/jeremistensura admin scenario create C terminal_watch survival reward coins 10 time 60 fail death",
                "@Alex /jeremistensura admin scenario custom start terminal_hunt Steve",
                "@Alex /jeremistensura admin scenario custom start terminal_watch Steve", "tick", "close Steve", "tick", "close Steve");
        List<String> inbox = Booted.run(console, "@Steve /jeremistensura scenario");
        // A scenario created without a display name is listed under its id.
        assertEquals(List.of("[menu Steve] SCENARIO \"SCENARIOS\"", "[menu Steve] 0. Terminal Hunt - Offered • C • terminal_hunt",
                "[menu Steve] 1. terminal_watch - Offered • C • terminal_watch", "[menu Steve] 2. Scenario Catalog - 13 previews",
                "[menu Steve] 3. Chat notifications: OFF - Scenario notices in chat instead of menus."), inbox);
        List<String> catalog = Booted.run(console, "click Steve 2");
        // Fifteen lines are the header, the 13 previews and one more entry.
        assertEquals(15, catalog.size());
        // Index 2 holds button 1, because index 0 is the header.
        assertEquals("[menu Steve] 1. Main Scenario #1 – Proof of Value - Main • F", catalog.get(2));
        // Catalog button 2 opens the popup for Main Scenario #2.
        assertEquals("[menu Steve] SCENARIO_POPUP \"MAIN SCENARIO #2 – MEETING\"", Booted.run(console, "click Steve 2").get(0));
        // Viewing by id opens the same card; index 5 is row 4, the reward.
        assertEquals("[menu Steve] 4. REWARD - 500 coins", Booted.run(console, "@Steve /jeremistensura scenario view MAIN_2_meeting").get(5));
        assertEquals(List.of("[to Steve] Unknown scenario: nowhere."), Booted.run(console, "@Steve /jeremistensura scenario view nowhere"));

        List<String> card = Booted.run(console, "@Steve /jeremistensura scenario view terminal_hunt");
        assertEquals("[menu Steve] SCENARIO_POPUP \"TERMINAL HUNT\" - OFFERED", card.get(0));
        // The card's rows list the clear condition at 3 and the failure penalty at 5.
        assertEquals("[menu Steve] 3. CLEAR CONDITION - Eliminate 1 minecraft:zombie", card.get(4));
        assertEquals("[menu Steve] 5. PENALTY FOR FAILURE - Lose 5 Coins", card.get(6));
        // Button 7 on an offered card accepts the scenario and reports its time limit.
        assertEquals(List.of("[to Steve] Accepted scenario 'Terminal Hunt'. Time limit: 60s."), Booted.run(console, "click Steve 7"));
        // An active scenario can no longer be declined.
        assertEquals(List.of("[to Steve] Scenario 'Terminal Hunt' is already active and cannot be declined."),
                Booted.run(console, "@Steve /jeremistensura scenario decline terminal_hunt"));
        assertEquals(List.of("[to Steve] Declined scenario 'terminal_watch'."), Booted.run(console, "@Steve /jeremistensura scenario decline terminal_watch"));
        // Declining removes the offer, so the id is no longer known.
        assertEquals(List.of("[to Steve] Unknown scenario: terminal_watch."), Booted.run(console, "@Steve /jeremistensura scenario accept terminal_watch"));
        // The accepted scenario stays in the inbox, now marked Active.
        assertEquals("[menu Steve] 0. Terminal Hunt - Active • C • terminal_hunt", Booted.run(console, "@Steve /jeremistensura scenario").get(1));
        Booted.run(console, "/jeremistensura admin scenario custom delete terminal_hunt", "/jeremistensura admin scenario custom delete terminal_watch");
    }

    @Test
    void theChatNotificationSettingSendsResultsToChatInsteadOfACard() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "@Steve /jeremistensura scenario");
        // With no offers, the notification toggle sits at button 2; clicking it redraws the menu
        // with the setting ON at index 3.
        assertEquals("[menu Steve] 2. Chat notifications: ON - Scenario notices in chat instead of menus.", Booted.run(console, "click Steve 2").get(3));
        // 1200 ticks is 60 seconds; that much time fails main_1 with no kills, and with the
        // setting ON the failure arrives as a chat line.
        List<String> failed = Booted.run(console, "close Steve", "@Steve /jeremistensura scenario start main_1", "tick 1200");
        assertTrue(failed.contains("[to Steve] [SCENARIO FAILED] Main Scenario #1 — Prove Your Value — 0 kills • Reward: 0 Coins • Penalty: Death"),
                failed.toString());
        // With chat notices on, no failure card was queued, so closing and ticking opens nothing.
        assertEquals(List.of(), Booted.run(console, "close Steve", "tick"));
    }
}
