/*
 * Drives custom scenarios through admin and player commands on a booted console and checks the
 * printed lines and saved state. One test creates and saves a definition to the hosting config,
 * lists it, offers it and accepts it. The player then kills three zombies for the coin reward, and
 * the definition is deleted afterwards. The second test covers unsaved and admin-started runs and
 * their cancellation. The third checks that each malformed definition is refused with one specific
 * message. Scenario commands are only run after StartPaidService, because before that point the
 * Star Stream reports itself dormant.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomScenarioTest {
    /**
     * The definition fields are grade B, id zombie_cull, a quoted display name, the elimination
     * type with target and count 3, reward coins 100, time 300 and a fail penalty of death.
     */
    private static final String ZOMBIES = "B zombie_cull \"Zombie Cull\" elimination minecraft:zombie 3 reward coins 100 time 300 fail death";

    @TempDir
    Path run;

    @Test
    void aCreatedScenarioIsSavedOfferedAndPaysItsCoinsForThreeZombies() throws Exception {
        Console console = Booted.start(run);
        // Alex joins as an operator so he can offer the scenario later. The Paid Service is
        // started first so that scenarios are not refused as dormant.
        Booted.run(console, "join Steve", "join Alex op", "/jeremistensura admin config reload", "/jeremistensura admin StartPaidService");
        assertEquals(List.of("[console] Saved custom scenario 'zombie_cull' to config/jeremis_tensura-hosting.toml."),
                Booted.run(console, "/jeremistensura admin scenario create " + ZOMBIES));
        // The saved definition appears as its own [custom.zombie_cull] table in the hosting TOML
        // file.
        assertTrue(Files.readString(run.resolve("config/jeremis_tensura-hosting.toml")).contains("[custom.zombie_cull]"));
        assertTrue(Booted.run(console, "/jeremistensura admin scenario custom list").contains("[console] - zombie_cull"));
        assertEquals(List.of("[to Alex] Offered custom scenario 'zombie_cull' to Steve."),
                Booted.run(console, "@Alex /jeremistensura admin scenario custom start zombie_cull Steve"));
        // The offer popup appears only on the next tick, as the first line printed.
        assertEquals("[menu Steve] SCENARIO_POPUP \"ZOMBIE CULL\" - OFFERED", Booted.run(console, "tick").get(0));
        // The popup is closed before accepting so that the next outputs are progress lines, not
        // menu lines.
        Booted.run(console, "close Steve", "@Steve /jeremistensura scenario accept zombie_cull");
        // PaidServiceAndMainScenarioTest.spawned spawns a zombie and returns the identifier for
        // the kill command. The first kill shows progress 1 of 3 on the action bar.
        assertEquals(List.of("[actionbar Steve] Zombie Cull: 1 / 3"), Booted.run(console, "kill " + PaidServiceAndMainScenarioTest.spawned(console) + " Steve"));
        Booted.run(console, "kill " + PaidServiceAndMainScenarioTest.spawned(console) + " Steve",
                "kill " + PaidServiceAndMainScenarioTest.spawned(console) + " Steve");
        // The third kill completes the elimination, and the 100-coin reward is paid at once.
        assertEquals(100L, CoinManager.balance(console.player("Steve")));
        assertEquals("[menu Steve] SCENARIO_POPUP \"SCENARIO CLEARED\" - Zombie Cull", Booted.run(console, "tick").get(0));
        Booted.run(console, "close Steve");
        // Deleting only removes the saved definition; the message states that runs already started
        // keep going.
        assertEquals(List.of("[console] Deleted custom scenario 'zombie_cull'; current runs remain active."),
                Booted.run(console, "/jeremistensura admin scenario custom delete zombie_cull"));
        // The list's second line reads "None.", so the deletion also removed the entry from the
        // listing.
        assertTrue(Booted.run(console, "/jeremistensura admin scenario custom list").get(1).startsWith("[console] None."));
    }

    @Test
    void unsavedAndAdminStartedScenariosRunAndAreCancelled() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService");
        assertEquals(List.of("[console] Started unsaved scenario 'Custom survival scenario' for 1 player(s)."),
                Booted.run(console, "/jeremistensura admin scenario custom run Steve A survival reward item jeremis_tensura:axe_mystery_box 2 time 5 fail coinloss 10"));
        // At 20 ticks per second, 120 ticks is 6 seconds, which passes the 5-second limit, so the
        // survival is cleared.
        List<String> survived = Booted.run(console, "tick 120", "close Steve", "tick");
        assertTrue(survived.contains("[menu Steve] SCENARIO_POPUP \"SCENARIO CLEARED\" - Custom survival scenario"), survived.toString());
        // The test expects the two boxes together in inventory slot 1.
        assertEquals("2 jeremis_tensura:axe_mystery_box", console.player("Steve").getInventory().getItem(1).getCount() + " "
                + BuiltInRegistries.ITEM.getKey(console.player("Steve").getInventory().getItem(1).getItem()));
        // A random selection at grade B starts one instance.
        assertEquals(List.of("[console] Started 1 scenario instance(s) for selected players."),
                Booted.run(console, "/jeremistensura admin scenario Steve start B random"));
        // An unknown selection name is not an error; it starts zero instances.
        assertEquals(List.of("[console] Started 0 scenario instance(s) for selected players."),
                Booted.run(console, "/jeremistensura admin scenario Steve start B no_such_selection"));
        List<String> cancelled = Booted.run(console, "/jeremistensura admin scenario Steve cancel");
        // The pattern accepts either type name because the random start may have picked either
        // one. The title joins the type and grade with an em dash.
        assertTrue(cancelled.get(0).matches("\\[to Steve] Scenario '(Elimination|Survival) — B' was cancelled by an administrator\\. No reward or penalty applies\\."),
                cancelled.toString());
        assertEquals("[console] Cancelled 1 matching scenario instance(s).", cancelled.get(1));
        // Closes the cancellation popup and ticks once so that no menu remains open at the end of
        // the test.
        Booted.run(console, "close Steve", "tick");
    }

    @Test
    void aMalformedDefinitionIsRefusedWithWhatIsWrong() {
        Console console = Booted.start(run);
        String create = "/jeremistensura admin scenario create ";
        // Each create command below yields exactly one error, in the same order. The messages
        // cover a bad grade, a missing count, a non-numeric count, a missing reward and an unknown
        // reward type. They also cover a missing time after an AND-joined reward list, an unknown
        // penalty, and trailing text after the penalty.
        assertEquals(List.of(
                "[console] Invalid scenario definition: Unknown grade 'Z'. Use f, e, d, c, b, a, s, historical, narrative or mythical.",
                "[console] Invalid scenario definition: Elimination needs a count after its target.",
                "[console] Invalid scenario definition: The count must be a whole number of at least 1, not 'three'.",
                "[console] Invalid scenario definition: Missing reward. Use reward <coins|item|skill|story> <value> [AND ...].",
                "[console] Invalid scenario definition: Unknown reward type 'gold'. Use coins, item, skill or story.",
                "[console] Invalid scenario definition: Missing time. Use time <seconds>.",
                "[console] Invalid scenario definition: Unknown penalty 'exile'. Use death, eploss, coinloss, randomskillloss or storyloss.",
                "[console] Invalid scenario definition: Unexpected 'later' after the penalty."),
                Booted.run(console, create + "Z survival reward coins 1 time 5 fail death",
                        create + "B elimination minecraft:zombie",
                        create + "B elimination minecraft:zombie three reward coins 1 time 5 fail death",
                        create + "B survival time 5 fail death",
                        create + "B survival reward gold 5 time 5 fail death",
                        create + "B survival reward coins 5 AND item minecraft:apple fail death",
                        create + "B survival reward coins 5 time 5 fail exile",
                        create + "B survival reward coins 5 time 5 fail death later"));
    }
}
