/*
 * Keeps each player's personal scenarios as an NBT list under PlayerPersisted. The list is
 * reloaded into fresh Scenario objects for every operation and written back whole after each
 * change. Commands and menus offer, accept, decline and cancel scenarios, and scenarios are built
 * from config sections, the built-in grade formulas, or the mod's named ones. The once-a-second
 * server tick and the death listener advance progress, show it on the action bar, and call finish.
 * finish removes the scenario, applies its rewards or penalties, and credits the sponsor. Because
 * every call reloads, a change only lasts if save runs on the same list it was made to.
 */
package com.jz.jeremistensura.scenario;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Personal and configured scenarios. init() also keeps block placing and explosions from
 * changing the Subway (Main Scenario #4). A player's scenarios are kept under PlayerPersisted,
 * one per name; an offered one waits for accept or decline, an active one runs to its deadline.
 */
public final class ScenarioManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisScenarios";
    /**
     * Guards init so a second call does not register the listeners twice.
     */
    private static boolean initialized;

    private ScenarioManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ScenarioManager::onBlockPlace);
        NeoForge.EVENT_BUS.addListener(ScenarioManager::onExplosion);
        NeoForge.EVENT_BUS.addListener(ScenarioManager::tick);
        // Registered at LOWEST priority so other listeners get a chance to cancel the death first;
        // onDeath ignores cancelled events.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ScenarioManager::onDeath);
    }

    /**
     * Refuses unknown or already active scenarios before checking the enable rule, so those
     * messages appear even while scenarios are disabled.
     */
    public static int accept(ServerPlayer player, String id) {
        List<Scenario> scenarios = scenarios(player);
        Scenario scenario = find(scenarios, id);
        if (scenario == null) return fail(player, "Unknown scenario: " + id + ".");
        if (!scenario.offered) return fail(player, "Scenario '" + scenario.title + "' is already active.");
        if (!ScenarioRules.requireEnabled(player)) return 0;
        scenario.offered = false;
        // The time limit starts at acceptance: deadline is set to the current game time plus
        // duration.
        scenario.deadline = player.level().getGameTime() + scenario.duration;
        if (ScenarioBossManager.shouldSpawnWave(scenario)) ScenarioBossManager.spawnWave(player, scenario);
        save(player, scenarios);
        player.sendSystemMessage(Component.literal("Accepted scenario '" + scenario.title + "'. Time limit: "
                + scenario.duration / 20L + "s.").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    /**
     * A running Main Scenario #1 is answered by its own refusal, since it cannot be forfeited.
     */
    public static int decline(ServerPlayer player, String id) {
        if (id.equalsIgnoreCase("main_1") && ProofOfValueManager.isActive(player)) return ProofOfValueManager.cancelForPlayer(player);
        // A scenario is matched by name, case-insensitively. Only an offered one can be declined,
        // and it is dropped with no outcome.
        List<Scenario> scenarios = scenarios(player);
        Scenario scenario = find(scenarios, id);
        if (scenario == null) return fail(player, "Unknown scenario: " + id + ".");
        if (!scenario.offered) return fail(player, "Scenario '" + scenario.title + "' is already active and cannot be declined.");
        scenarios.remove(scenario);
        save(player, scenarios);
        player.sendSystemMessage(Component.literal("Declined scenario '" + scenario.title + "'.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    public static int cancelGlobalConfigured(ServerPlayer player, String grade, String selection) {
        return cancel(player, grade, selection, true);
    }

    public static int cancelByAdmin(ServerPlayer player, String grade, String selection) {
        return cancel(player, grade, selection, false);
    }

    /**
     * "all" matches every grade or selection; a selection otherwise names the scenario or its type.
     */
    private static int cancel(ServerPlayer player, String grade, String selection, boolean globalOnly) {
        List<Scenario> scenarios = scenarios(player);
        int cancelled = 0;
        // Loops over a copy so matching scenarios can be removed from the list being saved.
        // Cleanup is called with false and no outcome lines are applied. Example: grade "all" with
        // selection "survival" cancels every survival scenario. The return value is the number
        // cancelled.
        for (Scenario scenario : List.copyOf(scenarios)) {
            if (globalOnly && !scenario.global) continue;
            if (!grade.equalsIgnoreCase("all") && !grade.equalsIgnoreCase(scenario.difficulty.name())) continue;
            if (!selection.equalsIgnoreCase("all") && !selection.equalsIgnoreCase(scenario.name)
                    && !selection.equalsIgnoreCase(scenario.type.name())) continue;
            scenarios.remove(scenario);
            ScenarioBossManager.cleanup(player, scenario, false);
            cancelled++;
            player.sendSystemMessage(Component.literal("Scenario '" + scenario.title
                    + "' was cancelled by an administrator. No reward or penalty applies.").withStyle(ChatFormatting.YELLOW));
        }
        if (cancelled > 0) save(player, scenarios);
        return cancelled;
    }

    /**
     * Offers or starts a scenario. Returns 0 while scenarios are disabled or when the player
     * already has one of the same name.
     */
    public static int start(ServerPlayer player, Scenario scenario, boolean offer, boolean global) {
        // Names are unique per player, compared case-insensitively, so a second scenario named
        // "Survival" is refused while "survival" exists.
        List<Scenario> scenarios = scenarios(player);
        if (!ScenarioRules.enabled(player) || find(scenarios, scenario.name) != null) return 0;
        scenario.offered = offer;
        scenario.global = global;
        // An offered scenario keeps deadline 0 until accept sets it. A started one gets its
        // deadline and any boss wave at once.
        scenario.deadline = offer ? 0L : player.level().getGameTime() + scenario.duration;
        if (!offer && ScenarioBossManager.shouldSpawnWave(scenario)) ScenarioBossManager.spawnWave(player, scenario);
        scenarios.add(scenario);
        save(player, scenarios);
        if (ScenarioTensuraMenus.chatNotificationsEnabled(player)) {
            player.sendSystemMessage(Component.literal("[SCENARIO] " + scenario.title + " — " + condition(scenario)
                    + (offer ? ". /jeremistensura scenario accept " + scenario.name + " or decline " + scenario.name : " has begun."))
                    .withStyle(ChatFormatting.GOLD));
        } else {
            String name = scenario.name;
            // Only the name is captured, and openCard reloads from the saved list, so the card
            // shows whatever state the scenario has when the queued opening runs.
            ScenarioTensuraMenus.queueOpen(player, current -> openCard(current, name));
        }
        return 1;
    }

    /**
     * A saved [custom.&lt;name&gt;] section as a scenario. A grade given here replaces the saved
     * one; a bad grade, type or number throws IllegalArgumentException.
     */
    public static Scenario fromConfig(String name, UnmodifiableConfig section, String grade) {
        Scenario scenario = new Scenario();
        scenario.id = UUID.randomUUID();
        scenario.name = name;
        scenario.title = section.getOrElse("title", name);
        // The grade argument wins over the section's grade, which defaults to F.
        scenario.difficulty = difficulty(grade == null ? section.getOrElse("grade", "F") : grade);
        // A missing type becomes "", and valueOf throws IllegalArgumentException for it.
        scenario.type = Scenario.Type.valueOf(section.<String>getOrElse("type", "").toUpperCase(Locale.ROOT));
        scenario.objective = section.getOrElse("target", "any");
        scenario.amount = section.<Number>getOrElse("amount", 1).doubleValue();
        // seconds becomes ticks. For example, 90 seconds gives 1800 ticks.
        scenario.duration = section.<Number>get("seconds").longValue() * 20L;
        // Reward and penalty lists are joined with "\n", one outcome per line, and finish splits
        // them apart again.
        scenario.rewards = String.join("\n", section.<List<String>>getOrElse("rewards", List.of()));
        scenario.penalties = String.join("\n", section.<List<String>>getOrElse("penalties", List.of()));
        return scenario;
    }

    /**
     * A built-in scenario of the named type, or of a random one: monsters to eliminate or time to
     * survive grow with the grade, as do the Coins; failure is death. Null for an unknown type or
     * grade.
     */
    public static Scenario builtIn(String selection, String grade, RandomSource random) {
        // difficulty and valueOf both throw IllegalArgumentException for unknown names, and the
        // catch turns that into null. "random" picks uniformly among the types.
        Scenario.Type[] types = Scenario.Type.values();
        Scenario scenario = new Scenario();
        try {
            scenario.difficulty = difficulty(grade);
            scenario.type = selection.equalsIgnoreCase("random") ? types[random.nextInt(types.length)]
                    : Scenario.Type.valueOf(selection.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        // Example for grade C: rank 3 gives level 4, so the scenario asks for 8 kills or 6 minutes
        // (7200 ticks) and rewards 400 coins.
        int level = scenario.difficulty.level + 1;
        scenario.id = UUID.randomUUID();
        scenario.name = scenario.type.name().toLowerCase(Locale.ROOT);
        scenario.title = (scenario.type == Scenario.Type.ELIMINATION ? "Elimination" : "Survival") + " — " + scenario.difficulty.name();
        scenario.objective = "monsters";
        scenario.amount = 2 * level;
        scenario.duration = 20L * 60L * (2 + level);
        scenario.rewards = "JT_REWARD|coins|" + 100 * level;
        scenario.penalties = "JT_PENALTY|death";
        return scenario;
    }

    /**
     * A scenario a Dokkaebi hosts for the target: a saved custom name or a built-in selection,
     * offered unless the host runs it themselves; its end counts in the host's record. 0 when it
     * can't start.
     */
    public static int startHosted(ServerPlayer host, ServerPlayer target, String grade, String selection) {
        Scenario scenario;
        try {
            // A custom section with that name takes precedence over built-in selections. A
            // RuntimeException from a bad section means nothing starts.
            scenario = HostingConfig.customScenario(selection).map(section -> fromConfig(selection, section, grade))
                    .orElseGet(() -> builtIn(selection, grade, target.getRandom()));
        } catch (RuntimeException invalid) {
            return 0;
        }
        if (scenario == null) return 0;
        scenario.sponsor = host.getUUID();
        // A target other than the host gets an offer. A host targeting themselves starts the
        // scenario as active at once.
        return start(target, scenario, target != host, false);
    }

    /**
     * One of the mod's own scenarios, such as Green Zone or the Theatre Dungeon: no failure penalty.
     */
    static Scenario named(String name, String title, Scenario.Type type, String objective, double amount,
                          Scenario.Difficulty difficulty, long duration, String rewards) {
        Scenario scenario = new Scenario();
        scenario.id = UUID.randomUUID();
        scenario.name = name;
        scenario.title = title;
        scenario.type = type;
        scenario.objective = objective;
        scenario.amount = amount;
        scenario.difficulty = difficulty;
        scenario.duration = duration;
        scenario.rewards = rewards;
        // The empty penalty string means failure applies no penalty lines.
        scenario.penalties = "";
        return scenario;
    }

    /**
     * Opens the card of the player's scenario with that name; false when there is none.
     */
    public static boolean openCard(ServerPlayer player, String id) {
        Scenario scenario = find(scenarios(player), id);
        if (scenario == null) return false;
        // Wrapping in an ArrayList gives a mutable copy, so removeIf and add below work.
        List<TensuraListMenu.Entry> entries = new ArrayList<>(List.of(
                info("CATEGORY", scenario.global ? "GLOBAL" : "PERSONAL"),
                info("DIFFICULTY", scenario.difficulty.name()),
                info("TIME LIMIT", scenario.duration / 20L + " SECONDS"),
                info("CLEAR CONDITION", condition(scenario)),
                info("REWARD", CustomScenarioOutcomes.describe(scenario.rewards)),
                info("PENALTY FOR FAILURE", CustomScenarioOutcomes.describe(scenario.penalties)),
                info("PROGRESS", progress(scenario))));
        // A run without a time limit (Integer.MAX_VALUE ticks, as the Theatre Dungeon's) shows none.
        if (scenario.duration == Integer.MAX_VALUE) entries.removeIf(entry -> entry.label().equals("TIME LIMIT"));
        // Only an offered scenario gets accept and decline buttons. Their actions carry the
        // scenario name after a "|".
        if (scenario.offered) {
            entries.add(new TensuraListMenu.Entry("ACCEPT", "", "scenario_accept|" + scenario.name, "minecraft:lime_dye"));
            entries.add(new TensuraListMenu.Entry("DECLINE", "", "scenario_decline|" + scenario.name, "minecraft:red_dye"));
        }
        entries.add(new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow"));
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, scenario.title.toUpperCase(Locale.ROOT),
                scenario.offered ? "OFFERED" : "ACTIVE", "personal_scenario", entries);
        return true;
    }

    /**
     * One terminal entry per offered or active scenario, viewed by name.
     */
    public static List<TensuraListMenu.Entry> inboxEntries(ServerPlayer player) {
        // Follows the saved order of the player's list. Each entry's action is "view|" plus the
        // scenario name.
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (Scenario scenario : scenarios(player)) {
            entries.add(new TensuraListMenu.Entry(scenario.title, (scenario.offered ? "Offered" : "Active") + " • "
                    + scenario.difficulty.name() + " • " + scenario.name, "view|" + scenario.name, "minecraft:paper"));
        }
        return entries;
    }

    /**
     * Once a second: disabled scenarios end without outcome, active ones show their progress and
     * end at their deadline, cleared if they were survival scenarios. A boss wave is watched and
     * clears its scenario once every boss is defeated.
     */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs only on ticks where overworld game time is a multiple of 20, so about once a
        // second.
        if (server.overworld().getGameTime() % 20L != 0L) return;
        boolean enabled = ScenarioRules.enabled(server);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            List<Scenario> scenarios = scenarios(player);
            for (Scenario scenario : List.copyOf(scenarios)) {
                if (!enabled) {
                    // Each cancelled scenario is saved out of the list before cleanup runs.
                    scenarios.remove(scenario);
                    save(player, scenarios);
                    ScenarioBossManager.cleanup(player, scenario, false);
                    player.sendSystemMessage(Component.literal("Scenario '" + scenario.title
                            + "' was cancelled because scenarios were disabled.").withStyle(ChatFormatting.GRAY));
                    continue;
                }
                if (scenario.offered) continue;
                // tickWave returns the progress to add for a tracked boss wave. The wave clears
                // its scenario as soon as progress reaches amount, even before the deadline.
                if (!ScenarioBossManager.tracked(scenario).isEmpty()) {
                    scenario.progress += ScenarioBossManager.tickWave(player, scenario);
                    save(player, scenarios);
                    if (scenario.progress >= scenario.amount) {
                        finish(player, scenarios, scenario, true);
                        continue;
                    }
                }
                long remaining = Math.max(0L, scenario.deadline - player.level().getGameTime());
                // (remaining + 19) / 20 rounds up to whole seconds. For example, 21 ticks shows 2s
                // and 0 ticks shows 0s.
                player.displayClientMessage(Component.literal(scenario.title + " • " + progress(scenario)
                        + (scenario.duration == Integer.MAX_VALUE ? "" : " • " + (remaining + 19L) / 20L + "s")).withStyle(ChatFormatting.AQUA), true);
                // Reaching the deadline clears a survival scenario and fails an elimination one.
                if (remaining == 0L) finish(player, scenarios, scenario, scenario.type == Scenario.Type.SURVIVAL);
            }
        }
    }

    /**
     * A kill counts for the killer's elimination scenarios whose target it matches; a player's
     * death fails their survival scenarios; a boss's death is noted for the wave that tracks it.
     */
    private static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        LivingEntity victim = event.getEntity();
        // Self-kills do not count. Each matching active elimination scenario of the killer gains
        // one, so a single kill can advance several scenarios.
        if (event.getSource().getEntity() instanceof ServerPlayer killer && killer != victim) {
            List<Scenario> scenarios = scenarios(killer);
            for (Scenario scenario : List.copyOf(scenarios)) {
                if (scenario.offered || scenario.type != Scenario.Type.ELIMINATION || !matches(scenario.objective, victim)) continue;
                // The Theatre Dungeon counts only the Master spawned for its own run.
                if (scenario.name.equals(TheatreDungeonManager.NAME) && !(victim instanceof NpcIncarnationEntity npc
                        && npc.scenarioId().filter(scenario.id::equals).isPresent())) continue;
                scenario.progress++;
                save(killer, scenarios);
                killer.displayClientMessage(Component.literal(scenario.title + ": " + progress(scenario))
                        .withStyle(ChatFormatting.AQUA), true);
                if (scenario.progress >= scenario.amount) finish(killer, scenarios, scenario, true);
            }
        }
        if (victim instanceof ServerPlayer player) {
            List<Scenario> scenarios = scenarios(player);
            for (Scenario scenario : List.copyOf(scenarios)) {
                // Any death of the player fails every active survival scenario they hold, whoever
                // caused it.
                if (!scenario.offered && scenario.type == Scenario.Type.SURVIVAL) finish(player, scenarios, scenario, false);
            }
        }
        // A boss's owner is resolved only while that player is online. Deaths caused by cleanup
        // are excluded, so they are never noted for the wave.
        ServerPlayer owner = ScenarioBossManager.isScenarioBoss(victim) && !ScenarioBossManager.isCleanupDeath(victim)
                ? victim.getServer().getPlayerList().getPlayer(ScenarioBossManager.ownerId(victim)) : null;
        if (owner != null) {
            for (Scenario scenario : scenarios(owner)) {
                if (scenario.id.equals(ScenarioBossManager.scenarioId(victim))) ScenarioBossManager.notePotentialDeath(scenario, victim);
            }
        }
    }

    /**
     * The scenario is removed before its outcome applies, so a death penalty cannot end it twice.
     */
    private static void finish(ServerPlayer player, List<Scenario> scenarios, Scenario scenario, boolean success) {
        scenarios.remove(scenario);
        save(player, scenarios);
        // Cleanup gets true on failure and false on success.
        ScenarioBossManager.cleanup(player, scenario, !success);
        ScenarioTensuraMenus.queueResult(player, success, scenario.title, scenario.difficulty.name(), condition(scenario),
                success ? "Cleared • " + progress(scenario) : "Failed • " + progress(scenario),
                CustomScenarioOutcomes.describe(scenario.rewards), CustomScenarioOutcomes.describe(scenario.penalties));
        // Each "\n"-separated line of the rewards or penalties is applied separately.
        for (String line : (success ? scenario.rewards : scenario.penalties).split("\n")) CustomScenarioOutcomes.apply(player, line);
        // The host's record is updated only if the sponsor is online when the scenario ends.
        ServerPlayer host = scenario.sponsor == null ? null : player.server.getPlayerList().getPlayer(scenario.sponsor);
        if (host != null) ConstellationData.recordHostedScenario(host, success);
    }

    private static boolean matches(String target, Entity victim) {
        // "any" matches every victim. "monsters" matches anything implementing Enemy. Otherwise
        // the target must equal the entity type's registry id, such as "minecraft:zombie".
        return target.equals("any") || target.equals("monsters") && victim instanceof Enemy
                || target.equals(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString());
    }

    private static String condition(Scenario scenario) {
        return scenario.type == Scenario.Type.SURVIVAL ? "Survive for " + scenario.duration / 20L + " seconds"
                : "Eliminate " + Math.round(scenario.amount) + " " + scenario.objective;
    }

    private static String progress(Scenario scenario) {
        // A survival scenario shows "survive". Otherwise progress and amount are rounded, for
        // example "3 / 8".
        return scenario.type == Scenario.Type.SURVIVAL ? "survive" : Math.round(scenario.progress) + " / " + Math.round(scenario.amount);
    }

    private static Scenario.Difficulty difficulty(String grade) {
        return Scenario.Difficulty.valueOf(grade.toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the first scenario whose name matches case-insensitively, or null.
     */
    private static Scenario find(List<Scenario> scenarios, String id) {
        for (Scenario scenario : scenarios) if (scenario.name.equalsIgnoreCase(id)) return scenario;
        return null;
    }

    private static List<Scenario> scenarios(ServerPlayer player) {
        // A player with no saved data gets an empty list. Every call builds new objects, so edits
        // must be passed to save.
        ListTag tags = player.getPersistentData().getCompound(PLAYER_PERSISTED).getList(DATA, Tag.TAG_COMPOUND);
        List<Scenario> scenarios = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) scenarios.add(Scenario.load(tags.getCompound(i)));
        return scenarios;
    }

    /**
     * Other entries under PlayerPersisted are kept; only the scenario list is replaced.
     */
    private static void save(ServerPlayer player, List<Scenario> scenarios) {
        ListTag tags = new ListTag();
        for (Scenario scenario : scenarios) tags.add(scenario.save());
        CompoundTag root = player.getPersistentData();
        // The existing compound is copied, changed and put back, which also creates it on first
        // save.
        CompoundTag persisted = root.getCompound(PLAYER_PERSISTED).copy();
        persisted.put(DATA, tags);
        root.put(PLAYER_PERSISTED, persisted);
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        // The "noop" action makes these rows display-only.
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    /**
     * Returns 0 so a command reports failure after the red message.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Placement is cancelled outright wherever the Subway protects the block.
        if (event.getLevel() instanceof Level level && SubwayScenarioManager.protectsBlock(level, event.getPos())) event.setCanceled(true);
    }

    private static void onExplosion(ExplosionEvent.Detonate event) {
        Entity source = event.getExplosion().getDirectSourceEntity();
        // Only protected blocks are taken out of the affected list, so the rest of the explosion
        // still takes effect.
        event.getAffectedBlocks().removeIf(pos -> SubwayScenarioManager.blocksEntityGriefing(source, event.getLevel(), pos));
    }
}
