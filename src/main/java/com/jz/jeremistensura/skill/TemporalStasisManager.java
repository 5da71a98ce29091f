/*
 * Runs server-side time stop zones, each tied to a living source, with a radius, an end tick and
 * an authority tier. Entities inside a zone are pinned in place with gravity off; mobs also have
 * their AI off. Living entities have their health held, while damage, healing, knockback and skill
 * releases are banked and replayed when the last zone holding them ends. tick advances zones
 * first: it expires them, re-centres them on their source and freezes newcomers. It then
 * reconciles every frozen record. The public hooks freeze entities between ticks and divert
 * effects into the queues. All state sits in static UUID-keyed maps, and init must run to hook
 * skill events.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * All state is static and spans every dimension; tick wipes it whenever it is handed a different
 * server instance than before.
 */
public final class TemporalStasisManager {
    /**
     * Holds the living subset of FROZEN_ENTITIES: freezeLiving stores the same record in both maps
     * under one UUID, and releaseEntity removes or restores both together.
     */
    private static final Map<UUID, FrozenLiving> FROZEN_LIVING = new HashMap<>();
    /**
     * Every frozen entity, living or not, keyed by its UUID; presence here is what
     * freezeInsideActiveZones and isFrozen report.
     */
    private static final Map<UUID, FrozenEntity> FROZEN_ENTITIES = new HashMap<>();
    /**
     * Per entity, each activated skill and mode mapped to the game tick after which its release no
     * longer counts as a held release.
     */
    private static final Map<UUID, Map<HeldSkillAction, Long>> ACTIVE_HELD_SKILLS = new HashMap<>();
    /**
     * At most one zone per source UUID, since begin finishes the source's previous zone before
     * storing the new one.
     */
    private static final Map<UUID, TimeStopZone> ACTIVE_ZONES = new HashMap<>();
    /**
     * Marks entities whose banked damage is being dealt right now, so the damage and death hooks
     * let that hit through instead of banking it again.
     */
    private static final Set<UUID> RELEASING_DAMAGE = new HashSet<>();
    /**
     * Overworld game time of the last processed tick; MIN_VALUE makes the next call run, and
     * repeated calls within one game tick do nothing.
     */
    private static long lastServerTick = Long.MIN_VALUE;
    private static MinecraftServer activeServer;

    private TemporalStasisManager() {
    }

    /**
     * Vetoes skill toggles and pre-ticks for frozen entities, and tracks activations and releases
     * so held releases can be replayed later.
     */
    public static void init() {
        SkillEvents.ACTIVATE_SKILL.register(TemporalStasisManager::onSkillActivation);
        SkillEvents.TOGGLE_SKILL.register((selected, entity) -> isFrozen(entity)
                ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) -> isFrozen(entity)
                ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.RELEASE_SKILL.register(TemporalStasisManager::onSkillRelease);
    }

    /**
     * Frozen entities cannot activate skills. On the server, stores the skill and mode with an
     * expiry of now plus the larger of 100 and maxHeldTime + 20. For example, maxHeldTime 200 at
     * tick 1000 gives 1220, and maxHeldTime 0 gives 1100. Activating the same pair again
     * overwrites the expiry.
     */
    private static EventResult onSkillActivation(Changeable<ManasSkillInstance> selected,
                                                 LivingEntity entity, int keyNumber, int mode) {
        if (isFrozen(entity)) {
            return EventResult.interruptFalse();
        }
        if (selected != null && !selected.isEmpty() && !entity.level().isClientSide()) {
            ManasSkillInstance instance = selected.get();
            int maxHeldTime = instance.getMaxHeldTime(entity);
            ACTIVE_HELD_SKILLS.computeIfAbsent(entity.getUUID(), id -> new HashMap<>())
                    .put(new HeldSkillAction(instance, mode),
                            entity.level().getGameTime() + Math.max(100L, (long) maxHeldTime + 20L));
        }

        return EventResult.pass();
    }

    /**
     * Takes the matching activation out of the held map whether or not the entity is frozen, so
     * stale entries do not build up. A release counts as held if its expiry has not passed, or if
     * the entity is frozen now; in that case the expiry is ignored because the freeze may have
     * stretched the hold.
     */
    private static EventResult onSkillRelease(Changeable<ManasSkillInstance> selected,
                                              LivingEntity entity, int keyNumber, int mode,
                                              Changeable<Integer> heldTicks) {
        if (selected == null || selected.isEmpty() || heldTicks == null || heldTicks.isEmpty()) {
            return EventResult.pass();
        }

        ManasSkillInstance instance = selected.get();
        boolean frozenNow = isFrozen(entity);
        Map<HeldSkillAction, Long> active = ACTIVE_HELD_SKILLS.get(entity.getUUID());
        Long expiresAt = active == null ? null : active.remove(new HeldSkillAction(instance, mode));
        boolean wasHeld = expiresAt != null && (frozenNow || entity.level().getGameTime() <= expiresAt);
        // Drops the per-entity map once its last action is gone.
        if (active != null && active.isEmpty()) {
            ACTIVE_HELD_SKILLS.remove(entity.getUUID());
        }

        if (!frozenNow) {
            return EventResult.pass();
        }

        FrozenLiving frozen = FROZEN_LIVING.get(entity.getUUID());
        if (frozen != null && wasHeld) {
            // The release is replayed once the entity is unfrozen.
            frozen.queuedReleases.add(new DeferredSkillRelease(
                    instance, keyNumber, mode, heldTicks.get()));
        }
        // Blocks every release while frozen; a release without a recorded activation is not
        // queued, so it is simply lost.
        return EventResult.interruptFalse();
    }

