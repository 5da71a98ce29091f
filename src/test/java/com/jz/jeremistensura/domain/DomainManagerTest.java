/*
 * Tests Domain handling through the admin domain commands and DomainManager: progress counters,
 * granting Domains, opening and dismissing a Domain, Cursed Energy Type, and the conditions for
 * learning Empty and Advanced Domains. ADMIN is the shared command prefix. hasEmptyDomain reads
 * the skill storage directly, so the grant can be seen without any chat output. The unlock test
 * raises one condition at a time and calls recheck, or records a scenario, so that each missing
 * requirement shows up as a Domain that is still missing.
 */
package com.jz.jeremistensura.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.registry.ModSkills;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DomainManagerTest {
    private static final String ADMIN = "/jeremistensura admin domain ";
    @TempDir
    Path run;

    /**
     * True when the player's skills hold the Empty Domain skill from ModSkills.
     */
    private static boolean hasEmptyDomain(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.EMPTY_DOMAIN.get()).isPresent();
    }

    @Test
    void progressGrantStatusOpeningAndDismissal() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        // One reply is returned per command and in order, so an unknown progress type and an
        // unknown Domain name each give only their error line.
        assertEquals(List.of("[console] Added 100.0 training Domain progress to Steve.", "[console] Unknown Domain progress type: bogus",
                        "[console] Granted empty Domain to Steve.", "[console] Could not grant Domain 'nonsense'. Use empty or advanced."),
                Booted.run(console, ADMIN + "progress add Steve training 100", ADMIN + "progress add Steve bogus 1",
                        ADMIN + "grant Steve empty", ADMIN + "grant Steve nonsense"));
        assertTrue(Booted.run(console, "@Steve /jeremistensura domain status").contains("[to Steve] Empty Domain: learned"));
        // Pressing the learned skill opens the Domain.
        assertEquals(List.of("[to Steve] Empty Domain opened."), Booted.run(console, "skill Steve press jeremis_tensura:empty_domain"));
        assertTrue(Booted.run(console, "@Steve /jeremistensura domain status").contains("[to Steve] Open Domain: Empty Domain"));
        // The first dismiss closes the Domain and starts Burnout; the second finds no open Domain.
        assertEquals(List.of("[to Steve] Empty Domain closed. Domain Burnout sets in.", "[to Steve] You have no open Domain."),
                Booted.run(console, "@Steve /jeremistensura domain dismiss", "@Steve /jeremistensura domain dismiss"));
        // While Burnout lasts, the skill press is refused.
        assertEquals(List.of("[to Steve] Domain Burnout: your Domain cannot open yet."),
                Booted.run(console, "skill Steve press jeremis_tensura:empty_domain"));
        // recheck sends Steve his Domain status lines, which now show no open Domain.
        assertTrue(Booted.run(console, ADMIN + "recheck Steve").contains("[to Steve] Open Domain: none"));
    }

    @Test
    void cursedEnergyIsReadSetAndRerolled() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve", "join Alex op");
        // The type name is matched without regard to case ("STORM" gives Storm), and an unknown
        // name is refused at the console.
        assertEquals(List.of("[to Steve] Your Cursed Energy Type is now Storm.", "[to Alex] Steve's Cursed Energy Type: Storm",
                        "[console] Unknown Cursed Energy type: bogus"),
                Booted.run(console, ADMIN + "cursedenergy set Steve STORM", "@Alex " + ADMIN + "cursedenergy get Steve",
                        ADMIN + "cursedenergy set Steve bogus"));
        String rerolled = Booted.run(console, ADMIN + "cursedenergy reroll Steve").get(0);
        // A reroll always gives a type different from the current one.
        assertTrue(rerolled.startsWith("[to Steve] Your Cursed Energy Type is now ") && !rerolled.contains("Storm"), rerolled);
    }

    @Test
    void emptyDomainNeedsEpAndFiveSPlusScenariosAndNeutralNeverGetsAnAdvancedDomain() {
        Console console = Booted.start(run);
        // 250000 EP and 4 S+ scenarios are not yet enough for Empty Domain.
        Booted.run(console, "join Steve", "ep Steve 250000", ADMIN + "progress add Steve s_plus_scenarios 4", ADMIN + "recheck Steve");
        ServerPlayer steve = console.player("Steve");
        assertFalse(hasEmptyDomain(steve));
        // A B-grade completion is ignored.
        DomainManager.recordWorldScenarioCompletion(steve, "b");
        assertFalse(hasEmptyDomain(steve), "a B-grade scenario does not count");
        // A "narrative scenario" completion counts as the fifth one and grants Empty Domain at
        // once, without any recheck.
        DomainManager.recordWorldScenarioCompletion(steve, "narrative scenario");
        assertTrue(hasEmptyDomain(steve));

        Booted.run(console, ADMIN + "cursedenergy set Steve neutral");
        // A neutral type cannot get an Advanced Domain, and the refusal is the same text as for an
        // unknown Domain name.
        assertEquals("[console] Could not grant Domain 'advanced'. Use empty or advanced.", Booted.run(console, ADMIN + "grant Steve advanced").get(0));
        // Training and survival progress are now met, which leaves Empty Domain mastery as the
        // only missing condition.
        Booted.run(console, ADMIN + "cursedenergy set Steve blazing", ADMIN + "progress add Steve training 100",
                ADMIN + "progress add Steve survived_other_seconds 1");
        assertFalse(Booted.run(console, ADMIN + "recheck Steve").contains("[to Steve] Advanced Domain: learned"), "Empty Domain is not mastered");
        // Setting mastery to 100 meets the last condition, so the next recheck grants the Advanced
        // Domain that matches the Blazing type.
        SkillAPI.getSkillsFrom(steve).getSkill(ModSkills.EMPTY_DOMAIN.get()).orElseThrow().setMastery(100);
        assertTrue(Booted.run(console, ADMIN + "recheck Steve").contains("[to Steve] You learned your Blazing advanced Domain."));
    }
}
