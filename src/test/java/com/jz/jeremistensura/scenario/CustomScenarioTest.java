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
    private static final String ZOMBIES = "B zombie_cull \"Zombie Cull\" elimination minecraft:zombie 3 reward coins 100 time 300 fail death";

    @TempDir
    Path run;

    @Test
    void aMalformedDefinitionIsRefusedWithWhatIsWrong() {
        Console console = Booted.start(run);
        String create = "/jeremistensura admin scenario create ";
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
