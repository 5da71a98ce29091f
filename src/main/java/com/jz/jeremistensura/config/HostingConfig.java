package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hosting settings in config/jeremis_tensura-hosting.toml: NPC Sponsor gifts, personal scenario
 * objectives, targets, time limits, rewards and Favor, and the saved [custom.&lt;name&gt;]
 * scenarios. Lists of three values are read by grade: Historical, Narrative, Mythical.
 */
public final class HostingConfig {
    private static final String FILE = "jeremis_tensura-hosting.toml";
    private static CommentedFileConfig config;

    private HostingConfig() {
    }

    public static void load() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("gift.favor_cost", 250);
        defaults.put("gift.weights.low_magisteel", 40);
        defaults.put("gift.weights.high_magisteel", 30);
        defaults.put("gift.weights.mithril", 20);
        defaults.put("gift.weights.orichalcum", 10);
        defaults.put("npc_scenarios.objectives", List.of("KILL", "BOSS", "GAIN_EP", "SURVIVE", "LOW_HP", "TRAVEL"));
        defaults.put("npc_scenarios.targets.kill", List.of(10, 25, 50));
        defaults.put("npc_scenarios.targets.boss", List.of(1, 2, 3));
        defaults.put("npc_scenarios.targets.gain_ep", List.of(10000, 50000, 250000));
        defaults.put("npc_scenarios.targets.survive", List.of(600, 900, 1200));
        defaults.put("npc_scenarios.targets.low_hp", List.of(60, 120, 180));
        defaults.put("npc_scenarios.targets.travel", List.of(1000, 2500, 5000));
        defaults.put("npc_scenarios.time_limit_minutes", List.of(20, 30, 40));
        defaults.put("npc_scenarios.reward_weights.ep", 40);
        defaults.put("npc_scenarios.reward_weights.mp", 30);
        defaults.put("npc_scenarios.reward_weights.item", 20);
        defaults.put("npc_scenarios.reward_weights.ability", 10);
        defaults.put("npc_scenarios.rewards.ep", List.of(10000, 50000, 250000));
        defaults.put("npc_scenarios.rewards.mp", List.of(5000, 25000, 125000));
        defaults.put("npc_scenarios.rewards.item", List.of(4, 8, 16));
        defaults.put("npc_scenarios.requested_rewards.ep", List.of(7500, 37500, 187500));
        defaults.put("npc_scenarios.requested_rewards.mp", List.of(3750, 18750, 93750));
        defaults.put("npc_scenarios.requested_rewards.item", List.of(2, 4, 8));
        defaults.put("npc_scenarios.item_reward", "minecraft:diamond");
        defaults.put("npc_scenarios.probability_reward", List.of(2000, 5000, 12500));
        defaults.put("npc_scenarios.favor_gain_min", List.of(40, 50, 60));
        defaults.put("npc_scenarios.favor_gain_max", List.of(60, 75, 90));
        defaults.put("npc_scenarios.favor_loss_min", List.of(10, 15, 20));
        defaults.put("npc_scenarios.favor_loss_max", List.of(20, 30, 40));
        config = TomlFiles.load(FILE, defaults);
    }

    /**
     * The item whitelist is reloaded with the hosting file, as the reload command reports.
     */
    public static void reload() {
        load();
        ConstellationItemWhitelist.load();
    }

    public static int giftFavorCost() {
        return TomlFiles.getInt(config, "gift.favor_cost");
    }

    public static int giftWeight(String material) {
        return TomlFiles.getInt(config, "gift.weights." + material);
    }

    public static Set<NpcSponsorManager.Objective> enabledNpcObjectives() {
        Set<NpcSponsorManager.Objective> enabled = EnumSet.noneOf(NpcSponsorManager.Objective.class);
        for (String name : config.<List<String>>get("npc_scenarios.objectives")) {
            enabled.add(NpcSponsorManager.Objective.valueOf(name.toUpperCase(Locale.ROOT)));
        }
        return enabled;
    }

    public static double npcObjectiveTarget(NpcSponsorManager.Objective objective, int grade) {
        return TomlFiles.getDouble(config, "npc_scenarios.targets." + objective.name().toLowerCase(Locale.ROOT), grade);
    }

    public static long npcTimeLimitTicks(int grade) {
        return (long) (TomlFiles.getDouble(config, "npc_scenarios.time_limit_minutes", grade) * 1200D);
    }

    public static int npcRewardWeight(String reward) {
        return TomlFiles.getInt(config, "npc_scenarios.reward_weights." + reward);
    }

    public static double npcRewardAmount(String reward, int grade, boolean requested) {
        return TomlFiles.getDouble(config, "npc_scenarios." + (requested ? "requested_rewards." : "rewards.") + reward, grade);
    }

    public static String npcItemRewardId() {
        return config.get("npc_scenarios.item_reward");
    }

    public static int npcProbabilityReward(int grade) {
        return (int) TomlFiles.getDouble(config, "npc_scenarios.probability_reward", grade);
    }

    public static int npcFavorGainMin(int grade) {
        return (int) TomlFiles.getDouble(config, "npc_scenarios.favor_gain_min", grade);
    }

    public static int npcFavorGainMax(int grade) {
        return (int) TomlFiles.getDouble(config, "npc_scenarios.favor_gain_max", grade);
    }

    public static int npcFavorLossMin(int grade) {
        return (int) TomlFiles.getDouble(config, "npc_scenarios.favor_loss_min", grade);
    }

    public static int npcFavorLossMax(int grade) {
        return (int) TomlFiles.getDouble(config, "npc_scenarios.favor_loss_max", grade);
    }

    /**
     * Names of the saved [custom.&lt;name&gt;] sections, in file order.
     */
    public static List<String> customScenarioNames() {
        Config custom = config.get("custom");
        List<String> names = new ArrayList<>();
        if (custom != null) custom.entrySet().forEach(entry -> names.add(entry.getKey()));
        return names;
    }

    public static Optional<Config> customScenario(String name) {
        Config custom = config.get("custom");
        return custom == null || name == null ? Optional.empty() : Optional.ofNullable(custom.get(List.of(name)));
    }

    public static List<String> adminScenarioSelections() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int startCustomNow(ServerPlayer player, String name, String grade, boolean global) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int startAdminScenario(ServerPlayer player, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int offerAdminCustomScenario(ServerPlayer host, ServerPlayer target, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int deleteCustomScenario(CommandSourceStack source, String name) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int runUnsavedScenario(CommandSourceStack source, Collection<ServerPlayer> targets, String definition) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int createCustomScenarioFromCommand(CommandSourceStack source, String definition) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static CompletableFuture<Suggestions> suggestCustomDefinition(CommandContext<CommandSourceStack> context,
                                                                         SuggestionsBuilder builder) {
        throw new UnsupportedOperationException("not written yet");
    }
}
