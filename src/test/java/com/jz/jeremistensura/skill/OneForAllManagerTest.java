package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.config.ReincarnationConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OneForAllManagerTest {
    @TempDir
    Path run;
    private List<String> pool;

    /** The founder's bonus is drawn from Tensura's starting pool less One for All itself: Reader only, here. */
    @BeforeEach
    void narrowTheStartingPool() {
        Booted.start(run);
        ReincarnationConfig config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        pool = config.Skills.startingSkills;
        config.Skills.startingSkills = List.of("jeremis_tensura:one_for_all", "jeremis_tensura:reader");
    }

    @AfterEach
    void restoreThePool() {
        ConfigRegistry.getConfig(ReincarnationConfig.class).Skills.startingSkills = pool;
    }

    private static List<String> press(Console console, String name) {
        ServerPlayer player = console.player(name);
        SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.ONE_FOR_ALL.get().createDefaultInstance(), Component.literal(""));
        List<String> out = new ArrayList<>();
        Console.out = out::add;
        SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(Changeable.of(SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.ONE_FOR_ALL.get()).orElseThrow()), player, 0, 0);
        Console.out = Booted.STARTS::add;
        return out;
    }

    private static List<String> click(Console console, List<String> menu, String label) {
        String line = menu.stream().filter(l -> l.contains(". " + label)).findFirst().orElseThrow();
        int button = Integer.parseInt(line.substring(line.indexOf("] ") + 2, line.indexOf('.')));
        ServerPlayer player = console.player(line.substring(6, line.indexOf(']')));
        List<String> out = new ArrayList<>();
        Console.out = out::add;
        player.containerMenu.clickMenuButton(player, button);
        Console.out = Booted.STARTS::add;
        return out;
    }

    @Test
    void theFounderStoresASkillAndPassesTheTorchWithIt() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex");
        List<String> menu = press(console, "Steve");
        assertEquals(List.of("[to Steve] You founded a clean One for All lineage and received jeremis_tensura:reader.",
                "[menu Steve] ONE_FOR_ALL \"ONE FOR ALL\" - 0 stored skills",
                "[menu Steve] 0. Contribute jeremis_tensura:reader - Store it in the lineage",
                "[menu Steve] 1. Pass the torch to Alex"), menu);
        String bonus = "jeremis_tensura:reader";
        List<String> stored = click(console, menu, "Contribute " + bonus);
        assertEquals("[menu Steve] 0. Stored: " + bonus, stored.get(2));
        List<String> passed = click(console, stored, "Pass the torch to Alex");
        assertEquals(List.of("[to Steve] You passed One for All to Alex.", "[to Alex] Steve passed One for All to you, with 1 stored skills."), passed);
        ServerPlayer alex = console.player("Alex");
        assertTrue(SkillAPI.getSkillsFrom(alex).getSkill(ModSkills.ONE_FOR_ALL.get()).isPresent());
        assertTrue(SkillAPI.getSkillsFrom(alex).getLearnedSkills().stream().anyMatch(s -> s.getSkillId().toString().equals(bonus)));
        assertTrue(SkillAPI.getSkillsFrom(console.player("Steve")).getSkill(ModSkills.ONE_FOR_ALL.get()).isEmpty());
    }

    @Test
    void theCopyLimitBoundsHowManyLineagesTheWorldHolds() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex");
        press(console, "Steve");
        assertEquals(List.of("[to Alex] This world already holds 1 One for All lineage(s); no new lineage can be founded."), press(console, "Alex"));
        Booted.run(console, "/gamerule oneForAllCopyLimit 2");
        assertEquals("[menu Alex] ONE_FOR_ALL \"ONE FOR ALL\" - 0 stored skills", press(console, "Alex").get(1));
    }

    @Test
    void adminsResetStatusAndLegacyAndAreToldTheResult() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "join Op op");
        List<String> menu = press(console, "Steve");
        click(console, menu, "Contribute ");
        assertEquals(List.of("[to Op] Reset Steve's One for All affiliation and contributions."),
                Booted.run(console, "@Op /jeremistensura admin oneforall reset_status Steve"));
        assertEquals("[menu Steve] ONE_FOR_ALL \"ONE FOR ALL\" - 0 stored skills", press(console, "Steve").get(0));
        assertEquals(List.of("[to Op] Cleared the One for All lineage held by Steve."),
                Booted.run(console, "@Op /jeremistensura admin oneforall reset_legacy Steve"));
        assertEquals(List.of("[to Op] Steve holds no One for All lineage."),
                Booted.run(console, "@Op /jeremistensura admin oneforall reset_legacy Steve"));
        assertTrue(press(console, "Alex").get(0).startsWith("[to Alex] You founded a clean One for All lineage"));
    }
}