    /**
     * Starts a time stop zone. authorityTier values:
     * The World = 1, Chronos = 2, The World: Over Heaven = 3,
     * Dawn of Creation = 4.
     */
    public static void begin(LivingEntity source, double radius, int durationTicks, int authorityTier) {
        begin(source, radius, durationTicks, authorityTier, null, null);
    }

    /**
     * Does nothing if the tier's skill is disabled, the source is client-side, or the duration is
     * not positive. The radius is clamped to at least 1. processZone runs at once so that targets
     * freeze on the same tick rather than the next one.
     */
    public static void begin(LivingEntity source, double radius, int durationTicks, int authorityTier,
                             SoundEvent startSound, SoundEvent resumeSound) {
        if (!authorityEnabled(authorityTier) || !(source.level() instanceof ServerLevel level) || durationTicks <= 0) {
            return;
        }

        if (authorityTier > 1) {
            // A source casting tier 3 cancels its own acceleration at tiers 1 and 2.
            TemporalAuthorityHelper.cancelAccelerationUpTo(source, authorityTier - 1);
        }

        TimeStopZone old = ACTIVE_ZONES.remove(source.getUUID());
        if (old != null) {
            // No resume sound plays for the replaced zone. Entities held only by it are released,
            // with their queued effects applied, and then refrozen by the new zone with fresh
            // snapshots.
            finishZone(level.getServer(), old, false);
        }

        // At game time 5000 with a duration of 100, endTick is 5100, and tickZones ends the zone
        // on the first tick where now is 5100 or later.
        long endTick = level.getGameTime() + durationTicks;
        TimeStopZone zone = new TimeStopZone(source.getUUID(), level.dimension(), source.position(),
                Math.max(1.0D, radius), endTick, authorityTier, resumeSound);
        ACTIVE_ZONES.put(source.getUUID(), zone);
        playZoneSound(level, zone.center, zone.radius, startSound);
        processZone(level.getServer(), zone, level.getGameTime());
    }

    /**
     * Reports only whether the entity owns a zone, not whether any zone affects it.
     */
    public static boolean hasActiveZone(LivingEntity source) {
        return source != null && ACTIVE_ZONES.containsKey(source.getUUID());
    }

    /**
     * Not a pure query: it may freeze the entity on the spot if it stands inside an active zone.
     */
    public static boolean isFrozen(Entity entity) {
        return entity != null && freezeInsideActiveZones(entity);
    }

    /**
     * Returns true when the amount was banked. It returns false for amounts that are not positive,
     * for targets that are not frozen and for damage arriving during release. Amounts add up and
     * the last non-null source wins: hits of 4 and 6 become one hit of 10 on release.
     */
    public static boolean queueDamageIfFrozen(LivingEntity target, DamageSource source, float amount) {
        if (target == null || amount <= 0.0F || RELEASING_DAMAGE.contains(target.getUUID())) {
            return false;
        }
        // Freezing first catches a target that has just walked into a zone before this hit lands.
        freezeInsideActiveZones(target);

        FrozenLiving frozen = FROZEN_LIVING.get(target.getUUID());
        if (frozen == null) {
            return false;
        }

        frozen.queuedDamage += amount;
        if (source != null) {
            frozen.lastDamageSource = source;
        }
        return true;
    }

    /**
     * Heals are summed and applied after banked damage on release; unlike damage, there is no
     * RELEASING_DAMAGE exemption here.
     */
    public static boolean queueHealingIfFrozen(LivingEntity target, float amount) {
        if (target == null || amount <= 0.0F) {
            return false;
        }
        freezeInsideActiveZones(target);
        FrozenLiving frozen = FROZEN_LIVING.get(target.getUUID());
        if (frozen == null) {
            return false;
        }
        frozen.queuedHealing += amount;
        return true;
    }

