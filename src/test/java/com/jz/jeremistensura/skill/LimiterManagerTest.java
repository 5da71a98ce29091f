/*
 * Tests the Limiter menu, which seals a share of HP, magicules and speed. A seal lowers the live
 * value, releasing it gives back the cap without refilling lost health, and a speed seal is still
 * applied after a respawn.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimiterManagerTest {
    @TempDir
    Path run;

    @Test
    void theLimiterMenuTightensSealsToTheirCapsAndReleasesWithoutRefilling() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "skill Steve learn jeremis_tensura:limiter", "mp Steve 1000 1000");
        List<String> menu = Booted.run(console, "skill Steve press jeremis_tensura:limiter");
        assertEquals(List.of("[menu Steve] HUB \"LIMITER\" - Seal your power; your real EP is unchanged.", "[menu Steve] 0. HP +1% - Sealed 0% of 99%"),
                menu.subList(0, 2));
        ServerPlayer steve = console.player("Steve");
        assertEquals("[to Steve] Limiter: HP sealed at 10%.", Booted.run(console, "click Steve 1").get(0));
        // A 10% HP seal cuts the base 20 max health to 18.
        assertEquals(18.0F, steve.getMaxHealth());
        Booted.run(console, "click Steve 2", "click Steve 3");
        // After clicks 2 and 3 the cap is back at 20, but health stays at 1 because the release
        // does not heal.
        assertEquals(List.of(20.0F, 1.0F), List.of(steve.getMaxHealth(), steve.getHealth()));
        Booted.run(console, "click Steve 10");
        // Click 10 leaves 10 of the 1,000 magicules, the 1% left under a 99% seal.
        assertEquals(10.0D, TensuraStorages.getExistenceFrom(steve).getMagicule(), 0.001D);
        assertEquals("[to Steve] Limiter: SPEED sealed at 80%.", Booted.run(console, "click Steve 22").get(0));
        // An 80% speed seal leaves 0.02 of the player's base movement speed of 0.1.
        assertEquals(0.02D, steve.getAttributeValue(Attributes.MOVEMENT_SPEED), 0.001D);
        // The player is fetched again after respawning, and the seal still holds.
        Booted.run(console, "respawn Steve", "tick");
        assertEquals(0.02D, console.player("Steve").getAttributeValue(Attributes.MOVEMENT_SPEED), 0.001D);
    }
}
