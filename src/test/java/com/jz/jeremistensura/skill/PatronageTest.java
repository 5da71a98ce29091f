/*
 * Tests Patronage. Learning it raises two ability gain attributes. Mode 0, aimed at a full-health
 * player, opens a negotiation in which each side offers a skill; once all four confirm clicks are
 * made, the offered skills are lent for magicules and each is locked to its owner. Mode 1 casts
 * Eldritch Blast at the entity Steve faces.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatronageTest {
    private static final String PATRONAGE = "jeremis_tensura:patronage";

    @TempDir
    Path run;

    private static Console patron(Path run) {
        Console console = Booted.start(run);
        // Alex stands 3 blocks away, within reach of the negotiation. Both players hold 300,000
        // magicules, and only Steve learns Patronage.
        Booted.run(console, "join Steve", "join Alex", "tp Alex 0 0 3", "mp Steve 300000", "mp Alex 300000", "skill Steve learn " + PATRONAGE);
        return console;
    }

    @Test
    void learningRaisesMasteryAndLearningGainAndANegotiationSealsAMutualLoan() {
        Console console = patron(run);
        List<String> steve = Booted.run(console, "show Steve");
        // Learning alone sets both gain attributes to 1.1.
        assertTrue(steve.containsAll(List.of("[show Steve] attribute tensura:ability_mastery_gain 1.1", "[show Steve] attribute tensura:ability_learning_gain 1.1")),
                steve.toString());
        Booted.run(console, "skill Steve learn jeremis_tensura:the_world", "skill Alex learn jeremis_tensura:prideful_mirrage");
        List<String> menus = Booted.run(console, "skill Steve press " + PATRONAGE + " 0");
        // Alex's menu lists his offer with the magicules needed to acquire it.
        assertTrue(menus.contains("[menu Alex] 4. jeremis_tensura:prideful_mirrage - Tier: UNIQUE | Acquiring MP: 250000"), menus.toString());
        // Each side picks item 4 and then item 2 to seal; the deal is done only after all four
        // clicks.
        List<String> sealed = Booted.run(console, "click Steve 4", "click Alex 4", "click Steve 2", "click Alex 2");
        assertTrue(sealed.contains("[actionbar Alex] Patronage sealed: your offered Skill is locked until either player dies."), sealed.toString());
        assertTrue(SkillAPI.getSkillsFrom(console.player("Steve")).getSkill(ResourceLocation.parse("jeremis_tensura:prideful_mirrage")).isPresent());
        // 300,000 magicules minus the 250,000 acquiring cost leaves Steve with 50,000.
        assertEquals(50_000.0D, TensuraStorages.getExistenceFrom(console.player("Steve")).getMagicule());
        assertEquals(List.of("[actionbar Steve] You or this player already have an active loan."),
                Booted.run(console, "tp Alex 0 0 30", "join Bob", "tp Bob 0 0 3", "tick", "skill Steve press " + PATRONAGE + " 0").subList(1, 2));
    }

    @Test
    void aHurtPlayerIsRefusedAndEldritchBlastStrikesWhatIsAimedAt() {
        Console console = patron(run);
        // A 2-damage hit leaves Alex below full health, so the negotiation is refused.
        assertEquals(List.of("[actionbar Steve] Look at a full-health player to negotiate Patronage."),
                Booted.run(console, "hurt Alex 2", "skill Steve press " + PATRONAGE + " 0"));
        Booted.run(console, "tp Alex 0 0 30");
        LivingEntity zombie = (LivingEntity) console.target(Booted.run(console, "spawn minecraft:zombie 0 0 5").get(0).split(" ")[2]);
        // 1,000 health lets the blast damage be measured without killing the zombie.
        zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        zombie.setHealth(1000.0F);
        Booted.run(console, "skill Steve press " + PATRONAGE + " 1", "skill Steve press " + PATRONAGE + " 1");
        // Together, the two presses take 100 health from the zombie and 1,000 magicules from
        // Steve.
        assertEquals(900.0F, zombie.getHealth());
        assertEquals(299_000.0D, TensuraStorages.getExistenceFrom(console.player("Steve")).getMagicule());
    }
}
