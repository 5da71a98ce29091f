/*
 * Runs the single World Scenario and its schedule and resolves its outcome. start creates a run
 * tag holding the challenge id, deadline, member states and return positions; accept and decline
 * record answers; onDeath marks fallen members and counts qualifying kills. tick, once a second,
 * either settles the run through settle, which pays surviving online participants and then calls
 * end, or starts a new one after the configured interval. Data holds the run, the Regional
 * Scenario tags that RegionalScenarioManager ticks with the same settle and end helpers, and the
 * interval clock.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World (global) Scenarios: one at a time, offered to every eligible online player, who accepts or
 * declines; a grade's challenge runs for fifteen minutes and its EP and Probability pools are
 * shared by the participants who survive. Regional Scenarios run the same challenges around a
 * position (RegionalScenarioManager). A run is kept as a tag in the overworld's saved data.
 */
public final class WorldScenarioManager {
    /** The World Scenario dimension: it holds the raid arena around 0,8,0 and the Subway. */
    public static final ResourceKey<Level> WORLD_SCENARIO_ARENA = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "world_scenario_arena"));
    /**
     * Name of the saved-data file kept in the overworld's data storage.
     */
    private static final String FILE = "jeremis_tensura_world_scenarios";
    /**
     * Fifteen minutes in game ticks: 20 ticks per second × 60 × 15 = 18,000.
     */
    private static final long DURATION = 20L * 60L * 15L;
    /**
     * Member states stored as strings in a run's Members tag, keyed by player UUID; a missing key
     * reads as the empty string, meaning not joined.
     */
    private static final String ACCEPTED = "accepted";
    private static final String DECLINED = "declined";
    private static final String FALLEN = "fallen";
    /** The challenges of each grade, after the guidebook's Global Challenge Grades and Constellation Raids. */
    private static final List<Challenge> CHALLENGES = List.of(
            new Challenge("defeat_50_entities", Grade.F, "any", 50, 0, "Defeat 50 entities"),
            new Challenge("survive_15_minutes", Grade.F, "", 0, 0, "Survive fifteen minutes"),
            new Challenge("defeat_a_player", Grade.F, "player", 1, 0, "Defeat one player"),
            new Challenge("defeat_100_entities", Grade.D, "any", 100, 0, "Defeat 100 entities"),
            new Challenge("defeat_two_players", Grade.D, "player", 2, 0, "Defeat two players"),
            new Challenge("defeat_500k_player", Grade.C, "player", 1, 500_000, "Defeat a player with at least 500,000 EP"),
            new Challenge("defeat_1m_player", Grade.B, "player", 1, 1_000_000, "Defeat a player with at least 1,000,000 EP"),
            new Challenge("defeat_three_1m_players", Grade.A, "player", 3, 1_000_000, "Defeat three players with at least 1,000,000 EP"),
            new Challenge("defeat_five_1m_players", Grade.S, "player", 5, 1_000_000, "Defeat five players with at least 1,000,000 EP"),
            new Challenge("defeat_two_constellations", Grade.HISTORICAL, "jeremis_tensura:constellation_manifestation", 2, 0,
                    "Defeat two Constellations"),
            new Challenge("defeat_six_constellations", Grade.NARRATIVE, "jeremis_tensura:constellation_manifestation", 6, 0,
                    "Defeat six Constellations at once"),
            new Challenge("defeat_a_myth_constellation", Grade.MYTHICAL, "jeremis_tensura:constellation_manifestation", 1, 10_000_000,
                    "Defeat a Constellation with at least 10,000,000 EP"));

    private WorldScenarioManager() {
    }

    /** The grades a World Scenario can take, lowest first. */
    public enum Grade {
        /**
         * Declaration order is used by startAutomatic, which picks only among the first six
         * grades.
         */
        F, D, C, B, A, S, HISTORICAL, NARRATIVE, MYTHICAL
    }

    /** An empty target means a survival challenge; "any" is any living entity, "player" any player. */
    private record Challenge(String id, Grade grade, String target, int amount, double minEp, String label) {
    }

    public static int status(ServerPlayer player) {
        // Reads the status of the global run only, never a Regional Scenario.
        CompoundTag run = Data.get(player.server).global;
        if (run == null) return fail(player, "No World Scenario is active.");
        sendStatus(player, "WORLD SCENARIO", run);
        return 1;
    }

    /**
     * Joins the running World Scenario; with worldScenarioDimension on, the player is taken to the
     * arena and brought back when it ends.
     */
    public static int accept(ServerPlayer player) {
        // join refuses and messages when there is no run or the player already answered, so no
        // second teleport or return point can be made.
        CompoundTag run = join(player, ACCEPTED);
        if (run == null) return 0;
        ServerLevel arena = player.server.getLevel(WORLD_SCENARIO_ARENA);
        // The return point is stored only when the player is actually moved, and end brings back
        // only players holding one who are still in the arena.
        if (player.server.getGameRules().getBoolean(ModGameRules.WORLD_SCENARIO_DIMENSION) && arena != null) {
            CompoundTag back = new CompoundTag();
            back.putString("Dimension", player.level().dimension().location().toString());
            back.putDouble("X", player.getX());
            back.putDouble("Y", player.getY());
            back.putDouble("Z", player.getZ());
            run.getCompound("Returns").put(player.getStringUUID(), back);
            // Arrival point inside the arena at 0.5, 8, 0.5, keeping the player's facing.
            player.teleportTo(arena, 0.5D, 8.0D, 0.5D, Set.of(), player.getYRot(), player.getXRot());
        }
        player.sendSystemMessage(Component.literal("You accepted the World Scenario: " + challenge(run).label() + ".")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int decline(ServerPlayer player) {
        if (join(player, DECLINED) == null) return 0;
        player.sendSystemMessage(Component.literal("You declined the World Scenario.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /** Records the player's answer to the World Scenario; null, after telling them why, when there is none or they answered already. */
    private static CompoundTag join(ServerPlayer player, String state) {
        Data data = Data.get(player.server);
        CompoundTag run = data.global;
        // A member with any stored state, including fallen, counts as having answered and cannot
        // change it.
        String current = run == null ? "" : members(run).getString(player.getStringUUID());
        if (run == null || !current.isEmpty()) {
            fail(player, run == null ? "No World Scenario is active." : "You have already " + current + " this World Scenario.");
            return null;
        }
        // Writes into the run tag held by Data, which is then marked dirty so the answer is saved.
        members(run).putString(player.getStringUUID(), state);
        data.setDirty();
        return run;
    }

    public static int adminStatus(CommandSourceStack source) {
        Data data = Data.get(source.getServer());
        CompoundTag run = data.global;
        String regional = " Regional Scenarios: " + data.regional.size() + ".";
        if (run == null) {
            // Ticks until the next automatic start, clamped at zero; shown in minutes rounded up,
            // e.g. 1,300 ticks give (1,300 + 1,199) / 1,200 = 2 minutes.
            long next = Math.max(0L, data.since + interval(source.getServer()) - source.getServer().overworld().getGameTime());
            source.sendSuccess(() -> Component.literal("No World Scenario is active."
                    + (data.since < 0L ? "" : " Next automatic start in " + (next + 1199L) / 1200L + " minute(s).") + regional), false);
            return 0;
        }
        Challenge challenge = challenge(run);
        // Remaining time in whole seconds, zero once the deadline has passed.
        long left = Math.max(0L, run.getLong("Deadline") - source.getServer().overworld().getGameTime()) / 20L;
        source.sendSuccess(() -> Component.literal("World Scenario " + challenge.grade() + " (" + challenge.id() + "): "
                + challenge.label() + " • " + progress(run) + " • " + left + "s left • " + count(run, ACCEPTED) + " accepted, "
                + count(run, DECLINED) + " declined, " + count(run, FALLEN) + " fallen." + regional).withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * The server argument is not read; the list depends only on the grade.
     */
    public static List<String> challengeNames(MinecraftServer server, String grade) {
        return challengeNames(grade);
    }

    public static List<String> challengeNames(String grade) {
        Grade parsed = grade(grade);
        // An unknown grade parses to null, which no challenge has, so the list is empty.
        return CHALLENGES.stream().filter(challenge -> challenge.grade() == parsed).map(Challenge::id).toList();
    }

    /**
     * Offers a World Scenario of the grade to every eligible online player. The selection is
     * "random", "elimination", "survival" or a challenge id of that grade. 0 while scenarios or
     * World Scenarios are off, while one is active, with no eligible player or with no matching
     * challenge.
     */
    public static int start(MinecraftServer server, String grade, String selection, ServerPlayer source) {
        Data data = Data.get(server);
        // Nothing starts while the gate or the feature config is off, or while a run is already
        // active.
        if (!ScenarioRules.enabled(server) || !FeatureConfig.worldScenariosEnabled() || data.global != null) return 0;
        // Creative and spectator players are not counted as eligible or sent the offer.
        List<ServerPlayer> eligible = server.getPlayerList().getPlayers().stream()
                .filter(player -> !player.isCreative() && !player.isSpectator()).toList();
        CompoundTag run = newRun(grade, selection, server.overworld().getRandom());
        // An unknown grade or selection, or no eligible player, leaves the data unchanged.
        if (run == null || eligible.isEmpty()) return 0;
        // The deadline is fixed at start in overworld game time, which settle compares against.
        run.putLong("Deadline", server.overworld().getGameTime() + DURATION);
        data.global = run;
        data.setDirty();
        Challenge challenge = challenge(run);
        for (ServerPlayer player : eligible) {
            player.sendSystemMessage(Component.literal("[WORLD SCENARIO] " + challenge.grade() + " • " + challenge.label()
                    + " • 15 minutes. /jeremistensura scenario global accept or decline").withStyle(ChatFormatting.GOLD));
        }
        return 1;
    }

    public static int start(MinecraftServer server, String grade) {
        return start(server, grade, "random", null);
    }

    /** A random grade from F to S, as the automatic schedule starts them. */
    public static int startAutomatic(MinecraftServer server) {
        // nextInt(S.ordinal() + 1) is nextInt(6), so HISTORICAL, NARRATIVE and MYTHICAL are never
        // chosen automatically.
        return start(server, Grade.values()[server.overworld().getRandom().nextInt(Grade.S.ordinal() + 1)].name());
    }

    public static boolean hasActive(MinecraftServer server) {
        return Data.get(server).global != null;
    }

    /**
     * Ends the World Scenario without reward or penalty when it matches the grade and the
     * selection ("all", its challenge id or its type).
     */
    public static int cancel(MinecraftServer server, String grade, String selection, ServerPlayer source) {
        Data data = Data.get(server);
        CompoundTag run = data.global;
        // The match test uses the same grade and selection rules as newRun, with "all" matching
        // any.
        if (run == null || !matches(challenge(run), grade, selection)) return 0;
        // Members are told and arena participants brought back before the run is dropped; no
        // results are queued and no rewards are paid.
        end(server, run, "The World Scenario was cancelled by an administrator. No reward or penalty applies.");
        data.global = null;
        // Resetting the clock makes the next automatic start wait a full interval from the
        // cancellation.
        data.since = server.overworld().getGameTime();
        data.setDirty();
        return 1;
    }

    public static int worldBossAreaStatus(ServerPlayer player) {
        CompoundTag area = Data.get(player.server).bossArea;
        if (area == null) return fail(player, "No world boss area is set.");
        player.sendSystemMessage(Component.literal("World boss area: " + area.getInt("X1") + ", " + area.getInt("Z1") + " to "
                + area.getInt("X2") + ", " + area.getInt("Z2") + ".").withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int clearWorldBossArea(ServerPlayer player) {
        Data data = Data.get(player.server);
        if (data.bossArea == null) return fail(player, "No world boss area is set.");
        data.bossArea = null;
        data.setDirty();
        player.sendSystemMessage(Component.literal("World boss area cleared.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    public static int setWorldBossArea(ServerPlayer player, int x1, int z1, int x2, int z2) {
        Data data = Data.get(player.server);
        CompoundTag area = new CompoundTag();
        // Corners are normalised so X1/Z1 hold the minimum and X2/Z2 the maximum, e.g. (10, -5, 2,
        // 7) is stored as 2, -5 to 10, 7.
        area.putInt("X1", Math.min(x1, x2));
        area.putInt("Z1", Math.min(z1, z2));
        area.putInt("X2", Math.max(x1, x2));
        area.putInt("Z2", Math.max(z1, z2));
        data.bossArea = area;
        data.setDirty();
        return worldBossAreaStatus(player);
    }

    /**
     * Once a second: the running World Scenario settles, or the next one starts once
     * worldScenarioIntervalMinutes have passed since the last ended; the Regional Scenarios tick.
     * Disabled scenarios end without outcome.
     */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Runs only on ticks divisible by 20, once a second.
        if (now % 20L != 0L) return;
        Data data = Data.get(server);
        boolean enabled = ScenarioRules.enabled(server);
        // settle is evaluated only while scenarios are enabled; when disabled the run ends without
        // settling, so no rewards are paid.
        if (data.global != null && (!enabled || settle(server, data.global, "World Scenario"))) {
            if (!enabled) end(server, data.global, "The World Scenario was cancelled because scenarios were disabled.");
            data.global = null;
            // Either way the interval clock restarts from the moment the run ended.
            data.since = now;
        } else if (data.global == null && enabled && FeatureConfig.worldScenariosEnabled()) {
            // The first enabled tick only starts the clock, so the first automatic scenario waits
            // a full interval; a failed automatic start also restarts the clock rather than
            // retrying every second.
            if (data.since < 0L) data.since = now;
            else if (now >= data.since + interval(server) && startAutomatic(server) == 0) data.since = now;
        }
        // Regional Scenarios tick with the same enabled flag whether or not a global run exists.
        RegionalScenarioManager.tick(server, data, enabled);
        // Marked dirty every second because settle and the regional tick may have changed run tags
        // in place.
        data.setDirty();
    }

    /**
     * A participant who dies has fallen and gets no share; a kill by a participant that the
     * challenge asks for counts for every run the killer takes part in.
     */
    public static void onDeath(LivingEntity victim, Entity attacker) {
        MinecraftServer server = victim.getServer();
        if (server == null) return;
        Data data = Data.get(server);
        // runs() returns the live tags, so the changes below are written straight into the saved
        // data.
        for (CompoundTag run : data.runs()) {
            // Only accepted members become fallen; a decliner or non-member dying changes nothing.
            if (victim instanceof ServerPlayer player && ACCEPTED.equals(members(run).getString(player.getStringUUID()))) {
                members(run).putString(player.getStringUUID(), FALLEN);
                player.sendSystemMessage(Component.literal("You have fallen and will receive no share of this scenario's reward.")
                        .withStyle(ChatFormatting.RED));
            }
            Challenge challenge = challenge(run);
            // Only a killer who still has accepted status counts, self-kills are excluded, and
            // counts() decides whether the victim qualifies.
            if (attacker instanceof ServerPlayer killer && killer != victim && ACCEPTED.equals(members(run).getString(killer.getStringUUID()))
                    && counts(challenge, victim)) {
                // One kill raises the progress of every run that accepts it, because the loop
                // covers all of them.
                run.putInt("Progress", run.getInt("Progress") + 1);
                killer.displayClientMessage(Component.literal(challenge.label() + ": " + progress(run)).withStyle(ChatFormatting.AQUA), true);
            }
        }
        // Marked dirty even when no run changed.
        data.setDirty();
    }

    /** A new run of the grade's challenge named by the selection, or null for an unknown grade or selection. */
    static CompoundTag newRun(String grade, String selection, RandomSource random) {
        Grade parsed = grade(grade);
        // With "random" the whole grade pool is kept; otherwise the selection must be "all", a
        // challenge id or the challenge type, e.g. "elimination" at F keeps defeat_50_entities and
        // defeat_a_player.
        List<Challenge> pool = CHALLENGES.stream().filter(challenge -> challenge.grade() == parsed
                && (selection.equalsIgnoreCase("random") || matches(challenge, "all", selection))).toList();
        // An unknown grade parses to null and matches nothing, which makes the pool empty.
        if (pool.isEmpty()) return null;
        CompoundTag run = new CompoundTag();
        // The random Id gives each run its own unique key for the completion story event.
        run.putUUID("Id", UUID.randomUUID());
        // Uniform pick from the filtered pool; Deadline and Progress are not set here.
        run.putString("Challenge", pool.get(random.nextInt(pool.size())).id());
        run.put("Members", new CompoundTag());
        run.put("Returns", new CompoundTag());
        return run;
    }

    static Grade grade(String name) {
        try {
            return Grade.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return null;
        }
    }

    static CompoundTag members(CompoundTag run) {
        return run.getCompound("Members");
    }

    static void sendStatus(ServerPlayer player, String kind, CompoundTag run) {
        Challenge challenge = challenge(run);
        // Seconds left, shown as minutes and seconds, e.g. 125 s shows as 2m 5s.
        long left = Math.max(0L, run.getLong("Deadline") - player.level().getGameTime()) / 20L;
        String state = members(run).getString(player.getStringUUID());
        player.sendSystemMessage(Component.literal("[" + kind + "] " + challenge.grade() + " • " + challenge.label())
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Progress: " + progress(run) + " • " + left / 60L + "m " + left % 60L + "s left • "
                + (state.isEmpty() ? "not joined" : state) + " • Reward pool: " + Math.round(WorldScenarioRewardConfig.ep(challenge.grade()))
                + " EP and " + Math.round(WorldScenarioRewardConfig.probability(challenge.grade())) + " Probability, shared by surviving participants.")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Ends the run when its kills are done, its whole party has fallen or its time is up (a
     * survival challenge is cleared then); true when it ended. Until then its participants see
     * its progress.
     */
    static boolean settle(MinecraftServer server, CompoundTag run, String kind) {
        Challenge challenge = challenge(run);
        // Survivors are online members still marked accepted; offline ones get no share.
        List<ServerPlayer> survivors = participants(server, run, ACCEPTED);
        // An empty target marks a survival challenge, whose progress counting never applies.
        boolean survival = challenge.target().isEmpty();
        // Remaining ticks may go negative once the deadline has passed.
        long left = run.getLong("Deadline") - server.overworld().getGameTime();
        // Checked in this order: enough kills clears an elimination at once; no accepted member
        // left but at least one fallen fails it; at the deadline only a survival challenge with an
        // online survivor clears; otherwise null keeps the run going. The counts include offline
        // members.
        Boolean cleared = !survival && run.getInt("Progress") >= challenge.amount() ? Boolean.TRUE
                : count(run, ACCEPTED) == 0 && count(run, FALLEN) > 0 ? Boolean.FALSE
                : left <= 0L ? (Boolean) (survival && !survivors.isEmpty()) : null;
        // A run nobody joined never fails early, because it has no fallen members; it lasts until
        // the deadline and then fails.
        if (cleared == null) {
            // The action-bar countdown rounds up to whole seconds: 21 ticks show 2s.
            for (ServerPlayer player : survivors) player.displayClientMessage(Component.literal(kind + " • " + challenge.label()
                    + " • " + progress(run) + " • " + (left + 19L) / 20L + "s").withStyle(ChatFormatting.AQUA), true);
            return false;
        }
        String grade = challenge.grade().name();
        String reward = "Shared pool of " + Math.round(WorldScenarioRewardConfig.ep(challenge.grade())) + " EP and "
                + Math.round(WorldScenarioRewardConfig.probability(challenge.grade())) + " Probability";
        // Fallen members get a failed result too, since only decliners are excluded from
        // participants.
        for (ServerPlayer player : participants(server, run, null)) {
            boolean share = cleared && survivors.contains(player);
            ScenarioTensuraMenus.queueResult(player, share, kind + " — " + challenge.label(), grade, challenge.label(),
                    (share ? "Cleared • " : "Failed • ") + progress(run), reward, "No share of the reward");
            // A share needs both a cleared run and accepted online status at settle time.
            if (!share) continue;
            // Pools are split evenly among online survivors, e.g. 900 EP across 3 survivors gives
            // 300 each; the list is non-empty whenever a share is paid.
            ScenarioStatRewardHelper.addCappedWorldScenarioExistencePoints(player, WorldScenarioRewardConfig.ep(challenge.grade()) / survivors.size());
            ConstellationData.addProbability(player, WorldScenarioRewardConfig.probability(challenge.grade()) / survivors.size());
            DomainManager.recordWorldScenarioCompletion(player, grade.toLowerCase(Locale.ROOT));
            NebulaManager.onScenarioCompleted(player, grade, true);
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, player)
                    .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "world_scenario/" + challenge.id()))
                    .grade(grade).unique("world:" + run.getUUID("Id")).build());
        }
        // end is passed no reason because queued results already carry the outcome; callers clear
        // the run from Data.
        end(server, run, null);
        return true;
    }

    /** Tells the run's online members why it ended, if a reason is given, and brings arena participants back. */
    static void end(MinecraftServer server, CompoundTag run, String reason) {
        // Does not remove the run; callers clear it from Data.
        for (ServerPlayer player : participants(server, run, null)) {
            if (reason != null) player.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.YELLOW));
            // A missing entry reads as an empty tag, which means the player has no return point.
            CompoundTag back = run.getCompound("Returns").getCompound(player.getStringUUID());
            ServerLevel level = back.isEmpty() ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(back.getString("Dimension"))));
            // Players who already left the arena are not moved back.
            if (level != null && player.level().dimension().equals(WORLD_SCENARIO_ARENA)) {
                player.teleportTo(level, back.getDouble("X"), back.getDouble("Y"), back.getDouble("Z"), Set.of(),
                        player.getYRot(), player.getXRot());
            }
        }
    }

    /** The online members in that state, or every online member who joined when state is null. */
    private static List<ServerPlayer> participants(MinecraftServer server, CompoundTag run, String state) {
        List<ServerPlayer> players = new ArrayList<>();
        for (String id : members(run).getAllKeys()) {
            String current = members(run).getString(id);
            ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(id));
            // With state null, accepted and fallen members are included and decliners left out;
            // offline members are always skipped.
            if (player != null && (state == null ? !current.equals(DECLINED) : current.equals(state))) players.add(player);
        }
        return players;
    }

    private static boolean counts(Challenge challenge, LivingEntity victim) {
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        // "any" matches every living victim, "player" only players, and any other target must
        // equal the victim's entity type id; the empty survival target matches nothing.
        boolean target = challenge.target().equals("any") || challenge.target().equals("player") && victim instanceof ServerPlayer
                || challenge.target().equals(type);
        // The EP threshold is checked at the moment of death; challenges with minEp 0 accept any
        // victim that matches.
        return target && TensuraStorages.getExistenceFrom(victim).getEP() >= challenge.minEp();
    }

    private static boolean matches(Challenge challenge, String grade, String selection) {
        String type = challenge.target().isEmpty() ? "survival" : "elimination";
        // Grade and selection are compared ignoring case, and the type is "survival" for an empty
        // target and "elimination" otherwise.
        return (grade.equalsIgnoreCase("all") || grade.equalsIgnoreCase(challenge.grade().name()))
                && (selection.equalsIgnoreCase("all") || selection.equalsIgnoreCase(challenge.id()) || selection.equalsIgnoreCase(type));
    }

    private static Challenge challenge(CompoundTag run) {
        String id = run.getString("Challenge");
        // Throws when the stored id names no challenge in CHALLENGES.
        return CHALLENGES.stream().filter(challenge -> challenge.id().equals(id)).findFirst().orElseThrow();
    }

    private static String progress(CompoundTag run) {
        Challenge challenge = challenge(run);
        // Survival challenges show "survive" in place of a count.
        return challenge.target().isEmpty() ? "survive" : run.getInt("Progress") + " / " + challenge.amount();
    }

    /**
     * Counts every member in that state, whether online or not.
     */
    private static int count(CompoundTag run, String state) {
        return (int) members(run).getAllKeys().stream().filter(id -> members(run).getString(id).equals(state)).count();
    }

    private static long interval(MinecraftServer server) {
        // Minutes converted to ticks at 1,200 ticks per minute.
        return 1200L * server.getGameRules().getInt(ModGameRules.WORLD_SCENARIO_INTERVAL_MINUTES);
    }

    /**
     * Returns 0 so command handlers can return a refusal directly.
     */
    static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * The running World Scenario, the Regional Scenarios, the time the automatic interval counts
     * from (-1 until scenarios first run), the world boss area and whether the arena's
     * regeneration is queued.
     */
    static final class Data extends SavedData {
        /**
         * Data::new serves when no file exists yet; load reads an existing one.
         */
        private static final Factory<Data> FACTORY = new Factory<>(Data::new, Data::load);
        /**
         * Null while no World Scenario runs; this same tag is edited in place by join, accept and
         * onDeath.
         */
        CompoundTag global;
        /**
         * Regional run tags, handed to RegionalScenarioManager through the tick.
         */
        final List<CompoundTag> regional = new ArrayList<>();
        /**
         * Starts at -1 only for new data; a saved file always holds a Since value, which load
         * restores as written.
         */
        long since = -1L;
        CompoundTag bossArea;
        boolean resetPending;

        static Data get(MinecraftServer server) {
            // Always stored in the overworld, so every dimension shares one instance.
            return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
        }

        List<CompoundTag> runs() {
            // A new list each call, with the global run last, holding the same tag objects so
            // edits to them persist.
            List<CompoundTag> runs = new ArrayList<>(regional);
            if (global != null) runs.add(global);
            return runs;
        }

        /**
         * A missing Global or BossArea key leaves the field null, and a missing ResetPending reads
         * as false.
         */
        private static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            if (tag.contains("Global")) data.global = tag.getCompound("Global");
            ListTag regional = tag.getList("Regional", Tag.TAG_COMPOUND);
            for (int i = 0; i < regional.size(); i++) data.regional.add(regional.getCompound(i));
            data.since = tag.getLong("Since");
            if (tag.contains("BossArea")) data.bossArea = tag.getCompound("BossArea");
            data.resetPending = tag.getBoolean("ResetPending");
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Global and BossArea are written only when set, matching the contains checks in load.
            if (global != null) tag.put("Global", global);
            ListTag list = new ListTag();
            list.addAll(regional);
            tag.put("Regional", list);
            tag.putLong("Since", since);
            if (bossArea != null) tag.put("BossArea", bossArea);
            tag.putBoolean("ResetPending", resetPending);
            return tag;
        }
    }
}