    /**
     * Turns a death during the freeze into banked damage of at least the locked health, so the
     * release delivers it. Health is restored to the locked value, at least 1, and deathTime is
     * reset. For example, with locked health 20 and 5 already banked, the bank becomes 20.
     */
    public static boolean interceptDeathWhileFrozen(LivingEntity target, DamageSource source) {
        if (target != null) {
            freezeInsideActiveZones(target);
        }
        FrozenLiving frozen = target == null ? null : FROZEN_LIVING.get(target.getUUID());
        // A null target yields a null record here, so getUUID is never reached for it.
        if (frozen == null || RELEASING_DAMAGE.contains(target.getUUID())) {
            return false;
        }
        frozen.queuedDamage = Math.max(frozen.queuedDamage, frozen.lockedHealth);
        if (source != null) {
            frozen.lastDamageSource = source;
        }
        target.setHealth(Math.max(1.0F, frozen.lockedHealth));
        target.deathTime = 0;
        return true;
    }

    /**
     * Only applies when the target is frozen as a living entity; the knockback is stored and the
     * event cancelled, then replayed in arrival order on release.
     */
    public static boolean queueKnockbackIfFrozen(LivingKnockBackEvent event) {
        LivingEntity target = event == null ? null : event.getEntity();
        if (target == null || !freezeInsideActiveZones(target)) {
            return false;
        }
        FrozenLiving frozen = FROZEN_LIVING.get(target.getUUID());
        if (frozen == null) {
            return false;
        }
        frozen.queuedKnockbacks.add(new DeferredKnockback(
                event.getStrength(), event.getRatioX(), event.getRatioZ()));
        event.setCanceled(true);
        return true;
    }

