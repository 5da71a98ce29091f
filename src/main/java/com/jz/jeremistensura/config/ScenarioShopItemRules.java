/*
 * Decides which items the Dokkaebi Bag sells and what each one costs, from a file that is read
 * lazily. rules() loads the file and fills in missing defaults on first use. reload drops the
 * loaded copy so the next call reads the disk again. The setters change one value in memory and
 * save it. If the write fails they restore the previous value and rethrow the error as
 * IOException, so memory never gets ahead of the file.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Item rules and prices of the Dokkaebi Bag in config/jeremis_tensura-shop-items.toml. An item is
 * sold when it is not blacklisted and either listed under allowed_items, or in an allowed namespace
 * and not one of the built-in technical or creative-only items. It costs its entry under [prices],
 * else default_price Coins.
 */
public final class ScenarioShopItemRules {
    private static final String FILE = "jeremis_tensura-shop-items.toml";
    /**
     * These items are refused even in an allowed namespace. Listing an item under allowed_items
     * lifts this block, but a blacklist entry does not.
     */
    private static final Set<String> BUILT_IN_BLOCKED = Set.of(
            "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block",
            "minecraft:command_block_minecart", "minecraft:barrier", "minecraft:structure_block",
            "minecraft:structure_void", "minecraft:jigsaw", "minecraft:debug_stick", "minecraft:light",
            "minecraft:bedrock", "minecraft:spawner", "minecraft:knowledge_book");
    /**
     * Null means "not loaded yet". Every read goes through rules(), which fills this field.
     */
    private static CommentedFileConfig config;

    private ScenarioShopItemRules() {
    }

    /**
     * The file is read on first use.
     */
    private static CommentedFileConfig rules() {
        if (config == null) {
            Map<String, Object> defaults = new LinkedHashMap<>();
            defaults.put("allowed_namespaces", List.of("minecraft", "tensura", "jeremis_tensura"));
            defaults.put("allowed_items", List.of());
            defaults.put("blacklist", List.of());
            defaults.put("default_price", 100);
            // The prices table starts empty, so every item falls back to default_price until the
            // host adds an entry.
            defaults.put("prices", Config.inMemory());
            defaults.put("resistance_training_price", 5000);
            defaults.put("unique_reroll_probability", 10000);
            config = TomlFiles.load(FILE, defaults);
        }
        return config;
    }

    /**
     * Read again on next use.
     */
    public static void reload() {
        config = null;
    }

    /**
     * Coins for one item.
     */
    public static long price(ResourceLocation id) {
        // The path is a list so that the whole id, such as "minecraft:diamond", stays one key
        // inside [prices] even if it contains dots. With no entry, that item costs the default of
        // 100.
        Number price = rules().get(List.of("prices", id.toString()));
        // Any numeric entry is accepted. A fractional price such as 12.9 is truncated to 12 by
        // longValue.
        return (price == null ? rules().<Number>get("default_price") : price).longValue();
    }

    public static long resistanceTrainingPrice() {
        return rules().<Number>get("resistance_training_price").longValue();
    }

    public static double uniqueRerollProbability() {
        return TomlFiles.getDouble(rules(), "unique_reroll_probability");
    }

    public static boolean isAllowed(ResourceLocation id) {
        String key = id.toString();
        // The checks run in order: blacklist first, then the explicit allow list, then the
        // namespace rule. For example, "minecraft:barrier" passes only if it is listed under
        // allowed_items. "othermod:sword" is refused unless it is listed, because "othermod" is
        // not an allowed namespace.
        if (rules().<List<String>>get("blacklist").contains(key)) return false;
        if (rules().<List<String>>get("allowed_items").contains(key)) return true;
        return !BUILT_IN_BLOCKED.contains(key) && rules().<List<String>>get("allowed_namespaces").contains(id.getNamespace());
    }

    /**
     * Adds or removes the item in the configured blacklist and saves the file. When the save fails
     * the rules in memory are left as they were.
     */
    public static void setBlacklisted(ResourceLocation id, boolean blocked) throws IOException {
        // The list is copied before it is changed, so the old list is still the one held in memory
        // when save needs to restore it.
        List<String> after = new ArrayList<>(rules().<List<String>>get("blacklist"));
        // The id is removed first so that blocking an item twice still leaves only one entry.
        after.remove(id.toString());
        if (blocked) after.add(id.toString());
        save(List.of("blacklist"), after);
    }

    /**
     * Sets the item's Coin price and saves the file, keeping the old price when the save fails.
     */
    public static void setPrice(ResourceLocation id, long coins) throws IOException {
        save(List.of("prices", id.toString()), coins);
    }

    /**
     * set returns the previous value at the path. A null previous value means the key was absent,
     * so on failure the key is removed rather than set to null. rules() has already filled config
     * by the time config.save runs.
     */
    private static void save(List<String> path, Object value) throws IOException {
        Object before = rules().set(path, value);
        try {
            config.save();
        } catch (WritingException exception) {
            if (before == null) config.remove(path);
            else config.set(path, before);
            throw new IOException(exception);
        }
    }
}
