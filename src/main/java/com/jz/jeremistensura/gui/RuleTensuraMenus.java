/*
 * Lists every rule in RuleManager.RULES for a player holding the Rulebook skill, and turns clicks
 * back into applying or reversing a rule. open and handle share the 'rule|<id>' action format, and
 * handle reopens the menu after each change so the 'In force.' markers stay current.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.rule.RuleManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Rule menus: the Rulebook's RULE menu. A click writes the rule, its reverse button reverses it.
 */
public final class RuleTensuraMenus {
    private RuleTensuraMenus() {
    }

    public static void open(ServerPlayer player) {
        Optional<ManasSkillInstance> rulebook = RuleManager.rulebook(player);
        if (rulebook.isEmpty()) return;
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // Each RULES value is read as a title at index 0 and a description at index 1; active
        // rules get 'In force.' before the description.
        RuleManager.RULES.forEach((id, rule) -> entries.add(new TensuraListMenu.Entry(rule[0],
                (RuleManager.isActive(rulebook.get(), id) ? "In force. " : "") + rule[1], "rule|" + id)));
        // entries.size() equals the number of rules, e.g. with 6 rules the subtitle says 'plus 6'.
        TensuraListMenu.open(player, TensuraListMenu.Kind.RULE, "RULEBOOK", "Click to write a rule; its number plus " + entries.size() + " reverses it.", entries);
    }

    public static boolean handle(ServerPlayer player, String action) {
        // Split with no limit, so 'rule|<id>|__reverse' gives three parts.
        String[] parts = action.split("\\|");
        Optional<ManasSkillInstance> rulebook = RuleManager.rulebook(player);
        // Malformed actions, ids not in RULES and players without the Rulebook return false with
        // no change.
        if (parts.length < 2 || !parts[0].equals("rule") || !RuleManager.RULES.containsKey(parts[1]) || rulebook.isEmpty()) return false;
        // Only a third part equal to '__reverse' reverses; any other extra part still applies the
        // rule.
        if (parts.length > 2 && parts[2].equals("__reverse")) RuleManager.reverse(player, rulebook.get(), parts[1]);
        else RuleManager.apply(player, rulebook.get(), parts[1]);
        open(player);
        return true;
    }
}
