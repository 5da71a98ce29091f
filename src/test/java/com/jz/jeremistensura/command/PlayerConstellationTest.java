/*
 * Exercises a player who has awakened as a Constellation: contracts that offer a skill to another
 * player, Unique Skill bestowal on a contracted Incarnation, and bestowal onto spawned NPC
 * Incarnations. Every test builds on awakened, which starts the Paid Service and sets Alex's EP.
 * The EP chooses the grade, and the grade decides what Alex may bestow. The tests check the
 * refusal messages in the order the command tests its rules, and they check the EP, Max MP and
 * Probability deducted by each bestowal.
 */
package com.jz.jeremistensura.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.constellation.ConstellationData;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerConstellationTest {
    private static final String LIMITER = "jeremis_tensura:limiter";
    private static final String SENTENCING = "jeremis_tensura:deadly_sentencing";

    @TempDir
    Path run;

    /** Alex, a Constellation awakened with the EP given, and Steve. */
    private static Console awakened(Path run, long ep) {
        Console console = Booted.start(run);
        // The EP passed in decides Alex's grade in these tests: 1,000,000 is Historical and may
        // not offer the limiter, 60,000,000 may offer it, and 130,000,000 is reported as Mythical.
        Booted.run(console, "join Steve", "join Alex", "/jeremistensura admin StartPaidService",
                "/tensura edit awakening Alex constellation awakened true", "ep Alex " + ep);
        return console;
    }

    private static boolean has(LivingEntity entity, String skill) {
        // True when the entity's skill storage holds the skill whose id parses from the given
        // string.
        return SkillAPI.getSkillsFrom(entity).getSkill(ResourceLocation.parse(skill)).isPresent();
    }

    @Test
    void anAcceptedContractMakesAPermanentSponsorAndEndsTheNpcSponsorHands() {
        Console console = awakened(run, 60_000_000L);
        Booted.run(console, "skill Alex learn " + LIMITER);
        List<String> offered = Booted.run(console, "@Alex /jeremistensura contract Steve " + LIMITER);
        assertTrue(offered.contains("[to Steve] The Constellation Alex offers you a permanent contract with a hidden ability. "
                + "Accept with /jeremistensura contract accept within 60 seconds."), offered.toString());
        // The offer hides the ability, so no line sent to Steve may name the skill id.
        assertTrue(offered.stream().filter(l -> l.startsWith("[to Steve]")).noneMatch(l -> l.contains(LIMITER)));
        assertEquals("[to Steve] Your permanent contract with the Constellation Alex has been established. It bestowed " + LIMITER + ".",
                Booted.run(console, "@Steve /jeremistensura contract accept").get(0));
        assertTrue(has(console.player("Steve"), LIMITER));
        // Accepting records Alex's UUID as Steve's permanent sponsor.
        assertEquals(console.player("Alex").getUUID(), RegressorCommand.permanentSponsorOf(console.player("Steve")).orElseThrow());
        // After 40 ticks with 200000 EP, Bob is dealt an NPC Sponsor hand. Steve, who has the same
        // EP and a permanent sponsor, is never dealt one.
        List<String> hands = Booted.run(console, "join Bob", "ep Bob 200000", "ep Steve 200000", "tick 40");
        assertTrue(hands.contains("[to Bob] A new Sponsor hand has appeared. Open Sponsors & Constellations to view it."), hands.toString());
        assertTrue(hands.stream().noneMatch(l -> l.startsWith("[to Steve] A new Sponsor hand")), hands.toString());
    }

    @Test
    void contractsAreRefusedByGradeOwnershipDuplicatesAndExpiry() {
        Console console = awakened(run, 1_000_000L);
        Booted.run(console, "skill Alex learn " + LIMITER);
        // At 1,000,000 EP, Alex is Historical and is refused before ownership is checked.
        assertEquals(List.of("[to Alex] A Historical Constellation cannot bestow " + LIMITER + "."),
                Booted.run(console, "@Alex /jeremistensura contract Steve " + LIMITER));
        Booted.run(console, "ep Alex 60000000");
        assertEquals(List.of("[to Alex] You do not own jeremis_tensura:sword_perfection."),
                Booted.run(console, "@Alex /jeremistensura contract Steve jeremis_tensura:sword_perfection"));
        // "self" targets Alex, who already holds the limiter, so the duplicate check applies to
        // the target.
        assertEquals(List.of("[to Alex] Alex already has " + LIMITER + "."),
                Booted.run(console, "@Alex /jeremistensura contract self " + LIMITER));
        // The offer lasts 60 seconds, which is 1200 ticks at 20 ticks per second; 1201 ticks
        // pushes it just past expiry.
        Booted.run(console, "@Alex /jeremistensura contract Steve " + LIMITER, "tick 1201");
        assertEquals(List.of("[to Steve] You have no contract offer, or it expired."), Booted.run(console, "@Steve /jeremistensura contract accept"));
        // An expired offer leaves no sponsor record behind.
        assertFalse(RegressorCommand.hasPermanentSponsorRecord(console.player("Steve")));
        Booted.run(console, "skill Steve learn " + LIMITER);
        assertEquals(List.of("[to Alex] Steve already has " + LIMITER + "."), Booted.run(console, "@Alex /jeremistensura contract Steve " + LIMITER));
    }

    @Test
    void aMythicalSponsorBestowsAUniqueSkillAtItsCostAndTheContractsEndRevokesIt() {
        Console console = awakened(run, 130_000_000L);
        // Max MP and Probability both start at 0, and "Incarnations: none" is the third line,
        // which the next check reads at index 2.
        assertEquals(List.of("[to Alex] Constellation Alex • Mythical grade", "[to Alex] Max EP: 130000000 • Max MP: 0 • Probability: 0",
                "[to Alex] Incarnations: none"), Booted.run(console, "@Alex /jeremistensura constellation"));
        // 3,000,000 Max MP covers the 2,000,000 that a Unique bestowal needs, as the next test
        // shows.
        Booted.run(console, "skill Alex learn " + LIMITER, "skill Alex learn " + SENTENCING, "mp Alex 3000000",
                "@Alex /jeremistensura contract Steve " + LIMITER, "@Steve /jeremistensura contract accept");
        assertEquals("[to Alex] Incarnations: Steve", Booted.run(console, "@Alex /jeremistensura constellation").get(2));
        assertEquals("[to Steve] Your Sponsor Alex bestowed " + SENTENCING + " upon you.",
                Booted.run(console, "@Alex /jeremistensura incarnation Steve sponsor " + SENTENCING).get(1));
        assertTrue(has(console.player("Steve"), SENTENCING));
        // The bestowal takes 2,000,000 Max MP (3,000,000 - 2,000,000 = 1,000,000) and a tenth of
        // base Max EP (130,000,000 - 13,000,000 = 117,000,000, with a tolerance of 1).
        assertEquals(1_000_000.0D, EnergyHelper.getMaxMagicule(console.player("Alex")));
        assertEquals(117_000_000.0D, EnergyHelper.getBaseMaxEP(console.player("Alex")), 1.0D);
        // Ending the contract revokes both the limiter given by the contract and the bestowed
        // Unique, which is why the count is 2.
        assertEquals("[to Alex] Your contract with Steve ended; 2 bestowed abilities were revoked.",
                Booted.run(console, "@Alex /jeremistensura incarnation Steve contract end").get(0));
        assertFalse(has(console.player("Steve"), SENTENCING) || has(console.player("Steve"), LIMITER));
        assertFalse(RegressorCommand.hasPermanentSponsorRecord(console.player("Steve")));
        // Once the contract has ended, a second end is refused.
        assertEquals(List.of("[to Alex] Steve is not your contracted Incarnation."),
                Booted.run(console, "@Alex /jeremistensura incarnation Steve contract end"));
    }

    @Test
    void uniqueBestowalNeedsTheRuleTheGradeAContractAUniqueSkillAndTheMaxMp() {
        Console console = awakened(run, 60_000_000L);
        Booted.run(console, "skill Alex learn " + LIMITER, "@Alex /jeremistensura contract Steve " + LIMITER, "@Steve /jeremistensura contract accept");
        String bestow = "@Alex /jeremistensura incarnation Steve sponsor ";
        // The checks run in this order: grade, then ownership, then whether the skill is Unique,
        // then the gamerule, then Max MP. Each step below clears one check to reach the next.
        assertEquals(List.of("[to Alex] Only a Mythical-grade Sponsor can bestow a Unique Skill."), Booted.run(console, bestow + SENTENCING));
        Booted.run(console, "ep Alex 130000000");
        assertEquals(List.of("[to Alex] You do not own " + SENTENCING + "."), Booted.run(console, bestow + SENTENCING));
        assertEquals(List.of("[to Alex] " + LIMITER + " is not a Unique Skill."), Booted.run(console, bestow + LIMITER));
        Booted.run(console, "skill Alex learn " + SENTENCING);
        assertEquals(List.of("[to Alex] This bestowal needs 2000000 Max MP."), Booted.run(console, bestow + SENTENCING));
        // The gamerule message wins even though Max MP is still short, so the rule is checked
        // first. subList(1, 2) skips the gamerule command's own reply.
        assertEquals(List.of("[to Alex] Player Constellation Unique bestowal is disabled on this server."),
                Booted.run(console, "/gamerule playerConstellationUniqueBestowal false", bestow + SENTENCING).subList(1, 2));
        Booted.run(console, "join Bob", "/gamerule playerConstellationUniqueBestowal true", "mp Alex 3000000");
        // With every other condition met, a player who holds no contract with Alex is still
        // refused.
        assertEquals(List.of("[to Alex] Bob is not your contracted Incarnation."),
                Booted.run(console, "@Alex /jeremistensura incarnation Bob sponsor " + SENTENCING));
    }

    @Test
    void anNpcIncarnationCarriesTwoBestowedUniquesAtTheirCostAndNoPlayerIsTargeted() {
        Console console = awakened(run, 60_000_000L);
        // Alex starts with 60,000,000 EP, 5,000,000 MP and 400,000 Probability, and learns three
        // Uniques to bestow.
        Booted.run(console, "mp Alex 5000000", "/jeremistensura admin probability Alex set 400000", "skill Alex learn " + SENTENCING,
                "skill Alex learn jeremis_tensura:possessed", "skill Alex learn tensura:survivor");
        // The third word of the spawn reply is the new entity's id, which later commands and
        // console.target use.
        String spawned = Booted.run(console, "spawn jeremis_tensura:npc_incarnation 3 64 3").get(0).split(" ")[2];
        String bestow = "@Alex /jeremistensura constellation incarnation npc bestow_unique ";
        // The NPC bestowal command rejects a player target outright.
        assertEquals(List.of("[to Alex] This command cannot target a player."), Booted.run(console, bestow + "Steve " + SENTENCING));
        Booted.run(console, bestow + spawned + " " + SENTENCING, bestow + spawned + " jeremis_tensura:possessed");
        assertTrue(has((LivingEntity) console.target(spawned), SENTENCING));
        // Each NPC bestowal costs 1,000,000 EP, so two take 60,000,000 down to 58,000,000.
        assertEquals(58_000_000.0D, TensuraStorages.getExistenceFrom(console.player("Alex")).getEP());
        // Each bestowal also costs 100,000 Probability: 400,000 - 2 × 100,000 = 200,000.
        assertEquals(200_000.0D, ConstellationData.probability(console.player("Alex")));
        // Each NPC carries at most two bestowed Uniques.
        assertEquals(List.of("[to Alex] That NPC Incarnation already carries two bestowed Unique Skills."),
                Booted.run(console, bestow + spawned + " tensura:survivor"));
        String other = Booted.run(console, "spawn jeremis_tensura:npc_incarnation 5 64 5").get(0).split(" ")[2];
        // A skill already bestowed on one NPC Incarnation cannot go to another.
        assertEquals(List.of("[to Alex] You already bestowed " + SENTENCING + " onto an NPC Incarnation."),
                Booted.run(console, bestow + other + " " + SENTENCING));
        // The refusal states the whole cost, not the part that falls short.
        assertEquals(List.of("[to Alex] This bestowal costs 1,000,000 EP, 100,000 Probability and 2,000,000 MP."),
                Booted.run(console, bestow + other + " tensura:survivor"));
    }
}
