/*
 * Drives the Character Reset Scroll on a booted test server to check what happens around the
 * host's reset: mod progress keys, One For All affiliation, skills, race, base EP and the race
 * counter, plus the rule that decides whether a use counts as a full reset. The race helper writes
 * the race id straight into the player's host attachments, so a race is set without any evolution
 * step.
 */
package com.jz.jeremistensura.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.skill.OneForAllSavedData;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.menu.ReincarnationMenu;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResetScrollItemMixinTest {
    @TempDir
    Path run;

    /**
     * Ids are always put under the jeremis_tensura namespace, so passing a path taken from
     * ModRaces yields this mod's race id.
     */
    private static void race(ServerPlayer player, String id) {
        player.hostAttachments().putString("manascore:race", "jeremis_tensura:" + id);
    }

    @Test
    void theScrollRunsTheSixHooksBeforeTheHostResetsTheCharacter() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "ep Steve 5000", "skill Steve learn jeremis_tensura:empty_domain",
                "/tensura edit forceevo Steve demonKing");
        ServerPlayer steve = console.player("Steve");
        race(steve, "dokkaebi_king");
        // This compound is fetched before the scroll is used, so the later assertions require the
        // reset to remove keys from this same object rather than swap in a new one.
        CompoundTag data = steve.getPersistentData().getCompound("PlayerPersisted");
        data.putBoolean("JeremisBanquetCoinDebt", true);
        for (String key : List.of("JeremisDokkaebiProgress", "JeremisTranscendence", "JeremisPlayerRaceStats")) data.put(key, new CompoundTag());
        OneForAllSavedData.get(console.server()).found(steve.getUUID());

        // With the coin debt flag set, the only player message expected from one use is the tithe
        // notice, while every other reset step still has to happen.
        assertEquals(List.of("[to Steve] One more Character Reset Scroll will release your Banquet Coin tithe."),
                Booted.run(console, "use Steve tensura:character_reset_scroll"));
        for (String key : List.of("JeremisCosmicAwakening", "JeremisDokkaebiProgress", "JeremisTranscendence", "JeremisPlayerRaceStats")) {
            assertFalse(data.contains(key), key);
        }
        assertFalse(OneForAllSavedData.get(console.server()).isAffiliated(steve.getUUID()));
        assertTrue(SkillAPI.getSkillsFrom(steve).getLearnedSkills().isEmpty());
        assertFalse(steve.hostAttachments().contains("manascore:race"));
        assertEquals(0.0D, EnergyHelper.getBaseMaxEP(steve));
        assertEquals(1, steve.hostAttachments().getCompound("tensura:race_counter").getInt("jeremis_tensura:dokkaebi_king"),
                "the full reset counted the race before it was reset");
    }

    @Test
    void aChickenIsNoFullResetWhileTheRaceCounterIsOnAndAKingDokkaebiIs() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        ServerPlayer steve = console.player("Steve");
        assertFalse(ResetScrollItem.isFullReset(steve), "no race to count");
        race(steve, "dokkaebi_king");
        assertTrue(ResetScrollItem.isFullReset(steve));
        race(steve, ModRaces.CHICKEN.getId().getPath());
        assertFalse(ResetScrollItem.isFullReset(steve));
        // raceCounter is static config shared by the whole run, so it is put back to true in
        // finally even if the assertion fails.
        ReincarnationMenu.PLAYER_CONFIG.ResetScroll.raceCounter = false;
        try {
            assertTrue(ResetScrollItem.isFullReset(steve));
        } finally {
            ReincarnationMenu.PLAYER_CONFIG.ResetScroll.raceCounter = true;
        }
    }
}
