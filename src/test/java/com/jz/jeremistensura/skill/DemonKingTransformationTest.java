/*
 * Drives a booted game console through text commands to check Demon King Transformation. A press
 * turns it on, which grants flight, sends the form to other players and drains magicules. The next
 * press turns it off and starts a cooldown. A toggle switches a passive that raises only magic
 * damage. Each Booted.run returns the lines printed while its commands ran, and the tests assert
 * on those lines or on entity state read back through the console.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DemonKingTransformationTest {
    private static final String DEMON_KING = "jeremis_tensura:demon_king_transformation";
    private static final String WINGS = "[to Steve] You unfold demonic wings and enter Demon King Transformation.";

    @TempDir
    Path run;

    /** A spell's hit: Tensura marks the damage source with the ability that dealt it. */
    private static final class SpellHit extends DamageSource implements TensuraDamageSource {
        /**
         * An anonymous Magic subclass makes the reported ability a spell, so the hit counts as
         * magic damage in the passive test below.
         */
        private final ManasSkillInstance spell = new ManasSkillInstance(new Magic() { });

        SpellHit(LivingEntity caster) {
            // Uses the caster's magic damage type, with the caster as both the direct and the
            // causing entity, so the hit is credited to Steve.
            super(caster.damageSources().magic().typeHolder(), caster, caster);
        }

        @Override
        public ManasSkillInstance tensura$getAbilityInstance() { return spell; }

        @Override
        public void tensura$setResistanceBypassLevel(float level) {
        }
    }

    @Test
    void theTransformationGrantsFlightTellsTheLevelAndEndsOnTheNextPress() {
        Console console = Booted.start(run);
        // Alex joins only to receive the form packet, and Steve starts with 50,000 magicules.
        Booted.run(console, "join Steve", "join Alex", "mp Steve 50000", "skill Steve learn " + DEMON_KING);
        List<String> on = Booted.run(console, "skill Steve press " + DEMON_KING);
        // containsAll ignores order and any extra lines, and the printed list becomes the failure
        // message.
        assertTrue(on.containsAll(List.of("[packet Steve] abilities mayfly=true flying=true", "[packet Alex] jeremis_tensura:demon_king_form_state", WINGS)),
                on.toString());
        Booted.run(console, "tick 20");
        // The press and the 20 ticks after it take Steve from 50,000 magicules down to 40,000.
        assertEquals(40_000.0D, TensuraStorages.getExistenceFrom(console.player("Steve")).getMagicule());
        List<String> off = Booted.run(console, "skill Steve press " + DEMON_KING);
        assertTrue(off.containsAll(List.of("[packet Steve] abilities mayfly=false flying=false", "[actionbar Steve] Demon King Transformation ended.")),
                off.toString());
        // 180 ticks after turning it off, the press is still refused and prints only the cooldown
        // line.
        assertEquals(List.of("[actionbar Steve] Transformation is on cooldown."), Booted.run(console, "tick 180", "skill Steve press " + DEMON_KING));
        // After 20 more ticks, 200 since it was turned off, the transformation starts again.
        assertTrue(Booted.run(console, "tick 20", "skill Steve press " + DEMON_KING).contains(WINGS));
    }

    @Test
    void demonicEnergyMultipliesOnlyMagicDamageWhileToggledOn() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn " + DEMON_KING);
        assertEquals(List.of("[actionbar Steve] Demonic Energy passive enabled."), Booted.run(console, "skill Steve toggle " + DEMON_KING));
        // Three fresh zombies start at 20 health each, one per case, so each loss can be read
        // straight from its health.
        LivingEntity spelled = zombie(console), struck = zombie(console), later = zombie(console);
        spelled.hurt(new SpellHit(console.player("Steve")), 10.0F);
        Booted.run(console, "hurt " + struck.getUUID() + " 4 Steve", "skill Steve toggle " + DEMON_KING);
        later.hurt(new SpellHit(console.player("Steve")), 10.0F);
        // 10 spell damage while the passive is on leaves 5, a loss of 15, which is ×1.5. The 4
        // plain damage leaves 16, unscaled. 10 spell damage after toggling off leaves 10.
        assertEquals(List.of(5.0F, 16.0F, 10.0F), List.of(spelled.getHealth(), struck.getHealth(), later.getHealth()));
    }

    private static LivingEntity zombie(Console console) {
        // The spawn command's first printed line carries the new entity's id as its third
        // space-separated word, and console.target turns that id into the entity.
        return (LivingEntity) console.target(Booted.run(console, "spawn minecraft:zombie 0 0 3").get(0).split(" ")[2]);
    }
}
