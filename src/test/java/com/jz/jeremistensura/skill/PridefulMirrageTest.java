/*
 * Tests Prideful Mirrage's three modes. Mode 0 rolls for Pride, which on a 20 refuses damage. Mode
 * 1 flips for Stubborn Refusal, which refuses death for 10 seconds. Mode 2 is refused until it has
 * been reached. Rolls are random, so guaranteeNextRoll sets the forcing tag before each roll the
 * test depends on.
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
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PridefulMirrageTest {
    private static final String MIRRAGE = "jeremis_tensura:prideful_mirrage";

    @TempDir
    Path run;

    /** The next roll is a guaranteed 20, as mastered Unreachable Mirrage leaves it. */
    private static void guaranteeNextRoll(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.parse(MIRRAGE)).orElseThrow().getOrCreateTag().putBoolean("PridefulMirrageGuaranteedNext", true);
    }

    @Test
    void prideRefusesDamageAndRefusalRefusesDeath() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "mp Steve 50000", "skill Steve learn " + MIRRAGE);
        ServerPlayer steve = console.player("Steve");
        guaranteeNextRoll(steve);
        assertTrue(Booted.run(console, "skill Steve press " + MIRRAGE + " 0").contains("[actionbar Steve] Perfect Pride. Roll: 20"));
        // Read after the first roll, so the second press, made during the cooldown, can be
        // compared against it.
        double magicules = TensuraStorages.getExistenceFrom(steve).getMagicule();
        Booted.run(console, "skill Steve press " + MIRRAGE + " 0");
        assertEquals(magicules, TensuraStorages.getExistenceFrom(steve).getMagicule(), "a press on cooldown costs nothing");
        Booted.run(console, "hurt Steve 5");
        // Under Perfect Pride the 5 damage is refused and health stays at 20.
        assertEquals(20.0F, steve.getHealth());
        guaranteeNextRoll(steve);
        // The guarantee is set again before this roll, and mode 1 is pressed after 401 ticks.
        assertTrue(Booted.run(console, "tick 401", "skill Steve press " + MIRRAGE + " 1")
                .contains("[actionbar Steve] Stubborn Refusal: Heads. Fatal damage will be refused for 10s."));
        // The kill is refused while the 10-second window lasts, and Steve stays alive.
        assertTrue(Booted.run(console, "kill Steve").contains("[actionbar Steve] Stubborn Refusal refused death.") && steve.isAlive());
    }

    @Test
    void theUnreachableModeWaitsAndOwningTheSkillBlocksNoOtherEffect() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "mp Steve 50000", "skill Steve learn " + MIRRAGE);
        assertEquals(List.of("[actionbar Steve] Unreachable Mirrage has not been reached yet."), Booted.run(console, "skill Steve press " + MIRRAGE + " 2"));
        // Regeneration from an effect command applies at full length, 10 seconds as 200 ticks,
        // even though Steve owns the skill.
        assertTrue(Booted.run(console, "effect Steve minecraft:regeneration 10", "show Steve").contains("[show Steve] effect minecraft:regeneration level 1, 200 ticks left"));
    }
}
