/*
 * Builds the per-category page of the Regression Archive, where each archivable skill the player
 * has is a row that toggles its selection.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.config.RegressorConfig;
import com.jz.jeremistensura.skill.RegressorSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Regression Archive menus.
 */
public final class RegressorTensuraMenus {
    private RegressorTensuraMenus() {
    }

    /**
     * The player's skills of one category, each toggled in or out of the archive.
     */
    public static void openInitialCategory(ServerPlayer player, String category) {
        // A limit of zero or less means the category is not offered, and no menu opens.
        int limit = RegressorConfig.limit(category);
        if (limit <= 0) return;
        ListTag selected = RegressorSkill.selection(player, category);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String skill : RegressorSkill.archivable(player, category)) {
            // A skill counts as selected when the category's ListTag holds an equal StringTag; the
            // row's action 'toggle|<category>|<skill>' carries both names.
            entries.add(new TensuraListMenu.Entry((selected.contains(StringTag.valueOf(skill)) ? "[x] " : "[ ] ") + skill, "",
                    "toggle|" + category + "|" + skill));
        }
        entries.add(new TensuraListMenu.Entry("Back", "", "open_initial"));
        // The subtitle shows the count against the limit, e.g. three tags and a limit of five give
        // '3/5 selected'.
        TensuraListMenu.open(player, TensuraListMenu.Kind.REGRESSOR, "ARCHIVE: " + category.toUpperCase(Locale.ROOT),
                selected.size() + "/" + limit + " selected", entries);
    }
}