    /**
     * Candidates are zones already holding the entity plus zones covering its position that it
     * does not own. For each candidate still active that canResist lets through, the entity is
     * marked resistant, so later freeze checks skip it, and that source is dropped. It is then
     * released if nothing still holds it. Returns whether any zone was resisted.
     */
    public static boolean resistTimeStops(LivingEntity entity, int authorityTier) {
        if (entity == null || authorityTier <= 0 || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        FrozenLiving frozen = FROZEN_LIVING.get(entity.getUUID());
        Set<UUID> candidates = new HashSet<>();
        if (frozen != null) {
            candidates.addAll(frozen.zoneSources);
        }
        for (TimeStopZone zone : ACTIVE_ZONES.values()) {
            if (zone.dimension.equals(level.dimension()) && !zone.source.equals(entity.getUUID())
                    && zone.center.distanceToSqr(entity.position()) <= zone.radius * zone.radius) {
                candidates.add(zone.source);
            }
        }

        boolean resistedAny = false;
        for (UUID sourceId : candidates) {
            TimeStopZone zone = ACTIVE_ZONES.get(sourceId);
            if (zone != null && canResist(entity, zone, authorityTier, level.getServer())) {
                zone.resistant.add(entity.getUUID());
                resistedAny = true;
                if (frozen != null) {
                    frozen.zoneSources.remove(sourceId);
                }
            }
        }
        if (frozen != null) {
            removeInactiveZoneSources(frozen);
            if (frozen.zoneSources.isEmpty()) {
                releaseEntity(level.getServer(), entity.getUUID());
            } else {
                refreshEndTick(frozen);
            }
        } else {
            // An unfrozen resister may still show the visual from a zone it was viewing; this
            // clears it unless some zone still needs it.
            clearVisualIfUnused(level.getServer(), entity.getUUID());
        }
        return resistedAny;
    }

    /**
     * Returns the highest tier among zones holding the entity and non-resisted zones covering it
     * that it does not own, or 0. This includes covering zones that did not freeze it, such as a
     * tier 4 zone over an authorized Dawn of Creation user.
     */
    public static int highestAffectingTier(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        int highest = 0;
        FrozenLiving frozen = FROZEN_LIVING.get(entity.getUUID());
        if (frozen != null) {
            for (UUID sourceId : frozen.zoneSources) {
                TimeStopZone zone = ACTIVE_ZONES.get(sourceId);
                if (zone != null) {
                    highest = Math.max(highest, zone.authorityTier);
                }
            }
        }
        if (entity.level() instanceof ServerLevel level) {
            for (TimeStopZone zone : ACTIVE_ZONES.values()) {
                if (zone.dimension.equals(level.dimension()) && !zone.resistant.contains(entity.getUUID())
                        && !zone.source.equals(entity.getUUID())
                        && zone.center.distanceToSqr(entity.position()) <= zone.radius * zone.radius) {
                    highest = Math.max(highest, zone.authorityTier);
                }
            }
        }
        return highest;
    }

    /**
     * Ends, with the resume sound, every zone in this dimension whose centre lies within the
     * radius of the caller, including other sources' zones. A zone whose edge reaches the caller
     * but whose centre lies farther away is kept. Sources are collected first so the map is not
     * changed while it is being iterated.
     */
    public static void releaseInRadius(LivingEntity source, double radius) {
        if (source.level() instanceof ServerLevel level) {
            double radiusSqr = radius * radius;
            ArrayList<UUID> zones = new ArrayList<>();
            for (TimeStopZone zone : ACTIVE_ZONES.values()) {
                if (zone.dimension.equals(level.dimension()) && zone.center.distanceToSqr(source.position()) <= radiusSqr) {
                    zones.add(zone.source);
                }
            }
            for (UUID id : zones) {
                TimeStopZone zone = ACTIVE_ZONES.remove(id);
                if (zone != null) {
                    finishZone(level.getServer(), zone, true);
                }
            }
        }
    }

    public static void endForSource(LivingEntity source, boolean playResume) {
        if (source == null || !(source.level() instanceof ServerLevel level)) {
            return;
        }
        TimeStopZone zone = ACTIVE_ZONES.remove(source.getUUID());
        if (zone != null) {
            finishZone(level.getServer(), zone, playResume);
        }
    }

    /**
     * When custom skills are disabled, every zone finishes silently. finishZone releases entities
     * only when no active source is left, so a record held by several zones goes on the last of
     * them. Otherwise, zones are processed before frozen records so that this tick's new freezes
     * and end ticks are reconciled right away.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || server.overworld() == null) {
            return;
        }
        if (activeServer != server) {
            FROZEN_LIVING.clear();
            FROZEN_ENTITIES.clear();
            ACTIVE_HELD_SKILLS.clear();
            ACTIVE_ZONES.clear();
            RELEASING_DAMAGE.clear();
            activeServer = server;
            lastServerTick = Long.MIN_VALUE;
        }

        if (!FeatureConfig.customSkillsEnabled()) {
            for (TimeStopZone zone : new ArrayList<>(ACTIVE_ZONES.values())) {
                finishZone(server, zone, false);
            }
            // finishZone does not remove zones from ACTIVE_ZONES, so the map is cleared after
            // looping over a copy.
            ACTIVE_ZONES.clear();
            ACTIVE_HELD_SKILLS.clear();
            return;
        }

        long serverTick = server.overworld().getGameTime();
        if (serverTick == lastServerTick) {
            return;
        }
        lastServerTick = serverTick;

        tickZones(server, serverTick);
        tickFrozenEntities(server);
    }

    /**
     * Removes a zone once now reaches its end tick, once its tier is disabled, or once its source
     * is missing, dead or not living. The removal through the iterator comes before finishZone, so
     * its active-zone checks already see the zone as gone. A surviving zone moves its centre to
     * the source and freezes newcomers.
     */
    private static void tickZones(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, TimeStopZone>> iterator = ACTIVE_ZONES.entrySet().iterator();
        while (iterator.hasNext()) {
            TimeStopZone zone = iterator.next().getValue();
            ServerLevel level = server.getLevel(zone.dimension);
            Entity sourceEntity = level == null ? null : level.getEntity(zone.source);
            if (zone.endTick <= now || !authorityEnabled(zone.authorityTier)
                    || !(sourceEntity instanceof LivingEntity source) || !source.isAlive()) {
                iterator.remove();
                finishZone(server, zone, true);
                continue;
            }
            zone.center = source.position();
            processZone(server, zone, now);
        }
    }

    private static boolean authorityEnabled(int authorityTier) {
        if (!FeatureConfig.customSkillsEnabled()) {
            return false;
        }
        return switch (authorityTier) {
            case 1 -> FeatureConfig.skillEnabled(ModSkills.THE_WORLD.get());
            case 2 -> FeatureConfig.skillEnabled(ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get());
            case 3 -> FeatureConfig.skillEnabled(ModSkills.THE_WORLD_OVER_HEAVEN.get());
            default -> authorityTier >= 4
                    && FeatureConfig.skillEnabled(ModSkills.DAWN_OF_CREATION.get());
        };
    }

    /**
     * The effect length is ticks left plus 5, clamped to between 2 and Integer.MAX_VALUE; endTick
     * 5100 at now 5040 gives 65. The source player sees the visual too and becomes a viewer.
     * Non-living entities freeze unconditionally, while living ones go through shouldFreeze.
     */
    private static void processZone(MinecraftServer server, TimeStopZone zone, long now) {
        ServerLevel level = server.getLevel(zone.dimension);
        if (level == null) {
            return;
        }
        Entity sourceEntity = level.getEntity(zone.source);
        if (!(sourceEntity instanceof LivingEntity source)) {
            return;
        }
        int remaining = (int) Math.max(2L, Math.min(Integer.MAX_VALUE, zone.endTick - now + 5L));

        if (source instanceof ServerPlayer sourcePlayer) {
            applyVisual(sourcePlayer, remaining, zone);
        }

        // The box is a cube of side 2×radius; the distance check below trims its corners down to a
        // sphere.
        AABB area = new AABB(zone.center, zone.center).inflate(zone.radius);
        for (Entity target : level.getEntitiesOfClass(Entity.class, area, Entity::isAlive)) {
            if (target == source || zone.resistant.contains(target.getUUID())
                    || zone.center.distanceToSqr(target.position()) > zone.radius * zone.radius) {
                continue;
            }
            if (target instanceof LivingEntity living) {
                if (shouldFreeze(source, living, zone)) {
                    freezeLiving(living, zone);
                }
            } else {
                freezeEntity(target, zone);
            }
        }
    }

    /**
     * An entity that is already frozen is re-locked and reported as frozen without checking any
     * other zones. Otherwise it applies processZone's checks to each zone, over a snapshot of the
     * map, and adds the tier and source-alive checks that processZone leaves to tickZones. This
     * lets hooks catch entities between ticks.
     */
    private static boolean freezeInsideActiveZones(Entity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level) || !FeatureConfig.customSkillsEnabled()) {
            return false;
        }
        FrozenEntity frozen = FROZEN_ENTITIES.get(entity.getUUID());
        if (frozen != null) {
            enforceEntityLock(entity, frozen);
            return true;
        }
        for (TimeStopZone zone : new ArrayList<>(ACTIVE_ZONES.values())) {
            if (!zone.dimension.equals(level.dimension()) || zone.source.equals(entity.getUUID())
                    || zone.resistant.contains(entity.getUUID())
                    || zone.center.distanceToSqr(entity.position()) > zone.radius * zone.radius) {
                continue;
            }
            if (!authorityEnabled(zone.authorityTier)) {
                continue;
            }
            ServerLevel sourceLevel = level.getServer().getLevel(zone.dimension);
            Entity sourceEntity = sourceLevel == null ? null : sourceLevel.getEntity(zone.source);
            if (!(sourceEntity instanceof LivingEntity source) || !source.isAlive()) {
                continue;
            }
            if (entity instanceof LivingEntity living) {
                if (!shouldFreeze(source, living, zone)) {
                    continue;
                }
                freezeLiving(living, zone);
            } else {
                freezeEntity(entity, zone);
            }
        }
        return FROZEN_ENTITIES.containsKey(entity.getUUID());
    }

    /**
     * Checks run in order: authorized users are immune to tier 4 zones, targets without
     * acceleration freeze, and a higher zone tier cancels acceleration and freezes. A lower zone
     * tier leaves the target resistant. With equal tiers, the source needs at least 110% of the
     * target's EP: 110 against 100 freezes and cancels acceleration, while 109 leaves the target
     * resistant. Resistance stays recorded on the zone for its whole life.
     */
    private static boolean shouldFreeze(LivingEntity source, LivingEntity target, TimeStopZone zone) {
        // Authorized Dawn of Creation users are not frozen by tier 4 zones.
        if (zone.authorityTier >= 4 && DawnOfCreationManager.isAuthorized(target)) {
            return false;
        }

        int accelerationTier = TemporalAuthorityHelper.activeAccelerationTier(target);
        if (accelerationTier <= 0) {
            return true;
        }
        if (zone.authorityTier > accelerationTier) {
            if (TemporalAuthorityHelper.cancelAccelerationUpTo(target, accelerationTier)) {
                TemporalAuthorityHelper.sendChat(target, "A superior Time Stop cancelled your acceleration.", ChatFormatting.RED);
            }
            return true;
        }
        if (zone.authorityTier < accelerationTier) {
            zone.resistant.add(target.getUUID());
            TemporalAuthorityHelper.sendChat(target, "Your acceleration resisted the Time Stop.", ChatFormatting.AQUA);
            return false;
        }

        double sourceEp = TemporalAuthorityHelper.ep(source);
        double targetEp = TemporalAuthorityHelper.ep(target);
        if (sourceEp >= targetEp * 1.10D) {
            TemporalAuthorityHelper.cancelAccelerationUpTo(target, accelerationTier);
            return true;
        }
        zone.resistant.add(target.getUUID());
        TemporalAuthorityHelper.sendChat(target, "Equal Temporal Authorities cancelled the Time Stop around you.",
                ChatFormatting.LIGHT_PURPLE);
        return false;
    }

    /**
     * A higher tier always resists and a lower one never does. With equal tiers the resister needs
     * at least 110% of the source's EP: 110 against 100 resists, 105 does not. A source that
     * cannot be found counts as resisted.
     */
    private static boolean canResist(LivingEntity entity, TimeStopZone zone, int authorityTier, MinecraftServer server) {
        if (authorityTier > zone.authorityTier) {
            return true;
        }
        if (authorityTier < zone.authorityTier) {
            return false;
        }
        ServerLevel level = server.getLevel(zone.dimension);
        Entity source = level == null ? null : level.getEntity(zone.source);
        if (source instanceof LivingEntity livingSource) {
            return TemporalAuthorityHelper.ep(entity) >= TemporalAuthorityHelper.ep(livingSource) * 1.10D;
        }
        return true;
    }

    /**
     * Targets are collected first because releaseEntity removes and re-inserts map entries. A
     * missing entity is handed to releaseEntity, which keeps its record, so it stays frozen until
     * it is loaded again. Any health drift is moved into the queues: with locked health 15, health
     * 11 banks 4 damage and health 18 banks 3 healing, and health returns to 15 in both cases.
     */
    private static void tickFrozenEntities(MinecraftServer server) {
        ArrayList<UUID> release = new ArrayList<>();
        for (Map.Entry<UUID, FrozenEntity> entry : FROZEN_ENTITIES.entrySet()) {
            UUID id = entry.getKey();
            FrozenEntity frozen = entry.getValue();
            removeInactiveZoneSources(frozen);
            if (frozen.zoneSources.isEmpty()) {
                release.add(id);
                continue;
            }
            refreshEndTick(frozen);

            ServerLevel level = server.getLevel(frozen.dimension);
            Entity found = level == null ? null : level.getEntity(id);
            if (found == null || !found.isAlive()) {
                release.add(id);
                continue;
            }

            if (frozen instanceof FrozenLiving livingFrozen && found instanceof LivingEntity living) {
                if (living.getHealth() < livingFrozen.lockedHealth) {
                    livingFrozen.queuedDamage += livingFrozen.lockedHealth - living.getHealth();
                    living.setHealth(Math.max(1.0F, livingFrozen.lockedHealth));
                } else if (living.getHealth() > livingFrozen.lockedHealth) {
                    livingFrozen.queuedHealing += living.getHealth() - livingFrozen.lockedHealth;
                    living.setHealth(livingFrozen.lockedHealth);
                }
            }
            enforceEntityLock(found, frozen);
        }
        for (UUID id : release) {
            releaseEntity(server, id);
        }
    }

    /**
     * The snapshot of position, velocity, gravity, health and mob AI is taken only on the first
     * freeze, before enforceEntityLock turns AI off. Retaking it later would record the locked
     * state as the original state. Later zones only add their source and extend the end tick.
     */
    private static void freezeLiving(LivingEntity living, TimeStopZone zone) {
        FrozenLiving frozen = FROZEN_LIVING.get(living.getUUID());
        if (frozen == null) {
            boolean hadNoAi = living instanceof Mob mob && mob.isNoAi();
            frozen = new FrozenLiving(living, hadNoAi);
            FROZEN_LIVING.put(living.getUUID(), frozen);
            FROZEN_ENTITIES.put(living.getUUID(), frozen);
        }
        frozen.zoneSources.add(zone.source);
        frozen.endTick = Math.max(frozen.endTick, zone.endTick);
        enforceEntityLock(living, frozen);
        if (living instanceof ServerPlayer player) {
            int remaining = (int) Math.max(2L, Math.min(Integer.MAX_VALUE, frozen.endTick - living.level().getGameTime() + 5L));
            applyVisual(player, remaining, zone);
        }
    }

    /**
     * On the first call, locked is false, so existing motion is left to the velocity snapshot.
     * After that, any motion picked up since the last lock, with a squared length above 1e-8, is
     * added to queuedVelocity for release. The entity snaps back once it has drifted more than
     * 0.001 blocks, the square root of 1e-6. Players get the visual refreshed but are not added as
     * viewers here.
     */
    private static void enforceEntityLock(Entity entity, FrozenEntity frozen) {
        Vec3 movement = entity.getDeltaMovement();
        if (frozen.locked && movement.lengthSqr() > 1.0E-8D) {
            frozen.queuedVelocity = frozen.queuedVelocity.add(movement);
        }
        if (entity instanceof Mob mob) {
            mob.setNoAi(true);
            mob.getNavigation().stop();
        }
        entity.setNoGravity(true);
        entity.setDeltaMovement(Vec3.ZERO);
        frozen.locked = true;
        if (entity.position().distanceToSqr(frozen.position) > 1.0E-6D) {
            entity.teleportTo(frozen.position.x, frozen.position.y, frozen.position.z);
        }
        entity.hurtMarked = true;
        if (entity instanceof ServerPlayer player) {
            int remaining = (int) Math.max(2L, Math.min(Integer.MAX_VALUE, frozen.endTick - player.level().getGameTime() + 5L));
            player.addEffect(new MobEffectInstance(ModEffects.TIME_STOP_VISUAL, remaining, 0, false, false, false));
        }
    }

    /**
     * Non-living entities follow the same snapshot-once rule through computeIfAbsent.
     */
    private static void freezeEntity(Entity entity, TimeStopZone zone) {
        FrozenEntity frozen = FROZEN_ENTITIES.computeIfAbsent(entity.getUUID(), id -> new FrozenEntity(entity));
        frozen.zoneSources.add(zone.source);
        frozen.endTick = Math.max(frozen.endTick, zone.endTick);
        enforceEntityLock(entity, frozen);
    }

    /**
     * Players near the centre and all viewers of the zone, wherever they are, hear the resume
     * sound. Each record held by this zone loses it; a record is released when no active source
     * remains, and otherwise its end tick is recomputed. Viewers then lose the visual unless they
     * still need it.
     */
    private static void finishZone(MinecraftServer server, TimeStopZone zone, boolean playResumeSound) {
        ServerLevel level = server.getLevel(zone.dimension);
        if (playResumeSound && level != null) {
            playZoneSound(level, zone.center, zone.radius, zone.resumeSound, zone.viewers);
        }
        ArrayList<UUID> release = new ArrayList<>();
        for (Map.Entry<UUID, FrozenEntity> entry : FROZEN_ENTITIES.entrySet()) {
            FrozenEntity frozen = entry.getValue();
            if (!frozen.zoneSources.remove(zone.source)) {
                continue;
            }
            removeInactiveZoneSources(frozen);
            if (frozen.zoneSources.isEmpty()) {
                release.add(entry.getKey());
            } else {
                refreshEndTick(frozen);
            }
        }
        for (UUID id : release) {
            releaseEntity(server, id);
        }
        for (UUID viewer : zone.viewers) {
            clearVisualIfUnused(server, viewer);
        }
    }

    /**
     * Restores the snapshot position and gravity, and sets the velocity to the snapshot plus any
     * queued motion. Banked damage lands as one hit, using the last source or generic damage, with
     * invulnerableTime zeroed so the hit cooldown cannot absorb it. try/finally clears the release
     * marker even if hurt throws. Healing comes next, then knockbacks and then deferred skill
     * releases, each only while the entity is alive. If the damage kills, nothing after it runs.
     */
    private static void releaseEntity(MinecraftServer server, UUID id) {
        FrozenEntity frozen = FROZEN_ENTITIES.remove(id);
        if (frozen == null) {
            return;
        }
        FrozenLiving livingFrozen = frozen instanceof FrozenLiving living ? living : null;
        if (livingFrozen != null) {
            FROZEN_LIVING.remove(id);
        }

        ServerLevel level = server.getLevel(frozen.dimension);
        Entity found = level == null ? null : level.getEntity(id);
        if (found == null) {
            // An unloaded entity or an offline player keeps its record, so its gravity and AI are
            // restored once it is back.
            FROZEN_ENTITIES.put(id, frozen);
            if (livingFrozen != null) {
                FROZEN_LIVING.put(id, livingFrozen);
            }
            return;
        }

        found.setPos(frozen.position.x, frozen.position.y, frozen.position.z);
        found.setNoGravity(frozen.hadNoGravity);
        found.setDeltaMovement(frozen.velocity.add(frozen.queuedVelocity));
        found.hurtMarked = true;

        if (found instanceof LivingEntity living) {
            if (living instanceof Mob mob && livingFrozen != null) {
                mob.setNoAi(livingFrozen.hadNoAi);
            }
            if (living instanceof ServerPlayer player) {
                clearVisualIfUnused(server, player.getUUID());
            }
            if (livingFrozen == null) {
                return;
            }

            float delayedDamage = Math.max(0.0F, livingFrozen.queuedDamage);
            if (delayedDamage > 0.0F && living.isAlive()) {
                DamageSource source = livingFrozen.lastDamageSource != null
                        ? livingFrozen.lastDamageSource : living.damageSources().generic();
                RELEASING_DAMAGE.add(id);
                try {
                    living.invulnerableTime = 0;
                    living.hurt(source, delayedDamage);
                } finally {
                    RELEASING_DAMAGE.remove(id);
                }
            }
            if (!living.isAlive()) {
                return;
            }
            if (livingFrozen.queuedHealing > 0.0F) {
                living.heal(livingFrozen.queuedHealing);
            }
            if (!living.isAlive()) {
                return;
            }
            for (DeferredKnockback knockback : livingFrozen.queuedKnockbacks) {
                living.knockback(knockback.strength, knockback.ratioX, knockback.ratioZ);
            }
            for (DeferredSkillRelease release : livingFrozen.queuedReleases) {
                release.instance.onRelease(living, release.heldTicks, release.keyNumber, release.mode);
            }
        }
    }

    /**
     * Drops sources whose zones are no longer in ACTIVE_ZONES.
     */
    private static void removeInactiveZoneSources(FrozenEntity frozen) {
        frozen.zoneSources.removeIf(source -> !ACTIVE_ZONES.containsKey(source));
    }

    /**
     * Gives 0 when no source is active; the visual duration math then clamps to 2 ticks.
     */
    private static void refreshEndTick(FrozenEntity frozen) {
        long latest = 0L;
        for (UUID source : frozen.zoneSources) {
            TimeStopZone zone = ACTIVE_ZONES.get(source);
            if (zone != null) {
                latest = Math.max(latest, zone.endTick);
            }
        }
        frozen.endTick = latest;
    }

    /**
     * The effect lasts at least 2 ticks and is created as not ambient, without particles and
     * without an icon. Registering the player as a viewer makes them hear the resume sound and
     * keeps the visual alive in clearVisualIfUnused.
     */
    private static void applyVisual(ServerPlayer player, int duration, TimeStopZone zone) {
        player.addEffect(new MobEffectInstance(ModEffects.TIME_STOP_VISUAL,
                Math.max(2, duration), 0, false, false, false));
        zone.viewers.add(player.getUUID());
    }

    /**
     * Offline players are skipped. The visual stays while the player is frozen, owns any zone, or
     * views a zone without resisting it.
     */
    private static void clearVisualIfUnused(MinecraftServer server, UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return;
        }
        if (FROZEN_LIVING.containsKey(playerId)) {
            return;
        }
        for (TimeStopZone active : ACTIVE_ZONES.values()) {
            if (active.source.equals(playerId)) {
                return;
            }
            if (active.viewers.contains(playerId) && !active.resistant.contains(playerId)) {
                return;
            }
        }
        player.removeEffect(ModEffects.TIME_STOP_VISUAL);
    }

    private static void playZoneSound(ServerLevel level, Vec3 center, double radius, SoundEvent sound) {
        playZoneSound(level, center, radius, sound, Set.of());
    }

    /**
     * The audible radius is at least 24 blocks, so radius 10 gives 24 and radius 40 gives 40.
     * Forced listeners hear the sound even outside this level through the player list, and the
     * played set stops anyone hearing it twice.
     */
    private static void playZoneSound(ServerLevel level, Vec3 center, double radius, SoundEvent sound,
                                      Set<UUID> forcedListeners) {
        if (sound == null) {
            return;
        }
        double audibleRadius = Math.max(24.0D, radius);
        double audibleRadiusSqr = audibleRadius * audibleRadius;
        Set<UUID> played = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(center) <= audibleRadiusSqr
                    || forcedListeners.contains(player.getUUID())) {
                player.playNotifySound(sound, SoundSource.PLAYERS, 1.0F, 1.0F);
                played.add(player.getUUID());
            }
        }

        MinecraftServer server = level.getServer();
        for (UUID listener : forcedListeners) {
            if (played.contains(listener)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(listener);
            if (player != null) {
                player.playNotifySound(sound, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    /**
     * zoneSources lists the zones holding the entity, and it is released when the set empties.
     * endTick is the latest end among those zones and sets visual durations. locked stays false
     * until the first enforceEntityLock, and queuedVelocity gathers motion picked up while locked.
     */
    private static class FrozenEntity {
        private final ResourceKey<Level> dimension;
        private final Vec3 position;
        private final Vec3 velocity;
        private final boolean hadNoGravity;
        final Set<UUID> zoneSources = new HashSet<>();
        long endTick;
        private Vec3 queuedVelocity = Vec3.ZERO;
        private boolean locked;

        private FrozenEntity(Entity entity) {
            this.dimension = entity.level().dimension();
            this.position = entity.position();
            this.velocity = entity.getDeltaMovement();
            this.hadNoGravity = entity.isNoGravity();
        }
    }

    /**
     * lockedHealth is at least 1 and is the value health is pinned to. Damage and healing are
     * banked separately and never cancel each other out.
     */
    private static final class FrozenLiving extends FrozenEntity {
        private final boolean hadNoAi;
        private final float lockedHealth;
        private float queuedDamage;
        private float queuedHealing;
        private DamageSource lastDamageSource;
        private final ArrayList<DeferredKnockback> queuedKnockbacks = new ArrayList<>();
        private final ArrayList<DeferredSkillRelease> queuedReleases = new ArrayList<>();

        private FrozenLiving(LivingEntity living, boolean hadNoAi) {
            super(living);
            this.hadNoAi = hadNoAi;
            this.lockedHealth = Math.max(1.0F, living.getHealth());
        }
    }

    private record DeferredKnockback(float strength, double ratioX, double ratioZ) {
    }

    private record DeferredSkillRelease(ManasSkillInstance instance, int keyNumber,
                                        int mode, int heldTicks) {
    }

    /**
     * Record equality on instance and mode makes a release find the entry stored by its
     * activation.
     */
    private record HeldSkillAction(ManasSkillInstance instance, int mode) {
    }

    /**
     * The centre follows the source each tick while the radius, end tick and tier stay fixed.
     * resistant holds entities exempted by shouldFreeze or resistTimeStops. viewers holds players
     * given the visual, who also hear the resume sound.
     */
    private static final class TimeStopZone {
        private final UUID source;
        private final ResourceKey<Level> dimension;
        private Vec3 center;
        private final double radius;
        private final long endTick;
        private final int authorityTier;
        private final SoundEvent resumeSound;
        private final Set<UUID> resistant = new HashSet<>();
        private final Set<UUID> viewers = new HashSet<>();

        private TimeStopZone(UUID source, ResourceKey<Level> dimension, Vec3 center, double radius,
                             long endTick, int authorityTier, SoundEvent resumeSound) {
            this.source = source;
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.endTick = endTick;
            this.authorityTier = authorityTier;
            this.resumeSound = resumeSound;
        }
    }
}
