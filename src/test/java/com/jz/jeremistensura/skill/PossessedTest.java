/*
 * Tests Possessed. Mode 0 puts Steve under the shadow's control: damage taken is held back, then
 * repaid afterwards as health loss over one minute. Mode 1 spends 50,000 magicules to seize the
 * nearest mob. Forgetting the skill ends a possession at once, taking away flight and the vision
 * effect.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PossessedTest {
    private static final String POSSESSED = "jeremis_tensura:possessed";

    @TempDir
    Path run;

    private static Console possessed(Path run) {
        Console console = Booted.start(run);
        // Alex joins only as the attacker and stands 30 blocks away. Steve holds 200,000
        // magicules.
        Booted.run(console, "join Steve", "join Alex", "tick", "tp Alex 0 0 30", "mp Steve 200000", "skill Steve learn " + POSSESSED);
        return console;
    }

    @Test
    void possessionDefersTheDamageTakenAndRepaysItAsADebtAfterwards() {
        Console console = possessed(run);
        ServerPlayer steve = console.player("Steve");
        assertTrue(Booted.run(console, "skill Steve press " + POSSESSED + " 0")
                .contains("[actionbar Steve] Possessed mode: your body is now controlled by the shadow."));
        Booted.run(console, "hurt Steve 5 Alex");
        // Alex's 5 damage is held back, so Steve stays at 20 health.
        assertEquals(20.0F, steve.getHealth());
        assertTrue(Booted.run(console, "tick 1200", "skill Steve press " + POSSESSED + " 0")
                .contains("[actionbar Steve] The possession ends. Deferred damage will now be repaid over one minute."));
        // 1,200 ticks of possession bring 200,000 magicules down to 140,000.
        assertEquals(140_000.0D, TensuraStorages.getExistenceFrom(steve).getMagicule());
        // The 5 damage taken shows up as a debt of 10, kept in the player's persistent data.
        assertEquals(10.0D, steve.getPersistentData().getDouble("JeremisPossessionDeferredDebt"));
        Booted.run(console, "tick 1220");
        // After 1,220 ticks the debt of 10 has been taken from Steve's health, leaving 10, and the
        // key is gone.
        assertTrue(Math.abs(steve.getHealth() - 10.0F) < 0.01F && !steve.getPersistentData().contains("JeremisPossessionDeferredDebt"));
    }

    /** The seized soul stays with its owner's id for the whole process, so this test's owner has its own name. */
    @Test
    void takeOverCostsFiftyThousandMagiculesAndSeizesTheNearestTarget() {
        Console console = Booted.start(run);
        Booted.run(console, "join Kai", "tick", "mp Kai 49999", "skill Kai learn " + POSSESSED);
        // 49,999 is one short, so the press only prints the requirement.
        assertEquals(List.of("[actionbar Kai] 50,000 Magicules required."), Booted.run(console, "skill Kai press " + POSSESSED + " 1"));
        String zombie = Booted.run(console, "mp Kai 60000", "spawn minecraft:zombie 0 0 5").get(0).split(" ")[2];
        // The zombie 5 blocks away is the nearest target; the seizure is reported within the 20
        // ticks that follow.
        assertTrue(Booted.run(console, "skill Kai press " + POSSESSED + " 1", "tick 20").contains("[actionbar Kai] The shadow seized zombie."));
        // 60,000 magicules less the 50,000 cost leaves 10,000.
        assertEquals(10_000.0D, TensuraStorages.getExistenceFrom(console.player("Kai")).getMagicule());
        assertTrue(Booted.run(console, "show " + zombie).stream().anyMatch(line -> line.contains("effect jeremis_tensura:soul_possession")));
    }

    @Test
    void forgettingPossessedEndsThePossessionAtOnce() {
        Console console = possessed(run);
        Booted.run(console, "skill Steve press " + POSSESSED + " 0");
        assertTrue(Booted.run(console, "skill Steve forget " + POSSESSED).contains("[packet Steve] abilities mayfly=false flying=false"));
        // After 40 ticks, no possessed_vision effect remains on Steve.
        assertTrue(Booted.run(console, "tick 40", "show Steve").stream().noneMatch(line -> line.contains("possessed_vision")));
    }
}
