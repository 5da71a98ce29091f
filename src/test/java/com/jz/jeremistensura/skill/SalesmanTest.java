/*
 * Tests the Salesman skill on a booted server. An admin grant fixes a single owner in saved data.
 * A contract book signed by another player binds that player's soul, and the owner can then drain
 * it and copy its skill from a Soul Archive menu. The helpers set up both players and run the
 * issue, hand and sign steps the tests share. Saved state is read back through SalesmanSavedData's
 * root and its "souls" section.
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SalesmanTest {
    private static final String SALESMAN = "jeremis_tensura:salesman";
    private static final String THE_WORLD = "jeremis_tensura:the_world";

    @TempDir
    Path run;

    /** Steve holds the Salesman by the admin grant; Alex stands before him with a used skill of his own. */
    private static Console salesman(Path run) {
        Console console = Booted.start(run);
        // Steve's 60,000 magicules are the baseline the contract test measures against. Alex gets
        // The World at mastery 5 so the archive has a skill to copy.
        Booted.run(console, "join Steve op", "join Alex", "tp Alex 0 0 3", "mp Steve 60000", "/jeremistensura admin Salesman Steve",
                "skill Alex learn " + THE_WORLD, "skill Alex mastery " + THE_WORLD + " 5");
        return console;
    }

    /** Steve issues a contract book, hands it to Alex, and Alex signs it in the hotbar slot after his guidebook. */
    private static List<String> contract(Console console) {
        return Booted.run(console, "skill Steve press " + SALESMAN + " 0", "give Steve 1 Alex", "packet Alex jeremis_tensura:signed_contract 1");
    }

    @Test
    void theGrantRecordsTheOwnerAndNoOtherPlayerMayLearnIt() {
        Console console = salesman(run);
        // The grant writes Steve's UUID under "owner" in the saved data root.
        assertEquals(console.player("Steve").getUUID(), SalesmanSavedData.get(console.server()).root.getUUID("owner"));
        assertEquals(List.of("[skill Alex] " + SALESMAN + " not learned"), Booted.run(console, "skill Alex learn " + SALESMAN));
        // A second admin grant naming Alex does not give him the skill while Steve owns it.
        Booted.run(console, "/jeremistensura admin Salesman Alex");
        assertTrue(SkillAPI.getSkillsFrom(console.player("Alex")).getSkill(SalesmanManager.ID).isEmpty());
    }

    @Test
    void aSignedContractBindsASoulThatIsDrainedAndWhoseSkillTheArchiveCopies() {
        Console console = salesman(run);
        assertEquals(List.of("[to Alex] The contract disappears. Your soul belongs to your Master."), contract(console));
        ServerPlayer steve = console.player("Steve"), alex = console.player("Alex");
        // Signing consumes the book from slot 1.
        assertTrue(alex.getInventory().getItem(1).isEmpty());
        // After the contract steps, the test expects 36,000 of the 60,000 magicules set in setup
        // to remain.
        assertEquals(36_000.0D, TensuraStorages.getExistenceFrom(steve).getMagicule());
        // Pressing with 1 and then holding for 5 drains Alex. The drain shows on him as slowness
        // level 3.
        List<String> drained = Booted.run(console, "skill Steve press " + SALESMAN + " 1", "skill Steve hold " + SALESMAN + " 5", "show Alex");
        assertTrue(drained.stream().anyMatch(line -> line.startsWith("[show Alex] effect minecraft:slowness level 3")), drained.toString());
        List<String> archive = Booted.run(console, "skill Steve press " + SALESMAN + " 2");
        // The archive lists each bound soul's skill together with its player and the note "copied
        // until death".
        assertEquals(List.of("[menu Steve] SALESMAN \"Soul Archive\" - Souls: 1", "[menu Steve] 0. " + THE_WORLD + " - Alex — copied until death"), archive);
        Booted.run(console, "click Steve 0");
        // Clicking entry 0 puts a soul token in the slot after the guidebook.
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] inventory [0: 1 jeremis_tensura:guidebook, 1: 1 jeremis_tensura:soul_token]"));
        Booted.run(console, "use Steve 1");
        // Using the token grants The World as a temporary skill and uses up the token.
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(ResourceLocation.parse(THE_WORLD)).orElseThrow().isTemporarySkill()
                && steve.getInventory().getItem(1).isEmpty());
    }

    @Test
    void aSoulSignsOnceAndOnlyFromTheHotbarOrOffhand() {
        Console console = salesman(run);
        contract(console);
        // After 600 ticks Steve issues a second book, but Alex's soul is already bound, so his
        // signing packet is refused.
        Booted.run(console, "tick 600", "skill Steve press " + SALESMAN + " 0", "give Steve 1 Alex");
        assertEquals(List.of("[actionbar Alex] Your soul is already bound."), Booted.run(console, "packet Alex jeremis_tensura:signed_contract 1"));
        ServerPlayer alex = console.player("Alex");
        // Slot 9 lies outside the hotbar slots 0 to 8. After the admin release, signing from there
        // produces no output and binds no soul.
        alex.getInventory().setItem(9, alex.getInventory().getItem(1));
        assertEquals(List.of("[console] Released Alex from Steve."), Booted.run(console, "/jeremistensura admin salesman remove Steve Alex"));
        assertEquals(List.of(), Booted.run(console, "packet Alex jeremis_tensura:signed_contract 9"));
        assertTrue(SalesmanSavedData.get(console.server()).section("souls").isEmpty());
    }

    @Test
    void aStaleArchivedSkillLeavesTheSoulArchiveOpen() {
        Console console = salesman(run);
        contract(console);
        Booted.run(console, "leave Alex");
        CompoundTag stale = new CompoundTag();
        // The added entry names an unregistered skill id, and Alex has left. The archive must
        // still open and show his entry as offline / unloaded.
        stale.putString("skill", "jeremis_tensura:no_longer_registered");
        stale.putDouble("Mastery", 5.0D);
        CompoundTag souls = SalesmanSavedData.get(console.server()).section("souls");
        souls.getCompound(souls.getAllKeys().iterator().next()).getList("skills", Tag.TAG_COMPOUND).add(stale);
        assertEquals("[menu Steve] 0. " + THE_WORLD + " - Alex — offline / unloaded", Booted.run(console, "skill Steve press " + SALESMAN + " 2").get(1));
    }
}
