/*
 * Spawns, tracks and removes the hostile bosses of boss-type scenarios. spawnExact and spawnWave
 * choose entity ids or constellations by difficulty, place each boss near the owning player or the
 * sponsor, tag its persistent data, and record its UUID both in the scenario's semicolon-joined
 * trackedEntities string and in a per-scenario BossWatch. tickWave is then called repeatedly: it
 * refreshes each watch from the live entity, drives targeting, movement and close attacks, adopts
 * a lookalike entity when a tracked UUID vanishes, and returns how many bosses it counted as
 * defeated. cleanup ends the wave. The static watch and boss bar maps are shared by all scenarios
 * and are reset when a different server instance appears.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.npc.ConstellationBossCombat;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;
import com.jz.jeremistensura.starstream.NpcDokkaebiManager;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class ScenarioBossManager {
    /**
     * Persistent-data keys written onto each boss by prepareBoss and replaceTracked; the static
     * readers further down (isScenarioBoss, scenarioId, ownerId, isCleanupDeath) use them to
     * recognise a boss and find its scenario and owner.
     */
    static final String TAG_SCENARIO_BOSS = "JeremisScenarioBoss";
    static final String TAG_SCENARIO_ID = "JeremisScenarioBossScenario";
    static final String TAG_OWNER = "JeremisScenarioBossOwner";
    static final String TAG_CLEANUP = "JeremisScenarioBossCleanup";
    static final String TAG_CONSTELLATION = "JeremisScenarioBossConstellation";

    /**
     * Candidate entity ids for A-grade waves; randomAvailable chooses among the ones present in
     * the entity registry.
     */
    private static final List<String> A_GRADE = List.of(
            "tensura_neb:rimuru_ogre_fight",
            "tensura:charybdis");

    private static final List<String> S_GRADE = List.of(
            "tensura_neb:carrion",
            "tensura:hinata_sakaguchi");

    /**
     * Always spawned first, at offset index 0, in a HISTORICAL wave, before one A-grade and one
     * S-grade boss.
     */
    private static final String LUMINOUS = "tensura_neb:luminous_valentine";

    /**
     * Pool for NARRATIVE waves, picked uniformly; SECRETIVE_PLOTTER is not in it, so the plotter's
     * boosted stats and damage only occur in MYTHICAL waves.
     */
    private static final List<NpcConstellation> NARRATIVE = List.of(
            NpcConstellation.MASS_PRODUCTION_MAKER,
            NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING,
            NpcConstellation.DEMON_LIKE_JUDGE_OF_FIRE,
            NpcConstellation.ABYSSAL_BLACK_FLAME_DRAGON,
            NpcConstellation.SUPREME_GOD_OF_LIGHT,
            NpcConstellation.PRISONER_OF_THE_GOLDEN_HEADBAND);

    private static final List<NpcConstellation> MYTHICAL = List.of(
            NpcConstellation.FATHER_OF_THE_RICH_NIGHT,
            NpcConstellation.SCRIBE_OF_HEAVEN,
            NpcConstellation.LIGHTNING_THRONE,
            NpcConstellation.MOST_ANCIENT_LIBERATOR,
            NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD,
            NpcConstellation.SECRETIVE_PLOTTER);

    /**
     * Gives SECRETIVE_PLOTTER a one-in-three chance; otherwise one of the five remaining MYTHICAL
     * entries is picked uniformly, so each of those has a 2/15 chance.
     */
    private static NpcConstellation chooseMythicalConstellation(ServerPlayer player) {
        if (player.getRandom().nextInt(3) == 0) {
            return NpcConstellation.SECRETIVE_PLOTTER;
        }
        List<NpcConstellation> ordinary = MYTHICAL.stream()
                .filter(value -> value != NpcConstellation.SECRETIVE_PLOTTER)
                .toList();
        return ordinary.get(player.getRandom().nextInt(ordinary.size()));
    }

    /**
     * Far spawn ring: four points 18 blocks out on the axes, then four diagonal points 22 blocks
     * out on both axes; spawnPosition wraps the boss index onto it with index % 8.
     */
    private static final int[][] OFFSETS = new int[][] { { 18, 0 }, { -18, 0 }, { 0, 18 }, { 0, -18 }, { 22, 22 }, { -22, 22 }, { 22, -22 }, { -22, -22 } };
    /**
     * A missing boss is counted as defeated on the second consecutive tick that finds it absent
     * while its last chunk is loaded.
     */
    private static final int MISSING_BOSS_GRACE_CHECKS = 2;
    /**
     * A boss that is found but dead is counted as defeated on the third consecutive dead check,
     * giving death handling and replacement lookup a few ticks to act.
     */
    private static final int DEAD_BOSS_GRACE_CHECKS = 3;

    /**
     * Outer key is the scenario id, inner key the boss UUID; entries are removed by forgetWatch,
     * clearWatches or a server change.
     */
    private static final Map<UUID, Map<UUID, BossWatch>> WATCHES = new HashMap<>();
    /**
     * Boss bars keyed by the boss entity UUID; only filled for scenarios whose objective is
     * "scenario_boss".
     */
    private static final Map<UUID, ServerBossEvent> CUSTOM_BOSS_BARS = new HashMap<>();
    /**
     * Server the static maps currently belong to; compared by identity in ensureRuntimeServer.
     */
    private static MinecraftServer activeRuntimeServer;

    /**
     * Last known facts about one tracked boss, kept so a boss that disappears can be matched to a
     * replacement entity and so its absence can be counted.
     */
    private static final class BossWatch {
        ResourceKey<Level> dimension;
        BlockPos position;
        ResourceLocation typeId;
        String customName = "";
        boolean constellation;
        /**
         * Counts checks, and update() resets it to 0 whenever the boss is seen alive.
         */
        int missingChecks;
        /**
         * Game tick from which the next close attack may fire; starts at 0, so the first attack is
         * never delayed.
         */
        long nextAttackTick;

        BossWatch(LivingEntity entity) {
            update(entity);
        }

        /**
         * Called on creation and on each tick the boss is seen alive; the reset of missingChecks
         * means absence and death are only counted across consecutive checks.
         */
        void update(LivingEntity entity) {
            this.dimension = entity.level().dimension();
            this.position = entity.blockPosition();
            this.typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            this.customName = entity.getCustomName() == null ? "" : entity.getCustomName().getString();
            this.constellation = entity.getPersistentData().getBoolean(TAG_CONSTELLATION);
            this.missingChecks = 0;
        }

        /**
         * Checks and claims the cooldown in one call: with now 1000 and cooldown 18 it returns
         * true and sets the next allowed tick to 1018, so a call at 1010 returns false; Math.max
         * keeps at least one tick between attacks even for a cooldown of 0.
         */
        boolean actionReady(long now, int cooldownTicks) {
            if (now < this.nextAttackTick) {
                return false;
            }
            this.nextAttackTick = now + Math.max(1, cooldownTicks);
            return true;
        }
    }

    private ScenarioBossManager() {
    }

    /**
     * When a server other than the remembered one is seen, drops all watches and detaches every
     * player from each stored boss bar, so entries made under an earlier server are not carried
     * into the new one; a null server changes nothing.
     */
    private static void ensureRuntimeServer(MinecraftServer server) {
        if (server == null || activeRuntimeServer == server) {
            return;
        }
        WATCHES.clear();
        for (ServerBossEvent bar : CUSTOM_BOSS_BARS.values()) {
            bar.removeAllPlayers();
        }
        CUSTOM_BOSS_BARS.clear();
        activeRuntimeServer = server;
    }

    /**
     * True only for ELIMINATION scenarios whose objective is "bosses" and whose difficulty level
     * is at least that of A.
     */
    static boolean shouldSpawnWave(Scenario scenario) {
        return scenario.type == Scenario.Type.ELIMINATION
                && scenario.objective.equals("bosses")
                && scenario.difficulty.level >= Scenario.Difficulty.A.level;
    }

    /**
     * Spawns the single entity id given in rawId, without the iron golem substitute used by
     * spawnWave, and resets the scenario's amount and progress to count only what spawned.
     */
    static int spawnExact(ServerPlayer player, Scenario scenario, String rawId) {
        if (player == null || player.getServer() == null) {
            return 0;
        }
        ensureRuntimeServer(player.getServer());
        // Boss bars must be cleared before tracking is wiped, because clearBossBars finds the bars
        // through the tracked ids.
        clearBossBars(scenario);
        clearTracking(scenario);
        clearWatches(scenario);
        List<LivingEntity> spawned = new ArrayList<>();
        spawnRegistered(player, scenario, rawId, "Custom Scenario: " + displayName(rawId), 0, spawned);
        // amount never drops below 1, so a failed spawn still leaves a nonzero target count.
        scenario.amount = Math.max(1.0D, spawned.size());
        scenario.progress = 0.0D;
        for (LivingEntity entity : spawned) {
            addTracked(scenario, entity.getUUID());
            watch(scenario, entity);
        }
        if (!spawned.isEmpty()) {
            player.sendSystemMessage(Component.literal("The configured scenario boss has appeared: "
                    + displayName(rawId) + ".").withStyle(ChatFormatting.DARK_RED));
        } else {
            player.sendSystemMessage(Component.literal("The configured scenario boss could not be spawned: " + rawId
                    + " is unavailable or the entity was rejected by the world.").withStyle(ChatFormatting.RED));
        }
        return spawned.size();
    }

    /**
     * Builds the wave for the scenario's difficulty, with the same reset order as spawnExact, then
     * tracks and watches every boss that was actually added to the world; difficulties without a
     * case spawn nothing and get amount 1.
     */
    static int spawnWave(ServerPlayer player, Scenario scenario) {
        if (player == null || player.getServer() == null) {
            return 0;
        }
        ensureRuntimeServer(player.getServer());
        clearBossBars(scenario);
        clearTracking(scenario);
        clearWatches(scenario);
        List<LivingEntity> spawned = new ArrayList<>();
        switch (scenario.difficulty) {
            case A -> {
                String selected = randomAvailable(player, A_GRADE);
                spawnRegisteredOrFallback(player, scenario, selected, "A-Grade Scenario: " + displayName(selected), 0, spawned);
            }
            case S -> {
                String selected = randomAvailable(player, S_GRADE);
                spawnRegisteredOrFallback(player, scenario, selected, "S-Grade Scenario: " + displayName(selected), 0, spawned);
            }
            // Three bosses at offset indices 0, 1 and 2 so they stand at different points of the
            // ring.
            case HISTORICAL -> {
                String aBoss = randomAvailable(player, A_GRADE);
                String sBoss = randomAvailable(player, S_GRADE);
                spawnRegisteredOrFallback(player, scenario, LUMINOUS, "Historical Scenario: Luminous Valentine", 0, spawned);
                spawnRegisteredOrFallback(player, scenario, aBoss, "Historical Scenario: " + displayName(aBoss), 1, spawned);
                spawnRegisteredOrFallback(player, scenario, sBoss, "Historical Scenario: " + displayName(sBoss), 2, spawned);
            }
            case NARRATIVE -> spawnConstellation(player, scenario, NARRATIVE.get(player.getRandom().nextInt(NARRATIVE.size())), false, 0, spawned);
            case MYTHICAL -> spawnConstellation(player, scenario, chooseMythicalConstellation(player), true, 0, spawned);
            default -> {
            }
        }
        scenario.amount = Math.max(1.0D, spawned.size());
        scenario.progress = 0.0D;
        for (LivingEntity entity : spawned) {
            addTracked(scenario, entity.getUUID());
            watch(scenario, entity);
        }
        if (!spawned.isEmpty()) {
            player.sendSystemMessage(Component.literal("A hostile scenario boss wave has appeared. Defeat all "
                    + spawned.size() + " target" + (spawned.size() == 1 ? "" : "s") + " before time expires.")
                    .withStyle(ChatFormatting.DARK_RED));
        } else {
            player.sendSystemMessage(Component.literal("The scenario boss wave could not form. A required boss id was missing and the fallback could not spawn.")
                    .withStyle(ChatFormatting.RED));
        }
        return spawned.size();
    }

    /**
     * Picks uniformly among registered candidates; when none is registered the first candidate is
     * returned anyway, so for A_GRADE that is "tensura_neb:rimuru_ogre_fight", which then fails
     * registration and leads spawnRegisteredOrFallback to the iron golem.
     */
    private static String randomAvailable(ServerPlayer player, List<String> candidates) {
        List<String> available = candidates.stream().filter(ScenarioBossManager::registered).toList();
        if (available.isEmpty()) {
            return candidates.get(0);
        }
        return available.get(player.getRandom().nextInt(available.size()));
    }

    /**
     * Maps the known boss ids to readable names and returns any other id unchanged.
     */
    private static String displayName(String rawId) {
        return switch (rawId) {
            case "tensura_neb:rimuru_ogre_fight" -> "Rimuru";
            case "tensura:charybdis" -> "Charybdis";
            case "tensura_neb:carrion" -> "Carrion";
            case "tensura:hinata_sakaguchi" -> "Hinata Sakaguchi";
            case LUMINOUS -> "Luminous Valentine";
            default -> rawId;
        };
    }

    private static boolean registered(String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * Creates the entity for a registered id, prepares it as a boss and adds it to the player's
     * level; nothing is appended when the id does not parse, is not registered, does not create a
     * LivingEntity, or is rejected by addFreshEntity.
     */
    private static void spawnRegistered(ServerPlayer player, Scenario scenario, String rawId, String customName, int index, List<LivingEntity> output) {
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity created = type.create(player.serverLevel());
        if (!(created instanceof LivingEntity living)) {
            return;
        }
        prepareBoss(player, scenario, living, customName, index, false);
        if (player.serverLevel().addFreshEntity(living)) {
            configureEventExistence(living);
            output.add(living);
        }
    }

    /**
     * Falls back to the iron golem only when nothing was added and the id is one of those listed
     * in isKnownOptionalBoss; any other id that fails simply leaves the wave one boss short.
     */
    private static void spawnRegisteredOrFallback(ServerPlayer player, Scenario scenario, String rawId, String customName, int index, List<LivingEntity> output) {
        int before = output.size();
        spawnRegistered(player, scenario, rawId, customName, index, output);
        if (output.size() > before || !isKnownOptionalBoss(rawId)) {
            return;
        }
        spawnFallbackBoss(player, scenario, customName, index, output);
    }

    private static boolean isKnownOptionalBoss(String rawId) {
        return rawId != null && (
                rawId.equals("tensura_neb:rimuru_ogre_fight")
                        || rawId.equals("tensura_neb:carrion")
                        || rawId.equals("tensura_neb:luminous_valentine")
                        || rawId.equals("tensura_neb:luminous"));
    }

    private static void spawnFallbackBoss(ServerPlayer player, Scenario scenario, String customName, int index, List<LivingEntity> output) {
        IronGolem fallback = EntityType.IRON_GOLEM.create(player.serverLevel());
        if (fallback == null) {
            return;
        }
        prepareBoss(player, scenario, fallback, customName + " [Fallback]", index, false);
        double hp = switch (scenario.difficulty) {
            case A -> 900.0D;
            case S, HISTORICAL -> 1200.0D;
            default -> 700.0D;
        };
        setAttribute(fallback, Attributes.MAX_HEALTH, hp);
        setAttribute(fallback, TensuraAttributes.MAX_SPIRITUAL_HEALTH, hp * 2.0D);
        setAttribute(fallback, Attributes.ATTACK_DAMAGE, scenario.difficulty.level >= Scenario.Difficulty.S.level ? 160.0D : 110.0D);
        setAttribute(fallback, Attributes.ARMOR, 28.0D);
        setAttribute(fallback, Attributes.ARMOR_TOUGHNESS, 16.0D);
        setAttribute(fallback, Attributes.MOVEMENT_SPEED, 0.40D);
        setAttribute(fallback, Attributes.FOLLOW_RANGE, 128.0D);
        setAttribute(fallback, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
        // Resistance with amplifier 1 (level II) lasting Integer.MAX_VALUE ticks.
        fallback.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1));
        // Health is refilled after MAX_HEALTH was raised so the golem starts at the new maximum.
        fallback.setHealth(fallback.getMaxHealth());
        if (player.serverLevel().addFreshEntity(fallback)) {
            configureEventExistence(fallback);
            // The existence data is written only after the entity has been added to the world, and
            // spiritual health is set to the same doubled value as the attribute.
            IExistence existence = TensuraStorages.getExistenceFrom(fallback);
            existence.setSpiritualHealth(hp * 2.0D);
            existence.markDirty();
            output.add(fallback);
        }
    }

    /**
     * Spawns a constellation manifestation with fixed stat tiers: plotter 50,000 health, 75,000
     * spiritual and 1e9 EP; mythical 10,000, 15,000 and 4e7; narrative 4,000, 7,500 and 1.2e7;
     * attack damage is set to 1 here, and damage is applied in tickWave instead.
     */
    private static void spawnConstellation(ServerPlayer player, Scenario scenario, NpcConstellation constellation, boolean mythical, int index, List<LivingEntity> output) {
        ConstellationManifestationEntity living = ModEntities.CONSTELLATION_MANIFESTATION.get().create(player.serverLevel());
        if (living == null) {
            return;
        }
        // The constellation id is set before prepareBoss so that prepareBoss can copy it into the
        // manifestation persistent data.
        living.setConstellationId(constellation.id());
        prepareBoss(player, scenario, living, (mythical ? "Mythical" : "Narrative") + " Scenario: " + constellation.displayName(), index, true);
        boolean plotter = constellation == NpcConstellation.SECRETIVE_PLOTTER;
        double hp = plotter ? 50_000.0D : (mythical ? 10_000.0D : 4_000.0D);
        double spiritualHp = plotter ? 75_000.0D : (mythical ? 15_000.0D : 7_500.0D);
        double ep = plotter ? 1_000_000_000.0D : (mythical ? 40_000_000.0D : 12_000_000.0D);
        setAttribute(living, Attributes.MAX_HEALTH, hp);
        setAttribute(living, TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritualHp);
        setAttribute(living, Attributes.ATTACK_DAMAGE, 1.0D);
        setAttribute(living, Attributes.ARMOR, mythical ? 30.0D : 20.0D);
        setAttribute(living, Attributes.ARMOR_TOUGHNESS, mythical ? 20.0D : 10.0D);
        setAttribute(living, Attributes.MOVEMENT_SPEED, mythical ? 0.42D : 0.36D);
        setAttribute(living, Attributes.FOLLOW_RANGE, 96.0D);
        setAttribute(living, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
        living.setHealth(living.getMaxHealth());
        // Mythical manifestations get Resistance II, narrative ones Resistance I, both lasting
        // Integer.MAX_VALUE ticks.
        living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, mythical ? 1 : 0));
        // Defense, energy and existence values are applied only once the entity is in the world;
        // if addFreshEntity refuses it, none of them run and nothing is appended.
        if (player.serverLevel().addFreshEntity(living)) {
            ConstellationDefenseHelper.applyGradeSpiritualDefense(
                    living,
                    mythical ? NpcConstellation.Grade.MYTH : NpcConstellation.Grade.NARRATIVE);
            EnergyHelper.setBaseMaxEP(living, ep);
            EnergyHelper.setMaxMagicule(living, mythical ? 100_000_000.0D : 30_000_000.0D);
            EnergyHelper.setMaxAura(living, mythical ? 50_000_000.0D : 15_000_000.0D);
            IExistence existence = TensuraStorages.getExistenceFrom(living);
            existence.setEP(ep);
            // Magicule and aura are filled to the maxima just configured, read back through
            // EnergyHelper.
            existence.setMagicule(EnergyHelper.getMaxMagicule(living));
            existence.setAura(EnergyHelper.getMaxAura(living));
            existence.setSpiritualHealth(spiritualHp);
            existence.setSkippingEPDrop(true);
            existence.setSpawnType(MobSpawnType.EVENT);
            existence.markDirty();
            // Health is refilled once more after the post-spawn setup, before
            // ConstellationBossCombat.prepare runs.
            living.setHealth(living.getMaxHealth());
            ConstellationBossCombat.prepare(living, constellation);
            output.add(living);
        }
    }

    /**
     * Positions, names, tags and aggroes a boss before it is added to the world; the origin is the
     * owner unless a channel scenario's sponsor is in the same level, checked as an online player
     * first and then as an NPC found through NpcDokkaebiManager.
     */
    private static void prepareBoss(ServerPlayer player, Scenario scenario, LivingEntity living, String customName, int index, boolean constellation) {
        BlockPos origin = player.blockPosition();
        if (scenario.channelScenario && scenario.sponsor != null && player.getServer() != null) {
            ServerPlayer playerDokkaebi = player.getServer().getPlayerList().getPlayer(scenario.sponsor);
            NpcDokkaebiEntity npcDokkaebi = NpcDokkaebiManager.find(player.getServer(), scenario.sponsor);
            if (playerDokkaebi != null && playerDokkaebi.level() == player.level()) {
                origin = playerDokkaebi.blockPosition();
            } else if (npcDokkaebi != null && npcDokkaebi.level() == player.level()) {
                origin = npcDokkaebi.blockPosition();
            }
        }
        // Channel scenarios and the "scenario_boss" objective use the close ring of 5 and 7 blocks
        // instead of 18 and 22.
        boolean closeToOrigin = scenario.channelScenario || scenario.objective.equals("scenario_boss");
        Vec3 spawn = spawnPosition(player.serverLevel(), origin, index, closeToOrigin);
        living.moveTo(spawn.x, spawn.y, spawn.z, player.getYRot(), 0.0F);
        living.setCustomName(Component.literal(customName));
        living.setCustomNameVisible(true);
        // These tags are what tickWave, cleanup and the static readers rely on; the scenario id
        // tag is also the first test in matchesReplacement.
        living.getPersistentData().putBoolean(TAG_SCENARIO_BOSS, true);
        living.getPersistentData().putUUID(TAG_SCENARIO_ID, scenario.id);
        living.getPersistentData().putUUID(TAG_OWNER, player.getUUID());
        living.getPersistentData().putBoolean(TAG_CONSTELLATION, constellation);
        if (constellation && living instanceof ConstellationManifestationEntity body) {
            living.getPersistentData().putBoolean("JeremisConstellationScenarioBoss", true);
            living.getPersistentData().putString("JeremisManifestationConstellation", body.getConstellationId());
        }
        // setPersistenceRequired keeps the mob from despawning while tracked; the initial target
        // is the owner until tickWave picks the nearest eligible player.
        if (living instanceof Mob mob) {
            mob.setPersistenceRequired();
            mob.setTarget(player);
        }
    }

    /**
     * Marks the entity as an EVENT spawn that skips EP drops and flags the existence data dirty;
     * used for registered bosses, the golem and adopted replacements.
     */
    private static void configureEventExistence(LivingEntity living) {
        IExistence existence = TensuraStorages.getExistenceFrom(living);
        existence.setSpawnType(MobSpawnType.EVENT);
        existence.setSkippingEPDrop(true);
        existence.markDirty();
    }

    /**
     * Returns a block-centred point offset from the origin by index % 8, at the heightmap height
     * plus one, clamped to stay between two blocks above the minimum build height and three below
     * the maximum; for example origin x 100, z 200, index 1 on the far ring gives x 82, z 200, and
     * x 82.5, z 200.5 after centring.
     */
    private static Vec3 spawnPosition(ServerLevel level, BlockPos origin, int index, boolean closeToOrigin) {
        int[] offset = closeToOrigin
                ? (new int[][] { { 5, 0 }, { -5, 0 }, { 0, 5 }, { 0, -5 }, { 7, 7 }, { -7, 7 }, { 7, -7 }, { -7, -7 } })[index % OFFSETS.length]
                : OFFSETS[index % OFFSETS.length];
        int x = origin.getX() + offset[0];
        int z = origin.getZ() + offset[1];
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        y = Math.max(level.getMinBuildHeight() + 2, Math.min(level.getMaxBuildHeight() - 3, y + 1));
        return new Vec3(x + 0.5D, y, z + 0.5D);
    }

    /**
     * Runs once per scenario update for every tracked UUID and returns the number of bosses that
     * were removed as defeated during this call; the attack clock is the overworld game time.
     */
    static int tickWave(ServerPlayer owner, Scenario scenario) {
        if (owner.getServer() == null) {
            return 0;
        }
        MinecraftServer server = owner.getServer();
        long now = server.overworld().getGameTime();
        int defeated = 0;
        // Iterates over a copy because removeTracked and replaceTracked rewrite the tracked set
        // during the loop.
        for (UUID id : new ArrayList<>(tracked(scenario))) {
            Entity found = find(owner, id);
            BossWatch watch = watchMap(scenario).get(id);
            // Entity not found in any level: a nearby matching entity first takes over the slot,
            // otherwise absence is counted.
            if (!(found instanceof LivingEntity entity)) {
                LivingEntity replacement = watch == null ? null : findReplacement(owner, scenario, id, watch);
                if (replacement != null) {
                    replaceTracked(owner, scenario, id, replacement);
                    continue;
                }
                // Absence only counts while the last known position is loaded
                if (watch != null && watchAreaLoaded(server, watch)) {
                    watch.missingChecks++;
                    if (watch.missingChecks >= MISSING_BOSS_GRACE_CHECKS) {
                        ManifestationManager.releaseExternalConstellationPresentation(id, server);
                        removeBossBar(id);
                        removeTracked(scenario, id);
                        forgetWatch(scenario, id);
                        defeated++;
                    }
                    continue;
                }
                // The last position is not loaded, so the boss may just be in an unloaded chunk;
                // the counter restarts instead of counting toward defeat.
                if (watch != null) {
                    watch.missingChecks = 0;
                }
                continue;
            }
            // A tracked boss without a watch, for example after a server change cleared WATCHES,
            // gets one from its current state.
            if (watch == null) {
                watch(scenario, entity);
                watch = watchMap(scenario).get(id);
            }
            // Dead or dying bosses are also replaceable; a dead check that follows
            // notePotentialDeath starts from 1, so two more dead checks reach the limit of 3.
            if (!entity.isAlive() || entity.isDeadOrDying()) {
                LivingEntity replacement = watch == null ? null : findReplacement(owner, scenario, id, watch);
                if (replacement != null) {
                    replaceTracked(owner, scenario, id, replacement);
                    continue;
                }
                if (watch != null) {
                    watch.missingChecks++;
                }
                if (watch == null || watch.missingChecks >= DEAD_BOSS_GRACE_CHECKS) {
                    ManifestationManager.releaseExternalConstellationPresentation(id, server);
                    removeBossBar(id);
                    removeTracked(scenario, id);
                    forgetWatch(scenario, id);
                    defeated++;
                }
                continue;
            }
            // From here the boss is alive: the watch is refreshed, which also resets
            // missingChecks, and the boss bar is updated.
            watch.update(entity);
            updateCustomBossBar(owner, scenario, entity);
            if (entity instanceof Mob mob) {
                if (entity instanceof ConstellationManifestationEntity constellationEntity) {
                    ManifestationManager.tickExternalConstellationPresentation(
                            constellationEntity,
                            constellationEntity.getConstellationId());
                }
                // Target is the nearest player in the same level who is alive and neither
                // spectator nor creative, within 72 blocks (squared distance 5184); with none, the
                // boss gets no orders this tick.
                ServerPlayer target = server.getPlayerList().getPlayers().stream()
                        .filter(player -> player.level() == entity.level())
                        .filter(player -> !player.isSpectator() && !player.isCreative() && player.isAlive() && !player.isDeadOrDying())
                        .filter(player -> entity.distanceToSqr(player) <= 72.0D * 72.0D)
                        .min(Comparator.comparingDouble(entity::distanceToSqr))
                        .orElse(null);
                if (target == null) {
                    continue;
                }
                mob.setTarget(target);
                // Navigation only starts beyond 3.5 blocks, at speed 1.35 for MYTHICAL and 1.18
                // otherwise.
                if (entity.distanceToSqr(target) > 3.5D * 3.5D) {
                    mob.getNavigation().moveTo(target, scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 1.35D : 1.18D);
                }
                int attackDelay = scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 12 : 18;
                // When ConstellationBossCombat.tick returns true for a manifestation, the close
                // attack below is skipped this tick.
                if (entity instanceof ConstellationManifestationEntity constellationEntity && ConstellationBossCombat.tick(
                        constellationEntity,
                        target,
                        now,
                        scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 180.0F : 70.0F)) {
                    continue;
                }
                // The watch is read again from the map rather than using the local variable.
                BossWatch currentWatch = watchMap(scenario).get(id);
                // Close attack for constellation-tagged bosses within 4.5 blocks, limited by the
                // watch cooldown of 12 ticks for MYTHICAL and 18 otherwise.
                if (entity.getPersistentData().getBoolean(TAG_CONSTELLATION)
                        && entity.distanceToSqr(target) <= 4.5D * 4.5D
                        && currentWatch != null
                        && currentWatch.actionReady(now, attackDelay)) {
                    // Base damage is 40, or 90 in MYTHICAL; a SECRETIVE_PLOTTER manifestation
                    // deals five times that, which is 450 in a MYTHICAL wave.
                    float damage = scenario.difficulty == Scenario.Difficulty.MYTHICAL ? 90.0F : 40.0F;
                    if (entity instanceof ConstellationManifestationEntity constellationEntity
                            && NpcConstellation.byIdOrName(constellationEntity.getConstellationId())
                                    .filter(value -> value == NpcConstellation.SECRETIVE_PLOTTER)
                                    .isPresent()) {
                        damage *= 5.0F;
                    }
                    ConstellationDamageHelper.deal(mob, target, damage, true);
                }
            }
        }
        return defeated;
    }

    /**
     * Creates the scenario's inner map on first use, so reads through it never return null maps.
     */
    private static Map<UUID, BossWatch> watchMap(Scenario scenario) {
        return WATCHES.computeIfAbsent(scenario.id, ignored -> new HashMap<>());
    }

    private static void watch(Scenario scenario, LivingEntity entity) {
        watchMap(scenario).put(entity.getUUID(), new BossWatch(entity));
    }

    /**
     * Removes one watch and drops the scenario's inner map once it is empty.
     */
    static void forgetWatch(Scenario scenario, UUID id) {
        Map<UUID, BossWatch> watches = WATCHES.get(scenario.id);
        if (watches == null) {
            return;
        }
        watches.remove(id);
        if (watches.isEmpty()) {
            WATCHES.remove(scenario.id);
        }
    }

    /**
     * Records that a boss may have died by raising missingChecks to at least 1, creating a watch
     * from the entity if none exists, so the next absent check in tickWave already reaches
     * MISSING_BOSS_GRACE_CHECKS; an alive sighting resets it through update.
     */
    static void notePotentialDeath(Scenario scenario, LivingEntity entity) {
        if (scenario == null || entity == null) {
            return;
        }
        if (entity.getServer() != null) {
            ensureRuntimeServer(entity.getServer());
        }
        BossWatch watch = watchMap(scenario).computeIfAbsent(entity.getUUID(), ignored -> new BossWatch(entity));
        watch.missingChecks = Math.max(1, watch.missingChecks);
    }

    private static void clearWatches(Scenario scenario) {
        WATCHES.remove(scenario.id);
    }

    /**
     * False when the watch has no dimension or position, the level is gone, or the chunk at the
     * last position is not loaded.
     */
    private static boolean watchAreaLoaded(MinecraftServer server, BossWatch watch) {
        if (watch.dimension == null || watch.position == null) {
            return false;
        }
        ServerLevel level = server.getLevel(watch.dimension);
        return level != null && level.hasChunkAt(watch.position);
    }

    /**
     * Looks for the nearest living entity within 18 blocks in each direction of the last known
     * position that is neither the missing UUID nor already tracked and that passes
     * matchesReplacement; returns null when that chunk is not loaded.
     */
    private static LivingEntity findReplacement(ServerPlayer owner, Scenario scenario, UUID missingId, BossWatch watch) {
        MinecraftServer server = owner.getServer();
        if (server == null || watch.dimension == null || watch.position == null) {
            return null;
        }
        ServerLevel level = server.getLevel(watch.dimension);
        if (level == null || !level.hasChunkAt(watch.position)) {
            return null;
        }
        Vec3 center = new Vec3(watch.position.getX() + 0.5D, watch.position.getY() + 0.5D, watch.position.getZ() + 0.5D);
        AABB search = new AABB(center, center).inflate(18.0D);
        Set<UUID> tracked = tracked(scenario);
        return level.getEntitiesOfClass(LivingEntity.class, search,
                        candidate -> candidate.isAlive()
                                && !candidate.isDeadOrDying()
                                && !candidate.getUUID().equals(missingId)
                                && !tracked.contains(candidate.getUUID())
                                && matchesReplacement(candidate, scenario, watch))
                .stream()
                .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(center)))
                .orElse(null);
    }

    /**
     * Three tests in order: the entity carries this scenario's id tag; its custom name equals the
     * remembered non-blank name ignoring case; or it is at most 100 ticks old and has the same
     * entity type or the same boss family by path.
     */
    private static boolean matchesReplacement(LivingEntity candidate, Scenario scenario, BossWatch watch) {
        CompoundTag tag = candidate.getPersistentData();
        if (tag.hasUUID(TAG_SCENARIO_ID) && scenario.id.equals(tag.getUUID(TAG_SCENARIO_ID))) {
            return true;
        }
        String name = candidate.getCustomName() == null ? "" : candidate.getCustomName().getString();
        if (!watch.customName.isBlank() && watch.customName.equalsIgnoreCase(name)) {
            return true;
        }
        if (candidate.tickCount <= 100 && watch.typeId != null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
            if (watch.typeId.equals(id)) {
                return true;
            }
            String expected = watch.typeId.getPath();
            String actual = id == null ? "" : id.getPath();
            return sameBossFamily(expected, actual);
        }
        return false;
    }

    /**
     * Substring match on registry paths: orc_lord and orc_disaster count as one family, and each
     * of the five listed words matches when both paths contain it, so "rimuru_ogre_fight" and
     * "rimuru_slime" would match.
     */
    private static boolean sameBossFamily(String expected, String actual) {
        if ((expected.contains("orc_lord") || expected.contains("orc_disaster"))
                && (actual.contains("orc_lord") || actual.contains("orc_disaster"))) {
            return true;
        }
        String[] families = new String[] { "rimuru", "carrion", "luminous", "hinata", "charybdis" };
        for (String family : families) {
            if (expected.contains(family) && actual.contains(family)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a tracked slot from oldId to the replacement: the old watch is read before being
     * forgotten so its constellation flag and name can carry over.
     */
    private static void replaceTracked(ServerPlayer owner, Scenario scenario, UUID oldId, LivingEntity replacement) {
        MinecraftServer server = owner.getServer();
        if (server == null) {
            return;
        }
        BossWatch oldWatch = watchMap(scenario).get(oldId);
        ManifestationManager.releaseExternalConstellationPresentation(oldId, server);
        removeBossBar(oldId);
        removeTracked(scenario, oldId);
        forgetWatch(scenario, oldId);
        CompoundTag tag = replacement.getPersistentData();
        tag.putBoolean(TAG_SCENARIO_BOSS, true);
        tag.putUUID(TAG_SCENARIO_ID, scenario.id);
        tag.putUUID(TAG_OWNER, owner.getUUID());
        // The replacement counts as a constellation boss if it is a manifestation or the boss it
        // replaces was one.
        boolean constellation = replacement instanceof ConstellationManifestationEntity
                || oldWatch != null && oldWatch.constellation;
        tag.putBoolean(TAG_CONSTELLATION, constellation);
        // The old name is copied only when the replacement has no custom name of its own.
        if (oldWatch != null && !oldWatch.customName.isBlank() && replacement.getCustomName() == null) {
            replacement.setCustomName(Component.literal(oldWatch.customName));
            replacement.setCustomNameVisible(true);
        }
        if (replacement instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        configureEventExistence(replacement);
        addTracked(scenario, replacement.getUUID());
        watch(scenario, replacement);
        updateCustomBossBar(owner, scenario, replacement);
    }

    /**
     * Ends the wave: every tracked id loses its bar and presentation even if the entity is not
     * found, and found entities are tagged TAG_CLEANUP before removal so isCleanupDeath can
     * recognise deaths caused here.
     */
    static void cleanup(ServerPlayer owner, Scenario scenario, boolean failed) {
        for (UUID id : tracked(scenario)) {
            removeBossBar(id);
            ManifestationManager.releaseExternalConstellationPresentation(id, owner.getServer());
            Entity entity = find(owner, id);
            if (entity == null) {
                continue;
            }
            entity.getPersistentData().putBoolean(TAG_CLEANUP, true);
            // HISTORICAL bosses are always discarded; on failure other living bosses are killed,
            // then discarded if still alive; any other case discards.
            if (scenario.difficulty == Scenario.Difficulty.HISTORICAL) {
                entity.discard();
            } else if (failed && entity instanceof LivingEntity living) {
                living.kill();
                if (living.isAlive()) {
                    living.discard();
                }
            } else {
                entity.discard();
            }
        }
        clearTracking(scenario);
        clearWatches(scenario);
    }

    /**
     * Only runs for the "scenario_boss" objective. Progress is health over max health clamped to 0
     * to 1, so 2,500 of 10,000 shows 0.25, and a max of 0 shows empty.
     */
    private static void updateCustomBossBar(ServerPlayer owner, Scenario scenario, LivingEntity entity) {
        if (!"scenario_boss".equals(scenario.objective)) {
            return;
        }
        ServerBossEvent bar = CUSTOM_BOSS_BARS.computeIfAbsent(entity.getUUID(),
                ignored -> new ServerBossEvent(Component.literal("Scenario Boss"),
                        BossEvent.BossBarColor.RED,
                        BossEvent.BossBarOverlay.PROGRESS));
        Component name = entity.getCustomName() == null ? entity.getDisplayName() : entity.getCustomName();
        bar.setName(Component.literal("Scenario Boss: ").append(name));
        float maximum = entity.getMaxHealth();
        bar.setProgress(maximum > 0.0F ? Math.max(0.0F, Math.min(1.0F, entity.getHealth() / maximum)) : 0.0F);
        bar.setVisible(true);
        // The player list is rebuilt each update so the bar is shown only to the owner, and only
        // while the owner is alive and not spectating.
        bar.removeAllPlayers();
        if (owner.isAlive() && !owner.isSpectator()) {
            bar.addPlayer(owner);
        }
    }

    private static void clearBossBars(Scenario scenario) {
        for (UUID id : tracked(scenario)) {
            removeBossBar(id);
        }
    }

    private static void removeBossBar(UUID id) {
        ServerBossEvent bar = CUSTOM_BOSS_BARS.remove(id);
        if (bar != null) {
            bar.removeAllPlayers();
            bar.setVisible(false);
        }
    }

    static boolean isScenarioBoss(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TAG_SCENARIO_BOSS);
    }

    static boolean isCleanupDeath(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(TAG_CLEANUP);
    }

    /**
     * Returns null when the entity has no scenario id tag; ownerId below does the same for the
     * owner tag.
     */
    static UUID scenarioId(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID(TAG_SCENARIO_ID) ? tag.getUUID(TAG_SCENARIO_ID) : null;
    }

    static UUID ownerId(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
    }

    static boolean contains(Scenario scenario, UUID id) {
        return tracked(scenario).contains(id) || scenario.trackedEntity != null && scenario.trackedEntity.equals(id);
    }

    static void removeTracked(Scenario scenario, UUID id) {
        Set<UUID> ids = tracked(scenario);
        ids.remove(id);
        scenario.trackedEntities = join(ids);
        if (id.equals(scenario.trackedEntity)) {
            scenario.trackedEntity = null;
        }
    }

    /**
     * Parses trackedEntities as UUIDs joined by ";", skipping blank or unparsable pieces, then
     * adds trackedEntity; the LinkedHashSet keeps the stored order and drops duplicates. Each call
     * builds a fresh set, so changes persist only through join.
     */
    static Set<UUID> tracked(Scenario scenario) {
        Set<UUID> result = new LinkedHashSet<>();
        if (scenario.trackedEntities != null && !scenario.trackedEntities.isBlank()) {
            for (String value : scenario.trackedEntities.split(";")) {
                try {
                    if (!value.isBlank()) {
                        result.add(UUID.fromString(value));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (scenario.trackedEntity != null) {
            result.add(scenario.trackedEntity);
        }
        return result;
    }

    /**
     * Rewrites the stored string with the new id and makes it the primary trackedEntity when none
     * is set.
     */
    private static void addTracked(Scenario scenario, UUID id) {
        Set<UUID> ids = tracked(scenario);
        ids.add(id);
        scenario.trackedEntities = join(ids);
        if (scenario.trackedEntity == null) {
            scenario.trackedEntity = id;
        }
    }

    /**
     * Joins in set order with ";", for example two ids give "id1;id2"; an empty set gives "".
     */
    private static String join(Set<UUID> ids) {
        return ids.stream().map(UUID::toString).reduce((a, b) -> a + ";" + b).orElse("");
    }

    private static void clearTracking(Scenario scenario) {
        scenario.trackedEntity = null;
        scenario.trackedEntities = "";
    }

    /**
     * Searches every loaded level of the owner's server and returns the first entity with that
     * UUID, or null.
     */
    private static Entity find(ServerPlayer owner, UUID id) {
        if (owner.getServer() == null) {
            return null;
        }
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Sets only the base value and does nothing when the entity lacks the attribute.
     */
    private static void setAttribute(LivingEntity living, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = living.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }
}
