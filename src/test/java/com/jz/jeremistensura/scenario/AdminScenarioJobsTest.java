/*
 * Each test starts a server through Booted.paid with Steve as the issuing administrator and drives
 * one admin scenario through console and player commands. The incarnation helper finds the
 * scenario's NPC incarnation, and the tests assert on reported lines, entity health, coin balances
 * and learned skills.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin-started scenarios beside the World Scenario: Green Zone, the Theatre, Kyrgios training and the world boss area. */
class AdminScenarioJobsTest {
    @TempDir
    Path run;


    private static NpcIncarnationEntity incarnation(Console console) {
        // Returns the first NpcIncarnationEntity in a 200-block cube around the overworld origin.
        // get(0) throws when none has spawned there.
        return console.server().overworld().getEntitiesOfClass(NpcIncarnationEntity.class, new AABB(-100, -100, -100, 100, 100, 100)).get(0);
    }

    @Test
    void greenZoneTakesThePlayersAroundTheAdminAndIsCancelledOnce() {
        Console console = Booted.paid(run, "Steve op", "Alex");
        assertEquals(List.of("[to Steve] Main Scenario #3 — Green Zone began for 2 participant(s)."),
                Booted.run(console, "@Steve /jeremistensura admin scenario green_zone start"));
        assertEquals("[menu Alex] SCENARIO_POPUP \"MAIN SCENARIO #3 — GREEN ZONE\" - ACTIVE",
                Booted.run(console, "@Alex /jeremistensura scenario green_zone status").get(0));
        // Cancelling also reports other lines, so only this line is required to be present. A
        // second cancel finds no active Green Zone and is refused.
        assertTrue(Booted.run(console, "@Steve /jeremistensura admin scenario green_zone cancel").contains("[to Steve] Cancelled Main Scenario #3 — Green Zone."));
        assertEquals(List.of("[to Steve] No Green Zone scenario is active."), Booted.run(console, "@Steve /jeremistensura admin scenario green_zone cancel"));
    }

    @Test
    void theTheatreMasterFallsForItsCoins() {
        Console console = Booted.paid(run, "Steve op", "Alex");
        Booted.run(console, "@Steve /jeremistensura admin scenario theatre");
        NpcIncarnationEntity master = incarnation(console);
        assertEquals("Master of the Theatre", master.incarnationName());
        Booted.run(console, "kill " + master.getUUID() + " Steve");
        // Killing the Theatre's master pays 4000 coins to the killer.
        assertEquals(List.of("[to Steve] Coin balance: 4000"), Booted.run(console, "@Steve /jeremistensura coins balance"));
    }

    @Test
    void theTheatreClearsOnlyOnItsOwnMasterAndShowsNoTimeLimit() {
        Console console = Booted.paid(run, "Steve op", "Bob");
        Booted.run(console, "@Steve /jeremistensura admin incarnation spawn marrowfen 20 64 20", "@Steve /jeremistensura admin scenario theatre Bob");
        // The incarnation spawned by the admin command is not the Theatre's master. Its kill
        // leaves Bob's balance at 0, so the Theatre does not clear.
        assertTrue(Booted.run(console, "kill " + incarnation(console).getUUID() + " Bob", "@Bob /jeremistensura coins balance").contains("[to Bob] Coin balance: 0"));
        assertFalse(Booted.run(console, "@Bob /jeremistensura scenario view hidden_theatre_dungeon").toString().contains("TIME LIMIT"));
    }

    @Test
    void kyrgiosTeachesElectrificationAtOneThousandHealthAndNeverKillsHisStudent() {
        Console console = Booted.paid(run, "Steve op", "Alex");
        assertEquals(List.of("[to Alex] [Kyrgios Energy Training] Kyrgios Rodgraim challenges you. Bring him down to 1000 HP to earn Electrification.",
                "[to Steve] Started Kyrgios Energy Training for Alex."), Booted.run(console, "@Steve /jeremistensura admin scenario training electrification start Alex").subList(0, 2));
        String kyrgios = incarnation(console).getUUID().toString();
        // 1500 damage from Steve, who is not the student, leaves Kyrgios at full health.
        Booted.run(console, "hurt " + kyrgios + " 1500 Steve");
        assertEquals(incarnation(console).getMaxHealth(), incarnation(console).getHealth());
        // Kyrgios's 100-point blow is capped so that Alex keeps exactly 1 health, and Kyrgios
        // leaves.
        assertTrue(Booted.run(console, "hurt Alex 100 " + kyrgios).contains("[to Alex] Kyrgios stops his blow at one HP and leaves."));
        assertEquals(1.0F, console.player("Alex").getHealth());
        // The training is started again because Kyrgios left after his capped blow.
        Booted.run(console, "@Steve /jeremistensura admin scenario training electrification start Alex");
        assertEquals(List.of("[to Alex] You passed Kyrgios Energy Training and learned Electrification."),
                Booted.run(console, "hurt " + incarnation(console).getUUID() + " 1000 Alex"));
        assertTrue(SkillAPI.getSkillsFrom(console.player("Alex")).getSkill(ResourceLocation.parse("tensura:electrification")).isPresent());
    }

    @Test
    void theWorldBossAreaIsStoredUntilCleared() {
        Console console = Booted.paid(run, "Steve op", "Alex");
        assertEquals(List.of("[to Steve] World boss area: 0, 0 to 100, 100."),
                Booted.run(console, "@Steve /jeremistensura admin scenario world_boss_area set 100 100 0 0"));
        assertEquals(List.of("[to Steve] World boss area cleared.", "[to Steve] No world boss area is set."), Booted.run(console,
                "@Steve /jeremistensura admin scenario world_boss_area clear", "@Steve /jeremistensura admin scenario world_boss_area status"));
    }
}
