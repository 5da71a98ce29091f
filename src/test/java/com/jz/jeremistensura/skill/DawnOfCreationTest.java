/*
 * Tests Dawn of Creation. A toggle returns blows to the attacker. Numbered modes smite, discard,
 * heal, create a skill, stop time, hold-and-release Judgement Day, and descend. Steve starts with
 * 1,000,000 Magicules and the assertions track what each mode spends. Zombies are placed along the
 * z axis at chosen distances, so targeting and reach can be checked.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DawnOfCreationTest {
    private static final String DAWN = "jeremis_tensura:dawn_of_creation";

    @TempDir
    Path run;

    private static Console holder(Path run) {
        Console console = Booted.start(run);
        // Alex stands 6 blocks away, and a million Magicules cover every mode used below.
        Booted.run(console, "join Steve", "join Alex", "tp Alex 0 0 6", "skill Steve learn " + DAWN, "mp Steve 1000000");
        return console;
    }

    /** A zombie that takes a thousand health points to kill. */
    private static Zombie zombie(Console console, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(console.server().overworld());
        // Max health is raised before setHealth, because setHealth clamps to the current maximum.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        zombie.setHealth(1000.0F);
        zombie.moveTo(0.0D, 0.0D, z, 0.0F, 0.0F);
        console.server().overworld().addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Reads Steve's current Magicule total, so each test can check the cost of each mode.
     */
    private static double mp(Console console) {
        return TensuraStorages.getExistenceFrom(console.player("Steve")).getMagicule();
    }

    @Test
    void theRetaliatoryAuthorityReturnsHitsOnlyWhileToggledOn() {
        Console console = holder(run);
        // While the toggle is on, Alex's 5-damage hit leaves Steve at 20 and brings Alex to 15.
        // Toggling it off lets the same hit land on Steve.
        assertEquals(List.of("[actionbar Steve] Retaliatory authority enabled.", "[actionbar Steve] Retaliatory authority returned the blow to Alex."),
                Booted.run(console, "skill Steve toggle " + DAWN, "hurt Steve 5 Alex"));
        assertEquals(20.0F, console.player("Steve").getHealth());
        assertEquals(15.0F, console.player("Alex").getHealth());
        Booted.run(console, "skill Steve toggle " + DAWN, "hurt Steve 5 Alex");
        assertEquals(15.0F, console.player("Steve").getHealth());
    }

    @Test
    void eachModeActsOnItsTargetAndTakesItsCost() {
        Console console = holder(run);
        // Alex is moved away so that only the zombies are candidate targets.
        Booted.run(console, "tp Alex 30 0 30");
        Zombie smitten = zombie(console, 4.0D);
        assertEquals(List.of("[actionbar Steve] Divine Smite strikes zombie."), Booted.run(console, "skill Steve press " + DAWN + " 1", "tick 20"));
        // Smite removes the zombie after twenty ticks and costs 100,000, taking Steve from
        // 1,000,000 to 900,000.
        assertTrue(smitten.isRemoved() && mp(console) == 900_000.0D);
        Zombie discarded = zombie(console, 5.0D);
        Booted.run(console, "skill Steve press " + DAWN + " 3");
        // Discard removes its target without changing the Magicule total.
        assertTrue(discarded.isRemoved() && mp(console) == 900_000.0D);
        LivingEntity wounded = zombie(console, 6.0D);
        wounded.setHealth(1.0F);
        Booted.run(console, "skill Steve press " + DAWN + " 5");
        // The heal restores the zombie at 1 health to its full 1000 and costs another 100,000.
        assertEquals(1000.0F, wounded.getHealth());
        assertEquals(800_000.0D, mp(console));
        assertEquals("[menu Steve] ADMIN \"World Creator\" - Create a Skill for zombie", Booted.run(console, "skill Steve press " + DAWN + " 2").get(0));
        assertEquals(List.of("[actionbar Steve] jeremis_tensura:adaptor is created for zombie."), Booted.run(console, "click Steve 0"));
        assertTrue(DawnOfCreationManager.isAdminCreated(SkillAPI.getSkillsFrom(wounded).getSkill(ModSkills.ADAPTOR.get()).orElseThrow()));
        // Creating Adaptor for the zombie marks the skill as admin-created and costs 250,000,
        // taking Steve from 800,000 to 550,000.
        assertEquals(550_000.0D, mp(console));
        Booted.run(console, "tp Alex 10 0 0", "skill Alex learn jeremis_tensura:heavenly_acceleration");
        SkillAPI.getSkillsFrom(console.player("Alex")).getSkill(ModSkills.HEAVENLY_ACCELERATION.get()).orElseThrow().setToggled(true);
        // Time Stop freezes the zombie and Alex, who is 10 blocks away, and cancels Alex's toggled
        // Heavenly Acceleration. The caster stays unfrozen.
        assertTrue(Booted.run(console, "skill Steve press " + DAWN + " 0").contains("[to Alex] A superior Time Stop cancelled your acceleration."));
        assertTrue(TemporalStasisManager.isFrozen(wounded) && TemporalStasisManager.isFrozen(console.player("Alex")));
        assertFalse(TemporalStasisManager.isFrozen(console.player("Steve")));
    }

    @Test
    void aModeIsRefusedWithoutItsMagiculesOrATarget() {
        Console console = holder(run);
        Booted.run(console, "tp Alex 30 0 30", "mp Steve 50000");
        Zombie zombie = zombie(console, 4.0D);
        // 50,000 Magicules is below Smite's 100,000 cost, so the zombie is left untouched.
        assertEquals(List.of("[actionbar Steve] Not enough Magicules."), Booted.run(console, "skill Steve press " + DAWN + " 1"));
        assertEquals(1000.0F, zombie.getHealth());
        // After Steve moves to x=9, no target is in sight for Discard.
        assertEquals(List.of("[actionbar Steve] Discard needs a target in sight."), Booted.run(console, "tp Steve 9 0 0", "skill Steve press " + DAWN + " 3"));
    }

    @Test
    void judgementDayReachesFartherTheLongerItIsHeld() {
        Console console = holder(run);
        Booted.run(console, "tp Alex 30 0 30");
        Zombie near = zombie(console, 7.0D), far = zombie(console, 9.5D);
        Booted.run(console, "skill Steve press " + DAWN + " 4", "skill Steve hold " + DAWN + " 20");
        // Held 20 ticks, the reach grows from 8 to 9 blocks. The zombie at 7 is hit for 70, while
        // the one at 9.5 is out of reach.
        assertEquals(List.of("[actionbar Steve] Judgement Day falls after 20 ticks: 1 judged within 9 blocks."),
                Booted.run(console, "skill Steve release " + DAWN + " 4"));
        assertTrue(near.getHealth() == 930.0F && far.getHealth() == 1000.0F);
        Booted.run(console, "tick 20", "skill Steve press " + DAWN + " 4", "skill Steve hold " + DAWN + " 40", "skill Steve release " + DAWN + " 4");
        // After twenty ticks pass, a 40-tick hold reaches the zombie at 9.5 and deals 90.
        assertEquals(910.0F, far.getHealth());
        // The two casts together took 400,000 Magicules, leaving 600,000.
        assertEquals(600_000.0D, mp(console));
    }

    @Test
    void descendNeedsItsConfirmationAndEndsTheAuthority() {
        Console console = holder(run);
        // Alex does not hold the authority, so the dawn command is denied to him.
        assertEquals(List.of("[to Alex] You do not have permission to use 'dawn'"), Booted.run(console, "@Alex /jeremistensura dawn descend 1"));
        String prompt = Booted.run(console, "skill Steve press " + DAWN + " 6").get(0);
        // The confirmation code is the last word of the prompt that mode 6 prints.
        String code = prompt.substring(prompt.lastIndexOf(' ') + 1);
        assertEquals(List.of("[to Steve] That is not your Descend confirmation. Use Descend for a new one."),
                Booted.run(console, "@Steve /jeremistensura dawn descend wrong"));
        assertEquals(List.of("[to Steve] You descend. The authority of Dawn of Creation is relinquished."),
                Booted.run(console, "@Steve /jeremistensura dawn descend " + code));
        assertFalse(DawnOfCreationManager.hasAuthority(console.player("Steve")));
        // After descending, Steve has lost the authority, so the dawn command is denied to him as
        // well.
        assertEquals(List.of("[to Steve] You do not have permission to use 'dawn'"), Booted.run(console, "@Steve /jeremistensura dawn descend " + code));
    }
}
