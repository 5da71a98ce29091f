package com.jz.jeremistensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeremisTensuraTest {
    @TempDir
    Path run;

    @Test
    void theModStartsWithItsRegistriesCommandsAndConfigs() {
        Console console = Booted.start(run);
        assertTrue(Booted.STARTS.stream().noneMatch(line -> line.startsWith("[error]")), String.join("\n", Booted.STARTS));
        assertEquals("jeremis_tensura:avatar", ModSkills.AVATAR.get().getRegistryName().toString());
        assertNotNull(ModMenus.TENSURA_LIST_MENU.get());
        for (String root : List.of("jeremistensura", "tensura", "gamerule")) {
            assertNotNull(console.server().getCommands().getDispatcher().getRoot().getChild(root), root);
        }
        assertTrue(Files.isRegularFile(Booted.HOME.resolve("config/jeremis_tensura-hosting.toml")));
        assertTrue(Files.isRegularFile(Booted.HOME.resolve("config/jeremistensura/features.toml")));
    }
}
