/*
 * Steps Steve through Dokkaebi races to check each hosting refusal and then a real hosted
 * scenario. The stage limit is C-grade at the intermediate stage. Alex's death in the hosted
 * scenario is then counted as a failure in Steve's record.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DokkaebiCommandTest {
    @TempDir
    Path run;

    @Test
    void aDokkaebiHostsWithinItsStageAndItsRecordCountsTheHostedOutcome() {
        Console console = Booted.paid(run, "Steve", "Alex");
        assertEquals(List.of("[to Steve] Only a Dokkaebi can host scenarios."), Booted.run(console, "@Steve /jeremistensura dokkaebi scenario start D"));
        assertEquals(List.of("[to Steve] A Dokkaebi Egg can't host scenarios."),
                Booted.run(console, "race Steve jeremis_tensura:dokkaebi_egg", "@Steve /jeremistensura dokkaebi scenario start D"));
        Booted.run(console, "race Steve jeremis_tensura:dokkaebi_intermediate");
        assertEquals(List.of("[to Steve] Your stage can host up to C-grade scenarios."), Booted.run(console, "@Steve /jeremistensura dokkaebi scenario start B"));
        assertEquals(List.of("[to Steve] Hosted a D-grade scenario for 1 player(s)."),
                Booted.run(console, "@Steve /jeremistensura dokkaebi scenario invite Alex D survival"));
        // Alex accepts and then dies, so the hosted scenario ends as a failure.
        Booted.run(console, "@Alex /jeremistensura scenario accept survival", "kill Alex");
        // The count toward the next evolution stays at 0 / 20 after one failed hosting, so only
        // successful ones count.
        assertEquals(List.of("[to Steve] Hosted scenarios: 0 successful, 1 failed.", "[to Steve] Next evolution (SEMI_ADVANCED): EP 0 / 150000, hosted 0 / 20."),
                Booted.run(console, "@Steve /jeremistensura dokkaebi hosted"));
    }
}
