/*
 * Smoke tests for the one-time load. One checks that it printed no error lines and that its
 * skills, menus, command roots and config files exist. The other checks that a Dokkaebi Egg player
 * is not counted as due a full reset.
 */
package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeremisTensuraTest {
    @TempDir
    Path run;

    @Test
    void theModStartsWithItsRegistriesCommandsAndConfigs() {
        Console console = Booted.start(run);
        // STARTS already holds the whole load's output from Booted's static block. On failure, the
        // message shows all of those lines.
        assertTrue(Booted.STARTS.stream().noneMatch(line -> line.startsWith("[error]")), String.join("\n", Booted.STARTS));
        assertEquals("jeremis_tensura:avatar", ModSkills.AVATAR.get().getRegistryName().toString());
        assertNotNull(ModMenus.TENSURA_LIST_MENU.get());
        for (String root : List.of("jeremistensura", "tensura", "gamerule")) {
            assertNotNull(console.server().getCommands().getDispatcher().getRoot().getChild(root), root);
        }
        // The configs are looked for under Booted.HOME, not under this test's run folder, because
        // the load wrote them only there.
        assertTrue(Files.isRegularFile(Booted.HOME.resolve("config/jeremis_tensura-hosting.toml")));
        assertTrue(Files.isRegularFile(Booted.HOME.resolve("config/jeremistensura/features.toml")));
    }

    @Test
    void theMixinKeepsADokkaebiBelowKingFromAFullReset() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        ServerPlayer steve = console.player("Steve");
        // The race is written straight into the host attachment under the "manascore:race" key,
        // without going through a race command.
        steve.hostAttachments().putString("manascore:race", ModRaces.DOKKAEBI_EGG.getId().toString());
        assertFalse(ResetScrollItem.isFullReset(steve));
    }
}
