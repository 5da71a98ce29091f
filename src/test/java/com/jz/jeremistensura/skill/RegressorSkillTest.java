package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegressorSkillTest {
    @TempDir
    Path run;

    private static List<String> click(Console console, int... buttons) {
        ServerPlayer steve = console.player("Steve");
        List<String> out = new ArrayList<>();
        Console.out = out::add;
        for (int button : buttons) steve.containerMenu.clickMenuButton(steve, button);
        Console.out = Booted.STARTS::add;
        return out;
    }

    @SafeVarargs
    private static Console regressor(Path run, Supplier<? extends ManasSkill>... skills) {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService", "/jeremistensura admin offer oldest_dream_regressor Steve");
        for (Supplier<? extends ManasSkill> skill : skills) {
            SkillAPI.getSkillsFrom(console.player("Steve")).learnSkill(skill.get().createDefaultInstance(), Component.literal(""));
        }
        click(console, 0);
        return console;
    }

    @Test
    void theOfferMakesARegressorWhoseConfirmedArchiveCarriesIntoTheNextWorldline() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService");
        assertEquals(List.of("[menu Steve] REGRESSOR \"THE OLDEST DREAM\" - The Oldest Dream offers you Regressor, a permanent worldline skill.",
                "[menu Steve] 0. Accept - Become a Regressor and open the initial archive"),
                Booted.run(console, "/jeremistensura admin offer oldest_dream_regressor Steve"));
        ServerPlayer steve = console.player("Steve");
        SkillAPI.getSkillsFrom(steve).learnSkill(ModSkills.READER.get().createDefaultInstance(), Component.literal(""));
        SkillAPI.getSkillsFrom(steve).learnSkill(ModSkills.THE_WORLD.get().createDefaultInstance(), Component.literal(""));
        List<String> accepted = click(console, 0);
        assertEquals("[to Steve] You accepted The Oldest Dream's offer and became a Regressor.", accepted.get(0));
        assertTrue(accepted.contains("[menu Steve] 6. Unique - 0/1 selected"), accepted.toString());

        List<String> unique = click(console, 6, 0);
        assertTrue(unique.contains("[menu Steve] 0. [x] jeremis_tensura:reader"), unique.toString());
        List<String> race = click(console, 2, 8);
        assertTrue(race.contains("[menu Steve] 8. Race: jeremis_tensura:dokkaebi_egg - Cycle the next worldline's race"), race.toString());
        assertEquals(List.of("[to Steve] Regression Archive confirmed: 1 entries, race jeremis_tensura:dokkaebi_egg."), click(console, 11));
        assertEquals("[menu Steve] 0. 1. jeremis_tensura:reader - Move to first",
                Booted.run(console, "@Steve /jeremistensura regression transmission").get(1));

        steve.kill();
        assertTrue(steve.isAlive());
        assertEquals(1, RegressorSkill.getRegressionCount(steve));
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(ModSkills.READER.get()).isPresent());
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(ModSkills.THE_WORLD.get()).isEmpty());
        assertEquals("jeremis_tensura:dokkaebi_egg", RaceAPI.getRaceFrom(steve).getRace().orElseThrow().getRaceId().toString());
        assertEquals("[menu Steve] 0. Worldline 1 - Ended at 0 EP as none",
                Booted.run(console, "@Steve /jeremistensura regression worldlines").get(1));
    }

    @Test
    void eachCategoryHoldsOnlyItsLimitOfOwnedSkills() {
        Console console = regressor(run, ModSkills.READER, ModSkills.THE_WORLD);
        click(console, 6, 0);
        assertEquals("[to Steve] The unique archive is full (1).", click(console, 1).get(0));
        ServerPlayer steve = console.player("Steve");
        RegressorSkill.toggleArchiveSelection(steve, "unique", "jeremis_tensura:avatar");
        RegressorSkill.toggleArchiveSelection(steve, "unique", "jeremis_tensura:reader");
        RegressorSkill.toggleArchiveSelection(steve, "unique", "jeremis_tensura:avatar");
        assertEquals(0, RegressorSkill.selection(steve, "unique").size());
    }

    @Test
    void transmissionPriorityMovesAnEntryFirst() {
        Console console = regressor(run, ModSkills.READER, ModSkills.THE_OLDEST_DREAM);
        click(console, 6, 0, 1, 7, 0, 1, 11);
        List<String> order = Booted.run(console, "@Steve /jeremistensura regression transmission");
        assertEquals("[menu Steve] 1. 2. jeremis_tensura:the_oldest_dream - Move to first", order.get(2));
        assertEquals("[menu Steve] 0. 1. jeremis_tensura:the_oldest_dream - Move to first", click(console, 1).get(1));
    }

    @Test
    void onlyARegressorOrAnOfferedPlayerOpensTheArchive() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/jeremistensura admin StartPaidService");
        assertEquals(List.of("[to Steve] You are not a Regressor."), Booted.run(console, "@Steve /jeremistensura regression archive"));
        Booted.run(console, "/jeremistensura admin offer oldest_dream_regressor Steve", "@Steve /jeremistensura regression archive");
        assertEquals(List.of("[to Steve] You are already a Regressor."),
                Booted.run(console, "/jeremistensura admin offer oldest_dream_regressor Steve"));
    }
}
