/*
 * Tests admin Probability set, add and get, and the bag's Unique Skill reroll, which spends
 * Probability. The reroll test narrows the shared starting-skill pool in the reincarnation config
 * to two skills, so the result is fixed, and restores the pool in a finally block.
 */
package com.jz.jeremistensura.constellation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProbabilityTest {
    @TempDir
    Path run;

    @Test
    void probabilityIsSetAddedAndRead() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        // Set, then add: 500 + 25 = 525. get repeats the value without changing it.
        assertEquals(List.of("[console] Steve has 500 Probability.", "[console] Steve has 525 Probability.", "[console] Steve has 525 Probability."),
                Booted.run(console, "/jeremistensura admin probability Steve set 500", "/jeremistensura admin probability Steve add 25",
                        "/jeremistensura admin probability Steve get"));
    }

    @Test
    void theBagUniqueRerollSpendsProbabilityOnlyWhenItIsAllowedAndAffordable() {
        // pool is the live list held by the config registry, and full is a copy of it kept for
        // restoring.
        List<String> pool = ConfigRegistry.getConfig(ReincarnationConfig.class).Skills.startingSkills, full = new ArrayList<>(pool);
        // With only collector and awakener left, rerolling collector can only give awakener.
        pool.retainAll(List.of("jeremis_tensura:collector", "jeremis_tensura:awakener"));
        // The finally block puts the full list back even when an assertion fails, so other tests
        // see the unchanged pool.
        try {
            Console console = Booted.start(run);
            Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "/jeremistensura shop reload",
                    "skill Steve learn jeremis_tensura:collector", "/jeremistensura admin probability Steve set 10500",
                    "@Steve /jeremistensura shop", "click Steve 2");
            ServerPlayer steve = console.player("Steve");
            assertEquals("[to Steve] Rerolled jeremis_tensura:collector into jeremis_tensura:awakener.", Booted.run(console, "click Steve 0").get(0));
            // The learned skills hold only awakener, so the reroll replaced collector instead of
            // adding a skill.
            assertEquals(List.of(ResourceLocation.parse("jeremis_tensura:awakener")),
                    SkillAPI.getSkillsFrom(steve).getLearnedSkills().stream().map(ManasSkillInstance::getSkillId).toList());
            // A reroll costs 10000: 10500 - 10000 = 500.
            assertEquals(500.0D, ConstellationData.probability(steve));
            // 500 is below the 10000 cost, so the reroll is refused and nothing changes.
            assertEquals("[to Steve] Not enough Probability: a reroll costs 10000.", Booted.run(console, "click Steve 0").get(0));
            Booted.run(console, "/gamerule dokkaebiBagUniqueRerolls false");
            // Once the rule is off, the click is refused with the disabled message instead.
            assertEquals("[to Steve] Unique Skill rerolls are disabled on this server.", Booted.run(console, "click Steve 0").get(0));
        } finally {
            pool.clear();
            pool.addAll(full);
        }
    }
}
