/*
 * Boots a server per test in a temporary run directory and drives the mod's game rules through
 * console commands, checking the reported lines. The first test sets and reads back every rule
 * held by ModGameRules. The second checks that bad input and non-operators are refused and that
 * the refused commands leave the defaults unchanged.
 */
package com.jz.jeremistensura.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Booted;
import host.Console;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModGameRulesTest {
    @TempDir
    Path run;

    @Test
    void everyRuleCanBeReadAndSetByCommand() throws IllegalAccessException {
        Console console = Booted.start(run);
        int rules = 0;
        // Every public field is read with get(null), so each must be static and hold a
        // GameRules.Key, or the cast on the next line throws.
        for (Field field : ModGameRules.class.getFields()) {
            GameRules.Key<?> key = (GameRules.Key<?>) field.get(null);
            // A fresh default value of the rule's type decides the test value: boolean rules get
            // "true" and all others get "7", which every integer rule accepts.
            String value = key.getType().create() instanceof GameRules.BooleanValue ? "true" : "7";
            List<String> out = Booted.run(console, "/gamerule " + key.getId() + " " + value, "/gamerule " + key.getId());
            assertEquals(List.of("[console] Gamerule " + key.getId() + " is now set to: " + value,
                    "[console] Gamerule " + key.getId() + " is currently set to: " + value), out);
            rules++;
        }
        // Pins the number of public rule fields at 29, so adding or removing a rule without
        // updating this test fails here.
        assertEquals(29, rules);
    }

    @Test
    void unknownRulesBadValuesAndNonOpsAreRefused() {
        Console console = Booted.start(run);
        List<String> out = Booted.run(console, "join Steve", "/gamerule maxEPOn true", "/gamerule maxEpSet many",
                "/gamerule maxEpOn maybe", "@Steve /gamerule maxEpOn true", "/gamerule maxEpOn", "/gamerule maxEpSet");
        // "maxEPOn" differs from the real "maxEpOn" only in case, so the rule lookup is
        // case-sensitive and the command must not be read as a gamerule change.
        assertTrue(out.get(1).startsWith("[console] ") && !out.get(1).contains("Gamerule"), out.get(1));
        assertEquals("[console] Expected integer", out.get(2));
        assertEquals("[console] Invalid bool, expected true or false but found 'maybe'", out.get(3));
        assertEquals("[to Steve] You do not have permission to use 'gamerule'", out.get(4));
        // The last two reads prove that none of the refused commands changed anything: maxEpOn
        // keeps false and maxEpSet keeps 10000000.
        assertEquals("[console] Gamerule maxEpOn is currently set to: false", out.get(5));
        assertEquals("[console] Gamerule maxEpSet is currently set to: 10000000", out.get(6));
    }
}
