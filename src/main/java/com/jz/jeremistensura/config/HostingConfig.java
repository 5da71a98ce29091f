/*
 * Loads the hosting file with NPC Sponsor and personal-scenario defaults and gives its values by
 * grade to the sponsor and scenario code. Saved custom scenarios are kept as subsections under the
 * custom key. Admin commands come in through the public start, offer, delete, run and create
 * methods. The last two parse a one-line definition with parseDefinition into a section holding
 * grade, type, seconds, encoded reward and penalty strings, title and name. Saved sections are
 * written to the file at once, and ScenarioManager.fromConfig turns a section into a Scenario each
 * time one is started.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosting settings in config/jeremis_tensura-hosting.toml: NPC Sponsor gifts, personal scenario
 * objectives, targets, time limits, rewards and Favor, and the saved [custom.&lt;name&gt;]
 * scenarios. Lists of three values are read by grade: Historical, Narrative, Mythical.
 */
public final class HostingConfig {
    private static final String FILE = "jeremis_tensura-hosting.toml";
    private static final Logger LOGGER = LoggerFactory.getLogger(HostingConfig.class);
    /**
     * Lowercase names of Scenario.Type, used as the accepted type words in definitions, in
     * suggestions and in admin selections.
     */
    private static final List<String> TYPES = Arrays.stream(Scenario.Type.values()).map(type -> type.name().toLowerCase(Locale.ROOT)).toList();
    /**
     * Replaced on each load; every getter reads whatever config was loaded last, so nothing here
     * works before the first load.
     */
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
        // enabledNpcObjectives matches these names case-insensitively against
        // NpcSponsorManager.Objective, so removing a name leaves that objective out of the enabled
        // set.
        defaults.put("npc_scenarios.objectives", List.of("KILL", "BOSS", "GAIN_EP", "SURVIVE", "LOW_HP", "TRAVEL"));
        defaults.put("npc_scenarios.targets.kill", List.of(10, 25, 50));
        defaults.put("npc_scenarios.targets.boss", List.of(1, 2, 3));
        defaults.put("npc_scenarios.targets.gain_ep", List.of(10000, 50000, 250000));
        defaults.put("npc_scenarios.targets.survive", List.of(600, 900, 1200));
        defaults.put("npc_scenarios.targets.low_hp", List.of(60, 120, 180));
        defaults.put("npc_scenarios.targets.travel", List.of(1000, 2500, 5000));
        // Minutes per grade; npcTimeLimitTicks converts them to game ticks.
        defaults.put("npc_scenarios.time_limit_minutes", List.of(20, 30, 40));
        defaults.put("npc_scenarios.reward_weights.ep", 40);
        defaults.put("npc_scenarios.reward_weights.mp", 30);
        defaults.put("npc_scenarios.reward_weights.item", 20);
        defaults.put("npc_scenarios.reward_weights.ability", 10);
        defaults.put("npc_scenarios.rewards.ep", List.of(10000, 50000, 250000));
        defaults.put("npc_scenarios.rewards.mp", List.of(5000, 25000, 125000));
        defaults.put("npc_scenarios.rewards.item", List.of(4, 8, 16));
        // npcRewardAmount reads the requested_rewards lists when requested is true and the rewards
        // lists otherwise.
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
        // valueOf throws IllegalArgumentException for a name that isn't an Objective constant, so
        // one misspelled entry makes the whole call fail.
        for (String name : config.<List<String>>get("npc_scenarios.objectives")) {
            enabled.add(NpcSponsorManager.Objective.valueOf(name.toUpperCase(Locale.ROOT)));
        }
        return enabled;
    }

    public static double npcObjectiveTarget(NpcSponsorManager.Objective objective, int grade) {
        // The objective's lowercase name picks the targets key, and grade picks the entry of that
        // list.
        return TomlFiles.getDouble(config, "npc_scenarios.targets." + objective.name().toLowerCase(Locale.ROOT), grade);
    }

    public static long npcTimeLimitTicks(int grade) {
        // There are 1200 ticks per minute at 20 ticks a second, so a 30-minute limit becomes 36000
        // ticks. The cast drops any fraction of a tick left by a non-whole minute value.
        return (long) (TomlFiles.getDouble(config, "npc_scenarios.time_limit_minutes", grade) * 1200D);
    }

    public static int npcRewardWeight(String reward) {
        return TomlFiles.getInt(config, "npc_scenarios.reward_weights." + reward);
    }

    public static double npcRewardAmount(String reward, int grade, boolean requested) {
        // With the defaults, requested gives the first grade entry 7500 EP instead of 10000.
        return TomlFiles.getDouble(config, "npc_scenarios." + (requested ? "requested_rewards." : "rewards.") + reward, grade);
    }

    public static String npcItemRewardId() {
        return config.get("npc_scenarios.item_reward");
    }

    public static int npcProbabilityReward(int grade) {
        // The cast truncates, so a configured 2000.9 becomes 2000; the Favor getters below do the
        // same.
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
        // A missing custom table gives an empty list rather than null.
        if (custom != null) custom.entrySet().forEach(entry -> names.add(entry.getKey()));
        return names;
    }

    public static Optional<Config> customScenario(String name) {
        Config custom = config.get("custom");
        // The name is passed as a one-element path, so a name containing dots is looked up as one
        // key instead of being split into nested tables. A null name or a missing custom table
        // gives empty.
        return custom == null || name == null ? Optional.empty() : Optional.ofNullable(custom.get(List.of(name)));
    }

    /**
     * Suggested selections for an admin start: random, the built-in types and the saved names.
     */
    public static List<String> adminScenarioSelections() {
        // The order is random first, then the built-in types, then the saved names. A saved name
        // equal to a type appears twice.
        List<String> selections = new ArrayList<>(TYPES);
        selections.add(0, "random");
        selections.addAll(customScenarioNames());
        return selections;
    }

    public static int startCustomNow(ServerPlayer player, String name, String grade, boolean global) {
        Scenario scenario = saved(name, grade);
        // A missing or invalid saved scenario returns 0 without starting anything; global is
        // passed on to ScenarioManager.start unchanged.
        return scenario == null ? 0 : ScenarioManager.start(player, scenario, false, global);
    }

    /**
     * The saved scenario of that name, or null when there is none or its section is invalid.
     */
    private static Scenario saved(String name, String grade) {
        try {
            // Any runtime exception from fromConfig is logged with the scenario's name and becomes
            // null. Callers therefore treat a bad section the same as a missing one.
            return customScenario(name).map(section -> ScenarioManager.fromConfig(name, section, grade)).orElse(null);
        } catch (RuntimeException invalid) {
            LOGGER.warn("Custom scenario {} is invalid: {}", name, invalid.toString());
            return null;
        }
    }

    /**
     * A saved name starts that scenario; otherwise "random" or a built-in type starts one of the
     * grade's built-in scenarios.
     */
    public static int startAdminScenario(ServerPlayer player, String grade, String selection) {
        // Saved names are checked first, so a custom scenario named random or after a type starts
        // instead of the built-in choice. An admin start is never global.
        if (customScenario(selection).isPresent()) return startCustomNow(player, selection, grade, false);
        Scenario scenario = ScenarioManager.builtIn(selection, grade, player.getRandom());
        // A null from builtIn returns 0 without starting anything.
        return scenario == null ? 0 : ScenarioManager.start(player, scenario, false, false);
    }

    public static int offerAdminCustomScenario(ServerPlayer host, ServerPlayer target, String name) {
        Scenario scenario = saved(name, null);
        if (scenario == null) {
            host.sendSystemMessage(Component.literal("Unknown or invalid custom scenario: " + name + ".").withStyle(ChatFormatting.RED));
            return 0;
        }
        String targetName = target.getGameProfile().getName();
        // Among this class's calls to start, only this one passes true as the third argument. A 0
        // result covers every refusal by start, so the message names all the refusals together.
        if (ScenarioManager.start(target, scenario, true, false) == 0) {
            host.sendSystemMessage(Component.literal("Could not offer '" + name + "' to " + targetName
                    + ": scenarios are disabled or it is already offered or active.").withStyle(ChatFormatting.RED));
            return 0;
        }
        host.sendSystemMessage(Component.literal("Offered custom scenario '" + name + "' to " + targetName + ".")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int deleteCustomScenario(CommandSourceStack source, String name) {
        if (customScenario(name).isEmpty()) {
            source.sendFailure(Component.literal("Unknown custom scenario: " + name + "."));
            return 0;
        }
        // Removed by a two-element path, so a name with dots matches the key that
        // createCustomScenarioFromCommand wrote.
        config.remove(List.of("custom", name));
        config.save();
        source.sendSuccess(() -> Component.literal("Deleted custom scenario '" + name + "'; current runs remain active.")
                .withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    public static int runUnsavedScenario(CommandSourceStack source, Collection<ServerPlayer> targets, String definition) {
        Config section = parseOrReport(source, definition);
        if (section == null) return 0;
        int started = 0;
        for (ServerPlayer player : targets) {
            // A new Scenario is built from the same section for each target, with a null grade.
            // started sums what start returns for each player, and that sum is both reported and
            // returned.
            started += ScenarioManager.start(player, ScenarioManager.fromConfig(section.get("name"), section, null), false, false);
        }
        // Copied into an effectively final local, because the message lambda can't capture the
        // changing counter.
        int count = started;
        source.sendSuccess(() -> Component.literal("Started unsaved scenario '" + section.get("title") + "' for "
                + count + " player(s).").withStyle(ChatFormatting.AQUA), true);
        return started;
    }

    /**
     * Saves or replaces the [custom.&lt;name&gt;] section that the definition describes.
     */
    public static int createCustomScenarioFromCommand(CommandSourceStack source, String definition) {
        Config section = parseOrReport(source, definition);
        if (section == null) return 0;
        // The name becomes the table key and is taken out of the stored section. An existing table
        // of that name is replaced as a whole, not merged.
        String name = section.remove("name");
        config.set(List.of("custom", name), section);
        config.save();
        source.sendSuccess(() -> Component.literal("Saved custom scenario '" + name + "' to config/" + FILE + ".")
                .withStyle(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * Completes the definition's last word: a grade first, then the types, keywords and outcome
     * kinds.
     */
    public static CompletableFuture<Suggestions> suggestCustomDefinition(CommandContext<CommandSourceStack> context,
                                                                         SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        // cut is the index just after the last space, or 0 while the first word is still being
        // typed. For example, "narrative elim" gives cut 10 and last "elim", so the suggestion is
        // "narrative elimination".
        int cut = typed.lastIndexOf(' ') + 1;
        String last = typed.substring(cut).toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>(TYPES);
        words.addAll(List.of("reward", "coins", "item", "skill", "story", "AND", "time", "fail", "death", "eploss",
                "coinloss", "randomskillloss", "storyloss"));
        if (cut == 0) words = Arrays.stream(Scenario.Difficulty.values()).map(grade -> grade.name().toLowerCase(Locale.ROOT)).toList();
        // Candidates are lowercased only for the prefix test, so "an" still offers AND in
        // capitals. Each suggestion keeps the text typed before cut.
        for (String word : words) if (word.toLowerCase(Locale.ROOT).startsWith(last)) builder.suggest(typed.substring(0, cut) + word);
        return builder.buildFuture();
    }

    /**
     * Reads "&lt;grade&gt; [&lt;internal name&gt; ["&lt;title&gt;"]] &lt;type&gt; &lt;args&gt; reward
     * &lt;type&gt; &lt;value&gt; [AND ...] time &lt;seconds&gt; fail &lt;penalty&gt; [AND ...]" into a
     * [custom] section plus its "name". The message of the IllegalArgumentException says what is
     * wrong.
     */
    private static Config parseDefinition(String definition) {
        Deque<String> words = new ArrayDeque<>();
        // A double-quoted run becomes one word, without its quotes and with its spaces kept, so a
        // title can contain spaces. Every other word is split on whitespace.
        Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(definition);
        while (word.find()) words.add(word.group(1) != null ? word.group(1) : word.group(2));
        Config section = config.createSubConfig();
        String grade = next(words, "Missing grade.");
        // Grades match Difficulty names ignoring case and are stored uppercased below.
        if (Arrays.stream(Scenario.Difficulty.values()).noneMatch(value -> value.name().equalsIgnoreCase(grade))) {
            throw new IllegalArgumentException("Unknown grade '" + grade + "'. Use f, e, d, c, b, a, s, historical, narrative or mythical.");
        }
        String name = null;
        String title = null;
        // Up to two words that aren't type names become the name and then the title. The loop
        // stops at the first type word or once a title is read. For example, s arena "Final Trial"
        // elimination gives name arena and title Final Trial. A third non-type word would be read
        // as the type and rejected.
        while (!words.isEmpty() && !TYPES.contains(words.peek().toLowerCase(Locale.ROOT)) && title == null) {
            if (name == null) name = words.poll();
            else title = words.poll();
        }
        String type = next(words, "Missing scenario type. Use " + String.join(" or ", TYPES) + ".").toLowerCase(Locale.ROOT);
        if (!TYPES.contains(type)) throw new IllegalArgumentException("Unknown scenario type '" + type + "'. Use " + String.join(" or ", TYPES) + ".");
        section.set("grade", grade.toUpperCase(Locale.ROOT));
        section.set("type", type);
        // Only elimination takes extra arguments: a target id, stored as typed, and a count of at
        // least 1.
        if (type.equals("elimination")) {
            section.set("target", next(words, "Elimination needs a target and a count, for example elimination minecraft:zombie 3."));
            section.set("amount", number(next(words, "Elimination needs a count after its target."), "count"));
        }
        expect(words, "reward", "Missing reward. Use reward <coins|item|skill|story> <value> [AND ...].");
        List<String> rewards = new ArrayList<>();
        do {
            String kind = next(words, "Missing reward type after 'reward' or 'AND'.").toLowerCase(Locale.ROOT);
            switch (kind) {
                // Rewards are stored as pipe-separated strings, so coins 500 becomes
                // JT_REWARD|coins|500.
                case "coins" -> rewards.add("JT_REWARD|coins|" + number(next(words, "Missing Coin amount."), "Coin amount"));
                case "item" -> {
                    String item = next(words, "Missing item ID.");
                    // A count is read only when the next word is all digits, and the count is 1
                    // otherwise. So item minecraft:diamond AND gives
                    // JT_REWARD|item|minecraft:diamond|1. A count of 0 passes the digit test but
                    // is then rejected by number.
                    String count = !words.isEmpty() && words.peek().matches("\\d+") ? "|" + number(words.poll(), "item count") : "|1";
                    rewards.add("JT_REWARD|item|" + item + count);
                }
                // Skill and story ids are stored as typed, without checking that they exist.
                case "skill", "story" -> rewards.add("JT_REWARD|" + kind + "|" + next(words, "Missing " + kind + " ID."));
                default -> throw new IllegalArgumentException("Unknown reward type '" + kind + "'. Use coins, item, skill or story.");
            }
        } while (!words.isEmpty() && words.peek().equalsIgnoreCase("AND") && words.poll() != null);
        expect(words, "time", "Missing time. Use time <seconds>.");
        section.set("seconds", number(next(words, "Missing seconds after 'time'."), "time"));
        expect(words, "fail", "Missing failure penalty. Use fail <death|eploss|coinloss|randomskillloss|storyloss>.");
        List<String> penalties = new ArrayList<>();
        do {
            String kind = next(words, "Missing penalty after 'fail' or 'AND'.").toLowerCase(Locale.ROOT);
            switch (kind) {
                case "death", "randomskillloss" -> penalties.add("JT_PENALTY|" + kind);
                case "eploss", "coinloss" -> penalties.add("JT_PENALTY|" + kind + "|" + number(next(words, "Missing " + kind + " amount."), kind + " amount"));
                // The story id is optional: when nothing or AND follows, random is stored instead.
                case "storyloss" -> penalties.add("JT_PENALTY|storyloss|" + (words.isEmpty() || words.peek().equalsIgnoreCase("AND") ? "random" : words.poll()));
                default -> throw new IllegalArgumentException("Unknown penalty '" + kind + "'. Use death, eploss, coinloss, randomskillloss or storyloss.");
            }
        } while (!words.isEmpty() && words.peek().equalsIgnoreCase("AND") && words.poll() != null);
        // Leftover words are an error, so a typo after the penalties doesn't pass unnoticed.
        if (!words.isEmpty()) throw new IllegalArgumentException("Unexpected '" + words.peek() + "' after the penalty.");
        // Without a name the key is type_grade, such as elimination_b for grade b. A given name is
        // lowercased, and its spaces, which can only come from quotes, become underscores.
        section.set("name", name == null ? type + "_" + grade.toLowerCase(Locale.ROOT) : name.toLowerCase(Locale.ROOT).replace(' ', '_'));
        // The title falls back first to the name as typed, before lowercasing, and then to generic
        // text.
        section.set("title", title != null ? title : name != null ? name : "Custom " + type + " scenario");
        section.set("rewards", rewards);
        section.set("penalties", penalties);
        return section;
    }

    private static Config parseOrReport(CommandSourceStack source, String definition) {
        try {
            return parseDefinition(definition);
        } catch (IllegalArgumentException invalid) {
            // Only IllegalArgumentException is caught, and the message shown is the one thrown by
            // the parsing helpers.
            source.sendFailure(Component.literal("Invalid scenario definition: " + invalid.getMessage()));
            return null;
        }
    }

    private static String next(Deque<String> words, String missing) {
        // Consumes the next word, or fails with the caller's message when none is left.
        if (words.isEmpty()) throw new IllegalArgumentException(missing);
        return words.poll();
    }

    private static void expect(Deque<String> words, String keyword, String missing) {
        // Keywords match ignoring case, and a wrong word and a missing word both give the same
        // message.
        if (!next(words, missing).equalsIgnoreCase(keyword)) throw new IllegalArgumentException(missing);
    }

    private static long number(String text, String what) {
        try {
            long value = Long.parseLong(text);
            // Zero, negative numbers, non-numeric text and values beyond the long range all end in
            // the same message below.
            if (value >= 1L) return value;
        } catch (NumberFormatException ignored) {
            // Reported below, as for a value below 1.
        }
        throw new IllegalArgumentException("The " + what + " must be a whole number of at least 1, not '" + text + "'.");
    }
}
