/*
 * Checks the race, constellation and nebula selector filters by what they reach. Each check starts
 * an F scenario for the selected players and then reads back who was told it was cancelled.
 * Unknown values give an error line on the console instead.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntitySelectorFiltersTest {
    @TempDir
    Path run;

    /** Starts an F scenario for the selected players, then cancels every scenario: the players the selector reached. */
    private static List<String> reached(Console console, String selector) {
        // The scenario is started only for the players the selector matched.
        Booted.run(console, "/jeremistensura admin scenario " + selector + " start f");
        return Booted.run(console, "/jeremistensura admin scenario @a cancel").stream()
                .filter(line -> line.contains("was cancelled by an administrator")).map(line -> line.substring(4, line.indexOf(']'))).toList();
    }

    private static Console steveAlexBob(Path run) {
        Console console = Booted.start(run);
        // All three players are online before the Paid Service starts.
        Booted.run(console, "join Steve", "join Alex", "join Bob", "/jeremistensura admin StartPaidService");
        return console;
    }

    @Test
    void aRaceSelectorReachesOnlyThePlayersOfThatRace() {
        Console console = steveAlexBob(run);
        Booted.run(console, "race Steve jeremis_tensura:dokkaebi_egg");
        assertEquals(List.of("Steve"), reached(console, "@a[race=jeremis_tensura:dokkaebi_egg]"));
        // The ! form reaches everyone else, in the order they joined.
        assertEquals(List.of("Alex", "Bob"), reached(console, "@a[race=!jeremis_tensura:dokkaebi_egg]"));
        assertEquals(List.of("[console] Unknown race 'jeremis_tensura:nothing'"),
                Booted.run(console, "/jeremistensura admin scenario @a[race=jeremis_tensura:nothing] cancel"));
    }

    @Test
    void constellationAndNebulaSelectorsReachTheirMembersAndRefuseUnknownValues() {
        Console console = steveAlexBob(run);
        // Alex is made an awakened constellation, and Bob creates his own nebula through the
        // menu's entry 0.
        Booted.run(console, "/tensura edit awakening Alex constellation awakened true", "@Bob /jeremistensura nebula menu", "click Bob 0");
        assertEquals(List.of("Alex"), reached(console, "@a[constellation=true]"));
        // Alex is matched by the historical value as well as by true.
        assertEquals(List.of("Alex"), reached(console, "@a[constellation=historical]"));
        assertEquals(List.of("Steve", "Bob"), reached(console, "@a[constellation=false]"));
        assertEquals(List.of("[console] Unknown constellation value 'banana'; use true, false, historical, narrative or mythical"),
                Booted.run(console, "/jeremistensura admin scenario @a[constellation=banana] cancel"));
        assertEquals(List.of("Bob"), reached(console, "@a[nebula=\"Bob's Nebula\"]"));
        assertEquals(List.of("Steve", "Alex"), reached(console, "@a[nebula=None]"));
        // An unknown nebula name gives no error of its own. It simply matches nobody, unlike the
        // unknown race and constellation values above.
        assertEquals(List.of("[console] No entity was found"), Booted.run(console, "/jeremistensura admin scenario @a[nebula=Nobody] cancel"));
    }
}
