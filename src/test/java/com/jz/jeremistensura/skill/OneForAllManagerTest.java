/*
 * Tests One for All lineages. A first press founds a lineage and grants a bonus skill. The menu
 * then stores skills and can pass the whole lineage to another player. A gamerule caps how many
 * lineages one world may hold, and operator commands clear a player's affiliation or lineage. The
 * starting-skill pool lives in a shared config object, so each test narrows it first and puts the
 * saved list back afterwards.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OneForAllManagerTest {
    /**
     * A format pattern filled in with the name of the player who presses.
     */
    private static final String PRESS = "skill %s press jeremis_tensura:one_for_all";
    @TempDir
    Path run;
    private Console console;
    /**
     * The config's list from before narrowing, kept so restoreThePool can put it back.
     */
    private List<String> pool;

    /** The founder's bonus is drawn from Tensura's starting pool less One for All itself: Reader only, here. */
    @BeforeEach
    void startWithANarrowStartingPool() {
        console = Booted.start(run);
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        pool = config.Skills.startingSkills;
        // The whole list is replaced rather than edited, so the saved reference still holds the
        // original entries.
        config.Skills.startingSkills = List.of("jeremis_tensura:one_for_all", "jeremis_tensura:reader");
        Booted.run(console, "join Steve", "join Alex", "skill Steve learn jeremis_tensura:one_for_all",
                "skill Alex learn jeremis_tensura:one_for_all");
    }

    @AfterEach
    void restoreThePool() {
        // Runs even after a failed assertion, so later tests see the original pool.
        ConfigRegistry.getConfig(ReincarnationConfig.class).Skills.startingSkills = pool;
    }

    @Test
    void theFounderStoresASkillAndPassesTheTorchWithIt() {
        // Alex no longer holds One for All when Steve's menu offers to pass the torch to him.
        Booted.run(console, "skill Alex forget jeremis_tensura:one_for_all");
        assertEquals(List.of("[to Steve] You founded a clean One for All lineage and received jeremis_tensura:reader.",
                "[menu Steve] ONE_FOR_ALL \"ONE FOR ALL\" - 0 stored skills",
                "[menu Steve] 0. Contribute jeremis_tensura:reader - Store it in the lineage",
                "[menu Steve] 1. Pass the torch to Alex"), Booted.run(console, PRESS.formatted("Steve")));
        // Contributing shows the menu again with Reader as stored; the third printed line is its
        // first entry.
        assertEquals("[menu Steve] 0. Stored: jeremis_tensura:reader", Booted.run(console, "click Steve 0").get(2));
        assertEquals(List.of("[to Steve] You passed One for All to Alex.", "[to Alex] Steve passed One for All to you, with 1 stored skills."),
                Booted.run(console, "click Steve 1"));
        List<String> alex = Booted.run(console, "show Alex");
        assertTrue(alex.contains("[show Alex] skill jeremis_tensura:one_for_all") && alex.contains("[show Alex] skill jeremis_tensura:reader"));
        // Steve is left without One for All.
        assertTrue(Booted.run(console, "show Steve").stream().noneMatch(line -> line.endsWith("one_for_all")));
    }

    @Test
    void theCopyLimitBoundsHowManyLineagesTheWorldHolds() {
        // Steve's press founds the only lineage the default limit of 1 allows.
        Booted.run(console, PRESS.formatted("Steve"));
        assertEquals(List.of("[to Alex] This world already holds 1 One for All lineage(s); no new lineage can be founded."),
                Booted.run(console, PRESS.formatted("Alex")));
        // With the gamerule at 2, Alex founds a second lineage. His second printed line is the
        // menu header, after the founding message.
        Booted.run(console, "/gamerule oneForAllCopyLimit 2");
        assertEquals("[menu Alex] ONE_FOR_ALL \"ONE FOR ALL\" - 0 stored skills", Booted.run(console, PRESS.formatted("Alex")).get(1));
    }

    @Test
    void adminsResetStatusAndLegacyAndAreToldTheResult() {
        Booted.run(console, "join Op op", PRESS.formatted("Steve"), "click Steve 0");
        // reset_status clears affiliation and contributions but keeps the lineage. Steve's next
        // press therefore shows the menu with nothing stored and no founding line.
        assertEquals(List.of("[to Op] Reset Steve's One for All affiliation and contributions."),
                Booted.run(console, "@Op /jeremistensura admin oneforall reset_status Steve"));
        assertEquals("[menu Steve] ONE_FOR_ALL \"ONE FOR ALL\" - 0 stored skills", Booted.run(console, PRESS.formatted("Steve")).get(0));
        assertEquals(List.of("[to Op] Cleared the One for All lineage held by Steve."),
                Booted.run(console, "@Op /jeremistensura admin oneforall reset_legacy Steve"));
        // A second reset_legacy finds no lineage to clear and reports that.
        assertEquals(List.of("[to Op] Steve holds no One for All lineage."),
                Booted.run(console, "@Op /jeremistensura admin oneforall reset_legacy Steve"));
        // With Steve's lineage cleared, the world is back under its limit, so Alex can found one.
        assertTrue(Booted.run(console, PRESS.formatted("Alex")).get(0).startsWith("[to Alex] You founded a clean One for All lineage"));
    }
}
