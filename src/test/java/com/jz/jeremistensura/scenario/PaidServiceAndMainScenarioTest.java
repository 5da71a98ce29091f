package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaidServiceAndMainScenarioTest {
    private static final String DORMANT = "[actionbar Steve] The Star Stream is dormant until the Paid Service begins.";

    @TempDir
    Path run;

    @Test
    void thePaidServiceCountsDownOnlyWithItsRuleThenStartsOnceAndOffersMainScenarioOne() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:reader");
        assertEquals(List.of("[console] Paid Service: WAITING | autoPaidService=true | countdown=10m 0s"),
                Booted.run(console, "/jeremistensura admin PaidServiceStatus"));
        assertEquals(List.of(DORMANT), Booted.run(console, "@Steve /jeremistensura shop"));
        assertEquals(List.of("[actionbar Steve] That authority is dormant until the Paid Service begins."),
                Booted.run(console, "tick 20", "skill Steve press jeremis_tensura:reader"));
        assertEquals("[console] Paid Service: WAITING | autoPaidService=false | countdown=9m 59s",
                Booted.run(console, "/gamerule autoPaidService false", "tick 100", "/jeremistensura admin PaidServiceStatus").get(1));
        List<String> started = Booted.run(console, "/gamerule autoPaidService true", "walk Steve 120 64 0", "tick 11980");
        assertTrue(started.contains("[to Steve] [Star Stream] The Paid Service has begun."), started.toString());
        assertTrue(started.contains("[title Steve] PAID SERVICE"), started.toString());
        assertTrue(started.contains("[menu Steve] SCENARIO_POPUP \"MAIN SCENARIO #1 — PROVE YOUR VALUE\""), started.toString());
        assertEquals(List.of("[console] The Paid Service has already begun."), Booted.run(console, "/jeremistensura admin StartPaidService"));
    }

    static String spawned(Console console) {
        List<String> lines = Booted.run(console, "spawn minecraft:zombie 3 64 3");
        String last = lines.get(lines.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }
}
