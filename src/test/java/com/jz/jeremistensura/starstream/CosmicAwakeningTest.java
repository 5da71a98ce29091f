/*
 * Exercises the cosmic awakening commands. These edit Constellation progress and flags, and force
 * a Demon King or Constellation awakening either directly or through a timed ritual. They refuse
 * when awakenings are disabled, when the target is not a player, or when another awakening came
 * first. State is read through CosmicAwakeningManager and through the player's persistent NBT
 * under PlayerPersisted and JeremisCosmicAwakening.
 */
package com.jz.jeremistensura.starstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CosmicAwakeningTest {
    @TempDir
    Path run;

    @Test
    void progressAndTheAwakenedFlagAreEditedByCommand() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        String edit = "/tensura edit awakening Steve constellation ";
        // Four commands yield three lines, because repeating "awakened true" adds no output.
        assertEquals(List.of("[console] Set completedStories for 1 player(s).", "[console] Adjusted completedStories for 1 player(s).",
                        "[console] Set Constellation awakened=true for 1 player(s)."),
                Booted.run(console, edit + "completedStories set 3", edit + "completedStories add 2", edit + "awakened true", edit + "awakened true"));
        ServerPlayer steve = console.player("Steve");
        // Setting 3 and then adding 2 leaves completedStories at 5 in the constellation compound.
        assertEquals(5, steve.getPersistentData().getCompound("PlayerPersisted").getCompound("JeremisCosmicAwakening")
                .getCompound("constellation").getInt("completedStories"));
        assertTrue(CosmicAwakeningManager.isAwakened(steve));
        // An awakened Constellation gets a scenario EP multiplier of 1.5.
        assertEquals(1.5D, CosmicAwakeningManager.scenarioEpMultiplier(steve));
        // Making Steve a Demon King clears his Constellation awakened flag.
        Booted.run(console, "/tensura edit awakening Steve demonKing awakened true");
        assertTrue(CosmicAwakeningManager.isDemonKing(steve));
        assertFalse(steve.getPersistentData().getCompound("PlayerPersisted").getCompound("JeremisCosmicAwakening")
                .getCompound("constellation").getBoolean("awakened"), "the awakenings exclude each other");
    }

    @Test
    void forceevoMakesADemonKingAndTheRitualAwakensWhenItEnds() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "ep Steve 1000", "/gamerule cosmicAwakeningEpMultiplier 3");
        // Steve becomes a Demon King, so the Constellation forceevo that follows adds no line.
        assertEquals(List.of("[to Steve] You awakened as a Demon King.", "[console] Forced 1 player(s) into Demon King awakening."),
                Booted.run(console, "/tensura edit forceevo Steve demonKing", "/tensura edit forceevo Steve constellation"));
        ServerPlayer steve = console.player("Steve");
        assertTrue(CosmicAwakeningManager.isDemonKing(steve));
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(ModSkills.DEMON_KING_TRANSFORMATION.get()).isPresent());
        // With the gamerule multiplier at 3, Steve's 1000 EP becomes a base max EP of 3000.
        assertEquals(3000.0D, EnergyHelper.getBaseMaxEP(steve));

        // While a Constellation ritual runs for Alex, a Demon King ritual for him is refused.
        assertEquals(List.of("[to Alex] The Star Stream begins your Constellation awakening ritual.",
                        "[console] Started a forced Constellation awakening ritual for Alex.",
                        "[console] Could not start the forced awakening ritual for Alex."),
                Booted.run(console, "/tensura edit player forceevo Alex constellation ritual", "/tensura edit player forceevo Alex demonking ritual"));
        // After 199 ticks the ritual has not finished, and the 200th tick awakens Alex.
        Booted.run(console, "tick 199");
        assertFalse(CosmicAwakeningManager.isAwakened(console.player("Alex")));
        assertEquals(List.of("[to Alex] You awakened as a Constellation."), Booted.run(console, "tick"));

        String spawned = Booted.run(console, "spawn minecraft:zombie 1 0 1").get(0);
        // The zombie's id is the last word of the spawn reply, and forcing an awakening on it is
        // refused.
        assertEquals(List.of("[console] Cosmic awakenings can only be forced for players."),
                Booted.run(console, "/tensura edit forceevo " + spawned.substring(spawned.lastIndexOf(' ') + 1) + " demonKing"));
    }

    @Test
    void awakeningsOffOrAnEarlierAwakeningRefuseTheEvolution() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "/gamerule awakeningsEnabled false");
        // With awakeningsEnabled false, the evolution is refused.
        assertEquals(List.of("[console] Could not evolve Steve into Constellation."),
                Booted.run(console, "/tensura edit player forceevo Steve constellation evolve"));
        // Steve evolves into a Constellation first, so the Demon King evolution after it is
        // refused.
        Booted.run(console, "/gamerule awakeningsEnabled true", "/tensura edit player forceevo Steve constellation evolve");
        assertEquals(List.of("[console] Could not evolve Steve into Demon King."),
                Booted.run(console, "/tensura edit player forceevo Steve demonKing evolve"));
    }
}
