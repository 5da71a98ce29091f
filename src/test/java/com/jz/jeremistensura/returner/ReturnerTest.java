/*
 * Tests the Returner skill end to end through console commands on a freshly booted server. The
 * return menu and the admin enter/leave commands move a player between their original world and a
 * cell in ReturnerManager.RETURNER_WORLD, and the tests check messages, positions and sponsor
 * state. Cells are held in ReturnerWorldData, one per player, with an index that lives through a
 * restart. A camp set inside the cell becomes the entry point on later visits.
 */
package com.jz.jeremistensura.returner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import host.Console;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReturnerTest {
    @TempDir
    Path run;

    @Test
    void theReturnMenuTakesAReturnerToTheCellAndBackAndRefusesOthers() {
        Console console = Booted.start(run);
        // Steve is moved to 5, 70, -3 before he enters, so the later Return can be checked against
        // exactly that spot.
        Booted.run(console, "join Steve", "join Alex", "/jeremistensura admin StartPaidService", "tp Steve 5 70 -3");
        assertEquals(List.of("[to Alex] You do not have the Returner Skill."), Booted.run(console, "@Alex /jeremistensura returner return"));
        Booted.run(console, "skill Steve learn jeremis_tensura:returner", "/jeremistensura admin sponsor favor Steve 1");
        ServerPlayer steve = console.player("Steve");
        // The sponsor is written straight into the PlayerPersisted tag and stored back with put,
        // so hasSponsor sees it without going through a sponsor contract.
        CompoundTag persisted = steve.getPersistentData().getCompound("PlayerPersisted");
        persisted.putString("JeremisNpcSponsor", "scribe_of_heaven");
        steve.getPersistentData().put("PlayerPersisted", persisted);
        assertTrue(NpcSponsorManager.hasSponsor(steve));
        assertEquals("[menu Steve] 0. Enter your cell - A cell is allocated on entry",
                Booted.run(console, "@Steve /jeremistensura returner return").get(1));
        Booted.run(console, "click Steve 0");
        assertEquals(ReturnerManager.RETURNER_WORLD, steve.level().dimension());
        // While Steve is inside the cell, hasSponsor reports false. After he returns it reports
        // true again, so the stored sponsor is suspended, not erased.
        assertFalse(NpcSponsorManager.hasSponsor(steve));
        assertEquals("[menu Steve] 0. Return - Back to minecraft:overworld at 5, -3",
                Booted.run(console, "@Steve /jeremistensura returner return").get(1));
        // Only the first reported line is compared, because a click may report more lines after
        // the message.
        assertEquals(List.of("[to Steve] You returned to your original world."), Booted.run(console, "click Steve 0").subList(0, 1));
        assertEquals("(5.0, 70.0, -3.0)", steve.position().toString());
        assertTrue(NpcSponsorManager.hasSponsor(steve));
    }

    @Test
    void adminEnterAndLeaveMoveTheReturnerAndRefuseWhatCannotBeDone() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:returner");
        assertEquals(List.of("[to Steve] You entered your Returner cell #0 at 0, 0. Sponsor benefits are suspended while you are inside.",
                "[console] Took Steve into their Returner cell."), Booted.run(console, "/jeremistensura admin returner enter Steve"));
        // A second enter or leave in the same state is refused with a console message and does not
        // move the player again.
        assertEquals(List.of("[console] Steve is already in a Returner cell."), Booted.run(console, "/jeremistensura admin returner enter Steve"));
        assertEquals(List.of("[to Steve] You returned to your original world.", "[console] Brought Steve back from their Returner cell."),
                Booted.run(console, "/jeremistensura admin returner leave Steve"));
        assertEquals(List.of("[console] Steve is not in a Returner cell."), Booted.run(console, "/jeremistensura admin returner leave Steve"));
    }

    @Test
    void cellsAreAllocatedOncePerPlayerOnTheSpiralAndACampBecomesTheEntryPoint() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex", "skill Steve learn jeremis_tensura:returner", "skill Alex learn jeremis_tensura:returner",
                "/jeremistensura admin returner enter Steve", "/jeremistensura admin returner enter Alex");
        ServerPlayer alex = console.player("Alex");
        // Alex entered second and gets cell index 1, whose entry lies 10000 blocks east of Steve's
        // cell #0 at 0, 0. The .5 offsets place him at the centre of the block.
        assertEquals("(10000.5, 0.0, 0.5)", alex.position().toString());
        Booted.run(console, "tp Alex 10040 0 -25 jeremis_tensura:returner_world", "@Alex /jeremistensura returner return");
        // Button 1 of the return menu sets a camp at the player's current block, here 10040, -25.
        assertTrue(Booted.run(console, "click Alex 1").contains("[to Alex] Camp set at 10040, -25."));
        Booted.run(console, "/jeremistensura admin returner leave Alex", "tp Steve 10040 0 -25 jeremis_tensura:returner_world");
        // Steve is teleported onto Alex's camp in the Returner world without entering through the
        // skill. His sponsor benefits stay unsuspended.
        assertFalse(ReturnerManager.sponsorBenefitsSuspended(console.player("Steve")));
        Booted.run(console, "stop");

        // A second server started on the same run directory loads the saved world data. Alex's
        // next entry therefore uses his camp (10040.5, -24.5) and keeps cell index 1.
        Console again = Booted.start(run);
        Booted.run(again, "join Alex", "/jeremistensura admin returner enter Alex");
        assertEquals("(10040.5, 0.0, -24.5)", again.player("Alex").position().toString());
        assertEquals(1, ReturnerWorldData.get(again.server()).find(again.player("Alex").getUUID()).index());
    }

    @Test
    void theOwnCampIsTheEntryPointWhenAnotherCampIsNearerTheCellCentre() {
        Console console = Booted.start(run);
        // Steve's camp at -4900, 4900 is about 6930 blocks from his cell centre at 0, 0. Alex's
        // camp at 5100, 0 is only 5100 blocks from it. Steve must still enter at his own camp, so
        // the nearest camp is not what chooses the entry.
        Booted.run(console, "join Steve", "join Alex", "skill Steve learn jeremis_tensura:returner", "skill Alex learn jeremis_tensura:returner",
                "/jeremistensura admin returner enter Steve", "/jeremistensura admin returner enter Alex",
                "tp Steve -4900 0 4900 jeremis_tensura:returner_world", "@Steve /jeremistensura returner return", "click Steve 1",
                "tp Alex 5100 0 0 jeremis_tensura:returner_world", "@Alex /jeremistensura returner return", "click Alex 1",
                "/jeremistensura admin returner leave Steve");
        assertEquals(List.of("[to Steve] You entered your Returner cell #0 at -4900, 4900. Sponsor benefits are suspended while you are inside.",
                "[console] Took Steve into their Returner cell."), Booted.run(console, "/jeremistensura admin returner enter Steve"));
    }
}
