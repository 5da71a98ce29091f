/*
 * Checks that CustomScenarioOutcomes.apply turns pipe-separated outcome lines into their effects
 * on a joined player. The checked effects are coin, item and skill rewards, coin, EP, random-skill
 * and death penalties, and a tithe that reduces coin rewards. Each test boots a fresh console in
 * its own temporary run directory. It reads the printed output through Booted.STARTS, so the last
 * element is the most recent line shown to a player or the console.
 */
package com.jz.jeremistensura.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import com.jz.jeremistensura.nebula.CoinManager;
import host.Console;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomScenarioOutcomesTest {
    /**
     * Shared by the reward and penalty tests, which must grant and then check or remove the same
     * skill id.
     */
    private static final ResourceLocation SWORD_PERFECTION = ResourceLocation.parse("jeremis_tensura:sword_perfection");

    @TempDir
    Path run;

    /**
     * Returns the newest printed line; it throws if nothing has been printed yet, so call it only
     * after an outcome that reports something.
     */
    private String lastLine() {
        return Booted.STARTS.get(Booted.STARTS.size() - 1);
    }

    @Test
    void eachRewardKindIsGrantedAndABadLineNamesItsKind() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        ServerPlayer steve = console.player("Steve");
        CustomScenarioOutcomes.apply(steve, "JT_REWARD|coins|40");
        assertEquals(40L, CoinManager.balance(steve));
        CustomScenarioOutcomes.apply(steve, "JT_REWARD|item|jeremis_tensura:axe_mystery_box");
        // The box goes to an otherwise empty inventory, so the test expects a stack of one in slot
        // 0.
        assertEquals(1, steve.getInventory().getItem(0).getCount());
        CustomScenarioOutcomes.apply(steve, "JT_REWARD|skill|" + SWORD_PERFECTION);
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(SWORD_PERFECTION).isPresent());
        // Granting a skill the player already has is not an error line; it reports that the skill
        // could not be learned.
        CustomScenarioOutcomes.apply(steve, "JT_REWARD|skill|" + SWORD_PERFECTION);
        assertEquals("[to Steve] Scenario Skill reward could not be learned.", lastLine());
        // These cover a zero coin amount, an item line with an extra field, and an unknown reward
        // kind; each must be refused and named.
        for (String bad : List.of("JT_REWARD|coins|0", "JT_REWARD|item|minecraft:no_such_item|2", "JT_REWARD|gold|5")) {
            CustomScenarioOutcomes.apply(steve, bad);
            // The split pattern escapes the bar because an unescaped bar in a regex is an empty
            // alternation and would split between every character. Element 1 is the kind, so the
            // expected endings are "coins", "item" and "gold".
            assertEquals("[to Steve] Unable to apply configured scenario outcome: " + bad.split("\\|")[1], lastLine());
        }
        // The balance is still 40, so the refused "coins|0" line changed nothing.
        assertEquals(40L, CoinManager.balance(steve));
    }

    @Test
    void aCoinRewardUnderTheBanquetTitheIsPaidLessTheTitheWithoutAnError() {
        Console console = Booted.start(run);
        Booted.run(console, "join Steve");
        ServerPlayer steve = console.player("Steve");
        // Setting this persisted flag puts Steve under the tithe before the reward is applied.
        steve.getPersistentData().getCompound("PlayerPersisted").putBoolean("JeremisBanquetCoinDebt", true);
        // Records how many lines have been printed so far, so the later comparison shows that the
        // reward printed nothing.
        int printed = Booted.STARTS.size();
        CustomScenarioOutcomes.apply(steve, "JT_REWARD|coins|100");
        // A 100-coin reward under the tithe leaves a balance of 80, with 20 withheld.
        assertEquals(80L, CoinManager.balance(steve));
        assertEquals(printed, Booted.STARTS.size());
    }

    @Test
    void eachPenaltyKindTakesItsLoss() {
        Console console = Booted.start(run);
        // Setup gives Steve 50 coins, 1000 EP and two skills, so each penalty has something to
        // take.
        Booted.run(console, "join Steve", "/jeremistensura admin coins set Steve 50", "ep Steve 1000",
                "skill Steve learn " + SWORD_PERFECTION, "skill Steve learn jeremis_tensura:reader");
        ServerPlayer steve = console.player("Steve");
        // 50 minus 20 leaves 30.
        CustomScenarioOutcomes.apply(steve, "JT_PENALTY|coinloss|20");
        assertEquals(30L, CoinManager.balance(steve));
        // 1000 minus 300 leaves 700 EP.
        CustomScenarioOutcomes.apply(steve, "JT_PENALTY|eploss|300");
        assertEquals(700D, TensuraStorages.getExistenceFrom(steve).getEP());
        // Steve holds two skills, and the expected result is that sword_perfection is removed
        // while reader stays.
        CustomScenarioOutcomes.apply(steve, "JT_PENALTY|randomskillloss");
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(SWORD_PERFECTION).isEmpty());
        assertTrue(SkillAPI.getSkillsFrom(steve).getSkill(ResourceLocation.parse("jeremis_tensura:reader")).isPresent());
        CustomScenarioOutcomes.apply(steve, "JT_PENALTY|death");
        assertTrue(steve.isDeadOrDying());
    }
}
