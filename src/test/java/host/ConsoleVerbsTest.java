/*
 * Drives a booted console through its text verbs (spawn, hurt, kill, say, respawn, skill and show)
 * and checks both the printed lines and the live entities those verbs change. Each test starts its
 * own console on a fresh TempDir and joins Steve first, because the later verbs name him.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleVerbsTest {
    @TempDir
    Path run;

    @Test
    void aSpawnedMobIsHurtAndKilledWithKillCredit() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        String spawned = Booted.run(console, "spawn minecraft:zombie 5 64 5").get(0);
        assertTrue(spawned.startsWith("[spawn] minecraft:zombie "), spawned);
        // The spawn line ends with the new entity's id after the last space, and that id is what
        // hurt, kill, show and console.target take.
        String id = spawned.substring(spawned.lastIndexOf(' ') + 1);
        Booted.run(console, "hurt " + id + " 4 Steve");
        LivingEntity zombie = (LivingEntity) console.target(id);
        // 16 is a zombie's 20 health minus the 4 damage given to hurt.
        assertEquals(16.0F, zombie.getHealth());
        // Naming Steve as the last argument of hurt makes his ServerPlayer the recorded attacker.
        assertEquals(console.player("Steve"), zombie.getLastHurtByMob());
        Booted.run(console, "kill " + id + " Steve");
        assertTrue(zombie.isDeadOrDying());
        // show still answers for a mob that has died, and gives its dimension and the position
        // where it was spawned.
        assertEquals("[show zombie] minecraft:overworld (5.0, 64.0, 5.0)", Booted.run(console, "show " + id).get(0));
    }

    @Test
    void chatGoesToEveryone() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        assertEquals(List.of("[broadcast] <Steve> hello there"), Booted.run(console, "say Steve hello there"));
    }

    @Test
    void aRespawnedPlayerIsANewEntityThatKeepsItsCarriedData() {
        Console console = Booted.start(run);
        // The coin balance is set before the teleport and the death, so the balance must survive a
        // respawn.
        Booted.run(console, "join Steve", "/jeremistensura admin coins set Steve 50", "tp Steve 10 70 10", "kill Steve");
        ServerPlayer dead = console.player("Steve");
        Booted.run(console, "respawn Steve");
        ServerPlayer steve = console.player("Steve");
        // Respawning swaps in a new ServerPlayer, so the reference taken before the respawn must
        // differ from the one taken after it.
        assertTrue(steve != dead && steve.isAlive());
        assertEquals(50L, CoinManager.balance(steve));
        // The respawned player is at x 0.5, not at the 10 he was teleported to before he died.
        assertEquals(0.5D, steve.getX());
    }

    @Test
    void aLearnedSkillIsListedAndAnUnknownOneIsRefused() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        assertEquals(List.of("[skill Steve] jeremis_tensura:stigma_armed_zone learned"),
                Booted.run(console, "skill Steve learn jeremis_tensura:stigma_armed_zone"));
        assertTrue(Booted.run(console, "show Steve").contains("[show Steve] skill jeremis_tensura:stigma_armed_zone"));
        // An unknown skill id gives a refusal line rather than an exception.
        assertTrue(Booted.run(console, "skill Steve press jeremis_tensura:no_such_skill").get(0).contains("Steve has no skill"));
    }
}
