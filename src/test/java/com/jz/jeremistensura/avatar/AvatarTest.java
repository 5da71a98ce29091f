/*
 * Drives the Avatar skill entirely through console commands: mode presses 0 to 3, menu clicks,
 * kills, ticks and joins. It checks the messages Steve receives and the AvatarEntity state in the
 * overworld. owner gives every test the same start with fresh players, and designated builds on it
 * to give one conscious body with Deadly Sentencing sealed.
 */
package com.jz.jeremistensura.avatar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvatarTest {
    private static final String AVATAR = "jeremis_tensura:avatar";

    @TempDir
    Path run;

    /**
     * Only AvatarEntity instances in the overworld are kept, in the order the level lists them.
     */
    private static List<AvatarEntity> avatars(Console console) {
        return console.server().overworld().entities().stream()
                .filter(e -> e instanceof AvatarEntity).map(e -> (AvatarEntity) e).toList();
    }

    /** Steve owns Avatar and Deadly Sentencing; Alex stands out of his sight. */
    private static Console owner(Path run) {
        Console console = Booted.start(run);
        // 5000 EP is what makes the tenth checked below come out at 500.
        Booted.run(console, "join Steve", "join Alex", "tp Alex 30 0 30", "ep Steve 5000",
                "skill Steve learn " + AVATAR, "skill Steve learn jeremis_tensura:deadly_sentencing");
        return console;
    }

    /** Creates a body before Steve and designates it as Alex, sealing Deadly Sentencing. */
    private static AvatarEntity designated(Console console) {
        // Mode 0 forms a body and mode 1 opens the appearance menu, where Alex is entry 1. The
        // last click takes entry 0 of the skill list, which is deadly_sentencing, as the next test
        // shows.
        Booted.run(console, "skill Steve press " + AVATAR + " 0", "skill Steve press " + AVATAR + " 1", "click Steve 1", "click Steve 0");
        // Index 0 is the only body at this point.
        return avatars(console).get(0);
    }

    @Test
    void createAvatarFormsAStillBodyWithATenthOfTheOwnersEp() {
        Console console = owner(run);
        // Mode 0 is pressed twice, yet exactly one message and one body result, so the second
        // press adds nothing.
        List<String> out = Booted.run(console, "skill Steve press " + AVATAR + " 0", "skill Steve press " + AVATAR + " 0", "tick 5");
        AvatarEntity body = avatars(console).get(0);
        assertEquals(List.of("[to Steve] An Avatar body forms before you (" + body.getUUID() + ")."), out);
        assertEquals(1, avatars(console).size());
        // A tenth of Steve's 5000 EP gives 500.
        assertEquals(500.0D, TensuraStorages.getExistenceFrom(body).getEP());
        assertTrue(body.controlledBy(console.player("Steve")) && !body.isConscious());
        assertEquals(2.0D, body.getZ());
    }

    @Test
    void designationSealsTheChosenSkillAndTheAvatarsDeathReturnsIt() {
        Console console = owner(run);
        Booted.run(console, "skill Steve press " + AVATAR + " 0");
        List<String> appearance = Booted.run(console, "skill Steve press " + AVATAR + " 1");
        // The first lines printed are menu headings, so the first entry is the third line, and
        // Alex is numbered 1 there.
        assertEquals("[menu Steve] 1. Alex - Appearance", appearance.get(2));
        List<String> skills = Booted.run(console, "click Steve 1");
        assertEquals(List.of("[menu Steve] AVATAR \"Designate Consciousness\" - Appearance: Alex | Choose a Skill to seal",
                "[menu Steve] 0. jeremis_tensura:deadly_sentencing - Seal"), skills);
        assertEquals(List.of("[to Steve] Your Avatar awakens as Alex, holding jeremis_tensura:deadly_sentencing."), Booted.run(console, "click Steve 0"));
        ServerPlayer steve = console.player("Steve");
        AvatarEntity body = avatars(console).get(0);
        assertTrue(body.isConscious() && SkillAPI.getSkillsFrom(steve).getSkill(ModSkills.DEADLY_SENTENCING.get()).isEmpty());
        // The 20 ticks give the death time to be processed before the returned skill is looked
        // for.
        List<String> death = Booted.run(console, "kill " + body.getUUID(), "tick 20");
        assertTrue(death.containsAll(List.of("[broadcast] Alex died", "[to Steve] jeremis_tensura:deadly_sentencing returns from your Avatar.")), death.toString());
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(ModSkills.DEADLY_SENTENCING.get()).isPresent());
    }

    @Test
    void designationNeedsOneOfTheOwnersUnconsciousBodiesInSight() {
        Console console = owner(run);
        // With no body yet the press is refused. After designation the only body is conscious, so
        // the same refusal comes back.
        assertEquals(List.of("[to Steve] Look at one of your unconscious Avatar bodies."), Booted.run(console, "skill Steve press " + AVATAR + " 1"));
        designated(console);
        assertEquals(List.of("[to Steve] Look at one of your unconscious Avatar bodies."), Booted.run(console, "skill Steve press " + AVATAR + " 1"));
    }

    @Test
    void orderSendsTheAwakenedAvatarAndHaremSurroundsTheTarget() {
        Console console = owner(run);
        AvatarEntity body = designated(console);
        // With Alex at 30 0 30 the order finds no target. After both teleports, Alex at 3 0 6
        // stands in front of Steve at 3 0 0 and becomes the body's target.
        assertEquals(List.of("[to Steve] Look at the target your Avatars should attack."), Booted.run(console, "tp Alex 30 0 30", "skill Steve press " + AVATAR + " 2"));
        assertEquals(List.of("[to Steve] 1 Avatar(s) sent after Alex."), Booted.run(console, "tp Steve 3 0 0", "tp Alex 3 0 6", "skill Steve press " + AVATAR + " 2"));
        assertEquals(console.player("Alex"), body.getTarget());
        // The second press in the same tick is refused on cooldown, so only one Harem is summoned.
        assertEquals(List.of("[to Steve] Your Harem surrounds Alex.", "[to Steve] Harem is on cooldown."),
                Booted.run(console, "skill Steve press " + AVATAR + " 3", "skill Steve press " + AVATAR + " 3", "tick"));
        // Only bodies flagged as Harem avatars are counted, so the designated body is not among
        // the four.
        assertEquals(4, avatars(console).stream().filter(AvatarEntity::isHaremAvatar).count());
    }

    @Test
    void forgettingAvatarRemovesTheBodiesAndReturnsTheSealedSkills() {
        Console console = owner(run);
        designated(console);
        Booted.run(console, "skill Steve press " + AVATAR + " 0");
        // Two bodies exist here, the designated one and a second from mode 0. Forgetting removes
        // both and returns the seal with one message.
        assertEquals(List.of("[to Steve] jeremis_tensura:deadly_sentencing returns from your Avatar."), Booted.run(console, "skill Steve forget " + AVATAR));
        assertTrue(avatars(console).isEmpty());
    }

    @Test
    void theOwnersRealDeathExpiresHisBodies() {
        Console console = owner(run);
        designated(console);
        // A respawn follows the kill, and the check is made after 16 more ticks, so this is about
        // expiry on the owner's death, not about his absence.
        Booted.run(console, "kill Steve", "respawn Steve");
        assertTrue(Booted.run(console, "tick 16").contains("[to Steve] jeremis_tensura:deadly_sentencing returns from your Avatar."));
        assertTrue(avatars(console).isEmpty());
    }

    @Test
    void aSealFreedWhileTheOwnerIsOfflineReturnsAtHisNextLogin() {
        Console console = owner(run);
        AvatarEntity body = designated(console);
        // While Steve is offline the body's death doesn't deliver the return message. It is
        // delivered only when he joins again.
        assertFalse(Booted.run(console, "leave Steve", "kill " + body.getUUID(), "tick 20").contains("[to Steve] jeremis_tensura:deadly_sentencing returns from your Avatar."));
        assertTrue(Booted.run(console, "join Steve").contains("[to Steve] jeremis_tensura:deadly_sentencing returns from your Avatar."));
    }
}
