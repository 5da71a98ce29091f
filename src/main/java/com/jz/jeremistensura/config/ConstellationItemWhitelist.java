/*
 * Loads the item whitelist file, with allow_all defaulting to true and an empty item list, and
 * answers per-item checks from the loaded config. load must run before isAllowed, because config
 * stays null until then.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * config/constellation_item_whitelist.toml: which items may be sent, listed, used as
 * player-Constellation scenario rewards or requested as NPC Sponsor item rewards. With
 * {@code allow_all = true} every item is allowed; otherwise only the listed item ids.
 */
public final class ConstellationItemWhitelist {
    private static final String FILE = "constellation_item_whitelist.toml";
    private static CommentedFileConfig config;

    private ConstellationItemWhitelist() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("allow_all", true);
        defaults.put("items", List.of());
        config = TomlFiles.load(FILE, defaults);
    }

    public static boolean isAllowed(ResourceLocation id) {
        // allow_all short-circuits the list lookup. Otherwise the id must match an entry exactly
        // in its full namespace:path form, such as minecraft:diamond.
        return config.<Boolean>get("allow_all") || config.<List<String>>get("items").contains(id.toString());
    }
}
