package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReturnByDeathManagerTest {
    @TempDir
    Path run;

    private static boolean learn(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).learnSkill(SkillAPI.getSkillRegistry().get(
                ResourceLocation.parse("jeremis_tensura:return_by_death")).createDefaultInstance(), Component.literal(""));
    }

    @Test
    void aFatalBlowReturnsTheOwnerAliveToHisEarlierPositionOncePerCooldown() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        ServerPlayer steve = console.player("Steve");
        assertTrue(learn(steve));
        steve.teleportTo(10, 64, 10);
        Booted.run(console, "tick 400");
        steve.teleportTo(500, 64, 500);
        Booted.run(console, "tick 20");
        steve.kill();
        assertTrue(steve.isAlive());
        assertEquals("(10.0, 64.0, 10.0)", steve.position().toString());
        assertEquals(steve.getMaxHealth(), steve.getHealth());
    }

    @Test
    void theAuthorityBelongsToOnePlayerUntilAnAdminReleasesIt() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex");
        assertTrue(learn(console.player("Steve")));
        List<String> refused = new java.util.ArrayList<>();
        Console.out = refused::add;
        assertFalse(learn(console.player("Alex")));
        Console.out = Booted.STARTS::add;
        assertEquals(List.of("[to Alex] Return by Death is currently owned by another existence in this world."), refused);
        assertFalse(ReturnByDeathManager.isAuthorityAvailableFor(console.player("Alex")));
        SkillAPI.getSkillsFrom(console.player("Steve")).forgetSkill(ResourceLocation.parse("jeremis_tensura:return_by_death"));
        assertTrue(learn(console.player("Alex")));

        assertEquals(List.of("[console] Released Return by Death's world owner Alex."),
                Booted.run(console, "/jeremistensura admin returnbydeath release"));
        assertTrue(ReturnByDeathManager.isAuthorityAvailableFor(console.player("Steve")));
        assertEquals(List.of("[console] Return by Death has no world owner to release."),
                Booted.run(console, "/jeremistensura admin returnbydeath release"));
    }
}
