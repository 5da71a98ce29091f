/*
 * Runs the server side of a possession skill with three cooperating state machines, all kept in
 * static UUID-keyed maps that every event handler here reads and writes. Self tracks a player's
 * own possessed mode: an AI drives the body, incoming damage is cancelled and recorded, and after
 * the mode ends it is repaid as doubled debt. Shadow is a particle point that travels from its
 * owner to a chosen target; on arrival it puts a Soul on that entity. Soul drains the entity and
 * alternates 15-second phases of restricted input and full AI control. init() must run once to
 * hook the skill events, and the player and server tick handlers then advance every state.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "jeremis_tensura")
public final class PossessedManager {
    private PossessedManager() {}
    /**
     * Identifier of the transient attack-damage modifier used by the rage fallback; both applyRage
     * and removed() strip it by this id.
     */
    private static final ResourceLocation RAGE_ATTACK = id("possessed_rage_attack");
    /**
     * Used under two keys: as a long in player persistent data it holds the game time when the
     * copy curse expires, and as a boolean in the skill instance tag it marks the copy that is
     * forgotten at expiry.
     */
    private static final String COPY_CURSE = "JeremisPossessedIllicitCopy";
    /**
     * Persistent-data keys written by saveDebt and read back by state(), so deferred damage and
     * its repayment window survive logout.
     */
    private static final String DEBT_KEY = "JeremisPossessionDeferredDebt";
    private static final String DEBT_TICKS = "JeremisPossessionDeferredTicks";
    /**
     * Per-player possession and rage state. Entries are created lazily by state() and dropped by
     * removed().
     */
    private static final Map<UUID, Self> SELF = new HashMap<>();
    /**
     * Keyed by the possessed entity's UUID (Soul.target), not by the owner, so each entity carries
     * at most one Soul and a new applySoul replaces the old one.
     */
    private static final Map<UUID, Soul> SOUL = new HashMap<>();
    /**
     * Game time until which healing stays blocked after a Soul has ended. heal() falls back to it
     * only when the entity no longer has a Soul.
     */
    private static final Map<UUID, Long> HEALING_LOCKS = new HashMap<>();
    /**
     * Keyed by the owner's UUID, so a player has at most one shadow in flight.
     */
    private static final Map<UUID, Shadow> SHADOW = new HashMap<>();
    private static final DustParticleOptions SHADOW_DUST =
            new DustParticleOptions(new Vector3f(0.04F, 0.015F, 0.06F), 1.35F);
    /**
     * Keeps init() from registering the skill listeners twice.
     */
    private static boolean hooked;

    /**
     * Timestamps are game ticks. rage runs 0..20 while active and is capped to 9 when possession
     * stops. protectedHealth and protectedShp are the floors that guardVitals restores.
     * activatedSkills lists only the skills that start() toggled on, so stop() switches off those
     * alone. storedDamage gathers absorbed damage until stop() moves twice its value into debt.
     */
    private static final class Self {
        int rage; long lastHit; long lastRageTick; long start; long minimumUntil;
        long autoEndTick; long nextAiHit; long nextTeleport; long nextAbility;
        long nextShadow; long burstUntil; long targetCacheUntil; UUID cachedTarget;
        float protectedHealth; double protectedShp;
        final List<ResourceLocation> activatedSkills = new ArrayList<>();
        UUID lastAttacker; boolean active; boolean temporaryFlight;
        boolean previousFlying; Vec3 anchor; double storedDamage; double debt; int repaymentTicks;
    }

    /**
     * Registers three listeners: magic interception and activation gating, a plunder curse, and an
     * unlock curse. None of them is registered twice.
     */
    public static void init() {
        if (hooked) return; hooked = true;
        // Runs only on the server with a non-empty selection. It first pulls in nearby magic
        // casters, then gates the player's own activations.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, heldTicks, mode) -> {
            if (entity.level().isClientSide() || selected == null || selected.isEmpty())
                return EventResult.pass();

            // A living entity that casts Magic within 32 blocks of an active possessed player has
            // its cast cancelled. It is imprisoned for 60 ticks and flung toward that player at
            // speed 1.25. Only the first matching possessor in the player list reacts.
            if (selected.get().getSkill() instanceof Magic
                    && (Object) entity instanceof LivingEntity caster) {
                for (ServerPlayer possessor : caster.level().getServer().getPlayerList().getPlayers()) {
                    Self state = SELF.get(possessor.getUUID());
                    if (state == null || !state.active || possessor == caster
                            || possessor.level() != caster.level()) continue;
                    // 1024 is 32 blocks squared.
                    if (possessor.distanceToSqr(caster) > 1024D) continue;
                    if (now(possessor) < state.nextTeleport) continue;
                    caster.addEffect(new MobEffectInstance(ModEffects.BELL_IMPRISONMENT,
                            60, 0, false, false, true));
                    caster.setDeltaMovement(possessor.position().subtract(caster.position())
                            .normalize().scale(1.25D));
                    state.lastAttacker = caster.getUUID();
                    // This shares the 80-tick cooldown with the combat teleport in
                    // controlledCombat, so pulling a caster also delays the next teleport.
                    state.nextTeleport = now(possessor) + 80L;
                    return EventResult.interruptFalse();
                }
            }

            // Non-player casters pass; for players the result of mayActivate decides.
            if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
            return mayActivate(player, selected.get(), mode)
                    ? EventResult.pass() : EventResult.interruptFalse();
        });

        // Stealing the Possessed skill puts a 2-minute curse expiry on the thief and a
        // non-takeover Soul owned by the thief. The event itself is never interrupted.
        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, canSteal, stolen) -> {
            if (!(plunderer instanceof ServerPlayer player)) return EventResult.pass();
            if (stolen == null || stolen.isEmpty()) return EventResult.pass();
            ManasSkill skill = stolen.get();
            if (skill == null || skill.getRegistryName() == null
                    || !skill.getRegistryName().equals(ModSkills.POSSESSED.get().getRegistryName()))
                return EventResult.pass();
            // 1200 * 2 = 2400 ticks, two minutes. Only the persistent expiry is set here;
            // tickPlayer forgets the skill at expiry only if the instance tag also carries the
            // flag.
            player.getPersistentData().putLong(COPY_CURSE, now(player) + 1200L * 2);
            applySoul(player, player.getUUID(), 1200L * 2, false);
            return EventResult.pass();
        });

        // Classifies how Possessed was unlocked by searching the lowercased reason text for
        // keywords. For example, "Skill Replication" matches "replicat" and no allowed keyword, so
        // it is cursed. "Created by Dawn of Creation" matches "create" but also "dawn of
        // creation", so it is not.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, reason) -> {
            if (!(entity instanceof ServerPlayer player) || instance == null
                    || instance.getSkillId() == null
                    || !instance.getSkillId().equals(ModSkills.POSSESSED.get().getRegistryName()))
                return EventResult.pass();
            // A missing reason becomes the empty string, which matches no keyword, so no curse is
            // applied.
            String explanation = reason == null || reason.isEmpty() || reason.get() == null
                    ? "" : reason.get().getString().toLowerCase(Locale.ROOT);
            boolean copy = explanation.contains("copy") || explanation.contains("plunder")
                    || explanation.contains("steal") || explanation.contains("borrow")
                    || explanation.contains("exchange") || explanation.contains("soul token")
                    || explanation.contains("bookmark") || explanation.contains("create")
                    || explanation.contains("replicat");
            // Any allowed-creation keyword, or an instance reported as admin-created, overrides
            // the copy keywords.
            boolean allowedCreation = explanation.contains("dawn of creation")
                    || explanation.contains("admin") || explanation.contains("command")
                    || explanation.contains("reincarnat") || explanation.contains("starter")
                    || DawnOfCreationManager.isAdminCreated(instance);
            // Tags the instance so the expiry check in tickPlayer forgets it, and gives a 2-minute
            // self-owned Soul meanwhile.
            if (copy && !allowedCreation) {
                instance.getOrCreateTag().putBoolean(COPY_CURSE, true);
                instance.markDirty();
                player.getPersistentData().putLong(COPY_CURSE,
                        player.level().getGameTime() + 1200L * 2);
                applySoul(player, player.getUUID(), 1200L * 2, false);
            }
            return EventResult.pass();
        });
    }

    /**
     * A null player is allowed. During the fully controlled Soul phase everything is refused.
     * While Self is active, only a Possessed activation in MODE_POSSESSED after the minimum time
     * passes, which is the way to end the mode. Otherwise the alternating input rule decides.
     */
    public static boolean mayActivate(ServerPlayer player, ManasSkillInstance chosen, int mode) {
        if (player == null) return true;
        if (soulFullyControlled(player)) return false;
        Self state = SELF.get(player.getUUID());
        if (state != null && state.active)
            return (chosen.getSkillId() != null
                    && chosen.getSkillId().equals(ModSkills.POSSESSED.get().getRegistryName())
                    && mode == PossessedSkill.MODE_POSSESSED && now(player) >= state.minimumUntil);
        // restrictAlternateInput bumps a counter on every call, so calling this also counts as one
        // input attempt.
        return !restrictAlternateInput(player);
    }

    /**
     * MODE_POSSESSED toggles the player's own possession. Any other mode is the take-over path:
     * recall a flying shadow, release a take-over Soul with shift, or launch a new shadow.
     */
    public static void activate(ServerPlayer player, ManasSkillInstance instance, int mode) {
        if (player == null || !player.isAlive()) return; Self state = state(player); long now = now(player);
        if (mode == PossessedSkill.MODE_POSSESSED) {
            if (state.active) {
                // Stopping by hand applies the cooldown; before minimumUntil the request is
                // refused with a message.
                if (now >= state.minimumUntil) stop(player, state, true);
                else notice(player, "The possession has not released its grip yet.");
            } else {
                // Own possession cannot start while a shadow is flying or a take-over Soul is
                // held.
                if (SHADOW.containsKey(player.getUUID()) || hasTakeOverTarget(player.getUUID())) return;
                if (now < state.nextAbility || instance.onCoolDown(mode)) return;
                // A 1200-tick minimum is above 300, so start() sets no auto end. This possession
                // lasts until the player stops it or magicules run out.
                start(player, state, 20 * 60);
                instance.addMasteryPoint(player);
            } return;
        }
        // remove() returns non-null only if a shadow was in flight, so activating again recalls it
        // and applies the take-over cooldown.
        Shadow ownShadow = SHADOW.remove(player.getUUID());
        if (ownShadow != null) {
            finishTakeOver(player);
            notice(player, "The shadow has returned.");
            return;
        }
        if (player.isShiftKeyDown()) {
            // Only the first live take-over Soul owned by this player is released.
            Soul possession = SOUL.values().stream()
                    .filter(s -> s.takeOver && s.owner.equals(player.getUUID()) && s.entity.isAlive())
                    .findFirst().orElse(null);
            // Releasing locks the victim's healing for 20 seconds.
            if (possession != null) { finishSoul(possession, true); notice(player, "Soul Possession released."); }
            return;
        }
        if (state.active || soulFullyControlled(player)) return;
        if (hasTakeOverTarget(player.getUUID())) return;
        if (now < state.nextShadow || instance.onCoolDown(mode)) return;
        // Magicules are charged before the target search and refunded below if no target is found.
        if (!NewSkillSupport.consumeMagicules(player, 50_000D)) {
            notice(player, "50,000 Magicules required.");
            return;
        }
        // Prefers the targeted entity within 60 blocks, then the nearest living entity in a box
        // inflated by 48 blocks.
        LivingEntity target = NewSkillSupport.target(player, 60D);
        if (target == null) {
            target = player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(48D),
                    e -> e != player && e.isAlive() && !e.isSpectator()).stream()
                    .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        }
        if (target == null) {
            refund(player, 50_000D);
            notice(player, "No target for the shadow.");
            return;
        }
        // The shadow's flight and capture run in tickServer.
        SHADOW.put(player.getUUID(), new Shadow(player, target));
        instance.addMasteryPoint(player);
    }

    /**
     * Minimum 300 (rage or random trigger) also sets an auto end at the same tick. Longer minimums
     * leave autoEndTick at 0. Health, spiritual health, position and flight state are recorded so
     * they can be guarded and restored.
     */
    private static void start(ServerPlayer player, Self state, long minimum) {
        if (state.active) return; long now = now(player);
        state.active = true; state.start = now; state.minimumUntil = now + minimum;
        state.autoEndTick = minimum <= 300L ? now + minimum : 0L;
        state.anchor = player.position(); state.protectedHealth = player.getHealth();
        state.protectedShp = TensuraStorages.getExistenceFrom(player).getSpiritualHealth();
        state.cachedTarget = null; state.targetCacheUntil = 0L;
        // The first teleport is allowed 40 ticks in, and the first AI hit at once.
        state.nextTeleport = now + 40L; state.nextAiHit = now; state.previousFlying = player.getAbilities().flying;
        // Records whether flight was granted here, so stop() revokes mayfly only in that case.
        state.temporaryFlight = !player.getAbilities().mayfly;
        player.getAbilities().mayfly = true; player.getAbilities().flying = true; player.onUpdateAbilities();
        state.activatedSkills.clear();
        for (ManasSkillInstance owned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (!(owned.getSkill() instanceof Skill skill)
                    || owned.getSkillId() == null
                    || owned.getSkillId().equals(ModSkills.POSSESSED.get().getRegistryName())) continue;
            // At most 12 toggleable skills that were off are switched on. Possessed itself is
            // skipped, and skills already on are not recorded, so stop() leaves them on.
            if (skill.canBeToggled(owned, player) && !owned.isToggled()
                    && state.activatedSkills.size() < 12) {
                owned.setToggled(true); owned.markDirty(); state.activatedSkills.add(owned.getSkillId());
            }
        }
        // A 40-tick effect that tickPlayer refreshes every tick while active.
        player.addEffect(new MobEffectInstance(ModEffects.POSSESSED_VISION, 40, 0, false, false, false));
        notice(player, "Possessed mode: your body is now controlled by the shadow.");
    }

    private static void stop(ServerPlayer player, Self state, boolean cooldown) {
        // guardVitals runs first so any loss since the last guard is added to storedDamage before
        // the floors are cleared.
        if (!state.active) return; guardVitals(player, state); state.active = false; state.autoEndTick = 0L; state.anchor = null;
        state.cachedTarget = null; state.protectedHealth = 0f; state.protectedShp = 0D;
        for (ResourceLocation id : state.activatedSkills) {
            ManasSkillInstance owned = SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
            // Skips skills that have been forgotten or already turned off.
            if (owned != null && owned.isToggled()) { owned.setToggled(false); owned.markDirty(); }
        }
        state.activatedSkills.clear();
        if (state.temporaryFlight) player.getAbilities().mayfly = false;
        // Flying resumes only if the player was flying before and still may fly.
        player.getAbilities().flying = state.previousFlying && player.getAbilities().mayfly;
        player.onUpdateAbilities();
        player.removeEffect(ModEffects.POSSESSED_VISION);
        // The inactive rage maximum is 9, so a reading above it is cut back.
        state.rage = Math.min(9, state.rage);
        // Doubles absorbed damage into debt, e.g. 15 stored adds 30, repaid at 0.025 per tick over
        // 1200 ticks. The repayment window restarts at 1200 even when older debt is still due.
        state.debt += Math.max(0D, state.storedDamage * 2D); state.storedDamage = 0D;
        state.repaymentTicks = 20 * 60;
        if (cooldown) {
            // Blocks a new manual start for 2400 ticks and also puts the skill's possessed mode on
            // cooldown.
            state.nextAbility = now(player) + 20 * 60 * 2;
            ManasSkillInstance learned = learned(player);
            if (learned != null) learned.setCoolDown(20 * 6, PossessedSkill.MODE_POSSESSED);
        }
        notice(player, "The possession ends. Deferred damage will now be repaid over one minute.");
    }

    /**
     * Ends possession without cooldown and drops the entry and any shadow. stop() has already
     * folded storedDamage into debt, so saveDebt then persists the full amount. The rage modifier
     * is removed so it does not outlive the state.
     */
    public static void removed(ServerPlayer player) {
        Self state = SELF.get(player.getUUID());
        if (state != null) { stop(player, state, false); SELF.remove(player.getUUID()); }
        SHADOW.remove(player.getUUID());
        if (state != null) saveDebt(player, state);
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null && attack.getModifier(RAGE_ATTACK) != null) attack.removeModifier(RAGE_ATTACK);
    }

    /**
     * Runs first and on the server only, so absorbed hits never reach later handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            Self state = SELF.get(player.getUUID());
            // While active, every hit is cancelled and recorded for later repayment, and it also
            // counts toward rage.
            if (state != null && state.active) {
                state.storedDamage += Math.max(0f, event.getAmount());
                hitRage(player, state, event.getSource().getEntity());
                event.setCanceled(true); guardVitals(player, state); return;
            }
            if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != player
                    && learned(player) != null) {
                state = state(player); hitRage(player, state, attacker);
                // state.active can be true here only because hitRage just hit 10 rage and started
                // possession, so that same hit is absorbed.
                if (state.active) { state.storedDamage += Math.max(0f, event.getAmount()); event.setCanceled(true); guardVitals(player, state); return; }
                // Otherwise each counted hit has a 5% chance to start a 15-second possession and
                // cancel the hit. That hit is not added to storedDamage.
                if (player.getRandom().nextFloat() < 0.05F) {
                    start(player, state, 300); ManasSkillInstance learned = learned(player);
                    if (learned != null) learned.addMasteryPoint(player); event.setCanceled(true);
                }
            }
        }
        // For any soul-possessed entity, the latest attacker other than the owner is remembered
        // for the possessed side's targeting.
        if (event.getEntity() instanceof LivingEntity living
                && event.getSource().getEntity() instanceof LivingEntity attacker) {
            Soul soul = SOUL.get(living.getUUID());
            if (soul != null && !attacker.getUUID().equals(soul.owner)) soul.lastCoAttacker = attacker.getUUID();
        }
    }

    /**
     * Restores health and spiritual health to the recorded floors and books the difference as
     * storedDamage. When a value rises, the floor rises with it. Example: floor 20, health 14
     * gives +6 stored and health back to 20. The 0.0001 margin ignores float noise. Non-finite
     * spiritual health is left alone.
     */
    private static void guardVitals(ServerPlayer player, Self state) {
        if (state == null || !state.active || !player.isAlive()) return;
        float health = player.getHealth(), reference = Math.min(state.protectedHealth, player.getMaxHealth());
        if (health + 0.0001F < reference) {
            state.storedDamage += reference - health;
            player.setHealth(reference);
        } else if (health > reference) state.protectedHealth = health;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double shp = existence.getSpiritualHealth();
        double max = Math.max(0D, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        double spiritReference = Math.min(state.protectedShp, max);
        if (Double.isFinite(shp) && shp + 0.0001D < spiritReference) {
            state.storedDamage += spiritReference - shp;
            existence.setSpiritualHealth(spiritReference); existence.markDirty();
        } else if (Double.isFinite(shp) && shp > spiritReference) state.protectedShp = Math.min(shp, max);
    }

    /**
     * Runs last after damage is applied and catches any loss that got past the cancelled incoming
     * event. guardVitals ignores players without an active state.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protectAfterDamage(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player && !player.level().isClientSide())
            guardVitals(player, SELF.get(player.getUUID()));
    }

    /**
     * lastAttacker is updated before the throttle, so targeting follows the newest attacker even
     * when the hit adds no rage. Rage rises at most once per 20 ticks while active and per 60
     * ticks otherwise. A lastHit of 0 means the first hit always counts.
     */
    private static void hitRage(ServerPlayer player, Self state, Entity attacker) {
        if (!(attacker instanceof LivingEntity) || attacker == player) return; long n = now(player);
        state.lastAttacker = attacker.getUUID();
        long interval = state.active ? 20L : 60L;
        if (state.lastHit != 0L && n - state.lastHit < interval) return;
        state.lastHit = n; state.lastRageTick = n; state.rage += 1;
        // Example: inactive with 9 rage, a counted hit makes 10 and starts a 300-tick possession;
        // the inactive value never exceeds 10 here.
        if (!state.active && state.rage >= 10) {
            state.rage = 10; start(player, state, 300); ManasSkillInstance learned = learned(player);
            if (learned != null) learned.addMasteryPoint(player);
        } else state.rage = Math.min(20, state.rage);
    }

    /**
     * With a Soul, healing is blocked until its healingLock, which is 400 ticks after the Soul
     * ends. Without one, the post-release lock applies. The comparison is inclusive.
     */
    @SubscribeEvent
    public static void heal(LivingHealEvent event) {
        Soul s = SOUL.get(event.getEntity().getUUID());
        long lock = s == null ? HEALING_LOCKS.getOrDefault(event.getEntity().getUUID(), 0L) : s.healingLock;
        if (now(event.getEntity()) <= lock) event.setCanceled(true);
    }

    /**
     * These seven handlers run at highest priority and cancel player input while blockedInput
     * holds.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void melee(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && !p.level().isClientSide() && blockedInput(p)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer p && blockedInput(p)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p && blockedInput(p)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer p && blockedInput(p)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void leftBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p && blockedInput(p)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer p && blockedInput(p)) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void toss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer p && blockedInput(p)) event.setCanceled(true);
    }
    /**
     * Input is blocked during active possession and during the controlled Soul phase. During the
     * restricted phase it is blocked on every second attempt.
     */
    private static boolean blockedInput(ServerPlayer p) {
        Self s = SELF.get(p.getUUID()); return (s != null && s.active) || soulFullyControlled(p) || restrictAlternateInput(p);
    }
    /**
     * A Soul cycle is 600 ticks. The second 300 belong to soulFullyControlled, so this returns
     * false there. In the first 300, each call bumps a shared counter and only even counts block.
     * Example: counter 0, one attempt passes at 1, the next is blocked at 2. Every event handler
     * and activation check that calls this counts as an attempt.
     */
    private static boolean restrictAlternateInput(ServerPlayer p) {
        Soul s = SOUL.get(p.getUUID()); if (s == null) return false;
        long elapsed = Math.max(0L, now(p) - s.start);
        if (elapsed % (20L * 30L) >= 20L * 15L) return false;
        s.inputCounter++; return s.inputCounter % 2 == 0;
    }
    /**
     * Controlled when the elapsed time falls in the second half of a 600-tick cycle, e.g. elapsed
     * 450 gives 450 % 600 = 450 >= 300.
     */
    private static boolean soulFullyControlled(ServerPlayer p) {
        Soul s = SOUL.get(p.getUUID()); return s != null && (now(p) - s.start) % (20L * 30L) >= 20L * 15L;
    }

    @SubscribeEvent
    public static void tickPlayer(PlayerTickEvent.Post event) {
        // State is created for players who know Possessed or have saved debt; others are ignored.
        if (!(event.getEntity() instanceof ServerPlayer p)) return; Self s = SELF.get(p.getUUID());
        if (s == null && (learned(p) != null || p.getPersistentData().getDouble(DEBT_KEY) > 0)) s = state(p);
        if (s == null) return; long n = now(p);
        // Once the skill is gone and nothing is pending, the state is torn down.
        if (learned(p) == null && !SOUL.containsKey(p.getUUID()) && !s.active && s.debt <= 0D) { removed(p); return; }
        if (s.active) {
            // Only rage- or chance-started possessions have autoEndTick set.
            if (s.autoEndTick > 0L && n >= s.autoEndTick) { stop(p, s, true); return; }
            // Every 10 ticks, leashes the body back to the anchor if it drifted more than 4 blocks
            // (16 is 4 squared). controlledMovement keeps moving the anchor along with the AI's
            // own motion.
            if (s.anchor != null && s.anchor.distanceToSqr(p.position()) > 16D && p.tickCount % 10 == 0) {
                p.teleportTo(p.serverLevel(), s.anchor.x, s.anchor.y, s.anchor.z, Set.of(), p.getYRot(), p.getXRot());
            }
            p.addEffect(new MobEffectInstance(ModEffects.POSSESSED_VISION, 40, 0, false, false, false));
            guardVitals(p, s);
            // Possession costs 1000 magicules per second; failing to pay ends it with cooldown.
            if (p.tickCount % 20 == 0 && !NewSkillSupport.consumeMagicules(p, 1_000D)) { stop(p, s, true); return; }
            // AI movement runs every tick and combat every 5 ticks. Vitals are guarded both before
            // and after so AI-caused losses are also deferred.
            controlledMovement(p, s, null); if (p.tickCount % 5 == 0) controlledCombat(p, s, false, null);
            // Re-grants mayfly each tick in case something else revoked it.
            if (!p.getAbilities().mayfly) { p.getAbilities().mayfly = true; p.onUpdateAbilities(); }
            guardVitals(p, s);
        } else if (s.repaymentTicks > 0) {
            // The tranche is the remaining debt divided by the remaining ticks, so every tick
            // repays the same share and the debt reaches zero on the last tick. Resetting the
            // invulnerability frames lets each tranche land after the previous tick's.
            if (s.debt > 0D) { double tranche = s.debt / s.repaymentTicks; s.debt -= tranche; p.invulnerableTime = 0; p.hurt(p.damageSources().magic(), (float) tranche); }
            // Counts down even after the debt reaches zero.
            s.repaymentTicks--;
        }
        // Without new hits, rage falls by one every 300 ticks while active and every 200 ticks
        // otherwise.
        long idleInterval = s.active ? 300L : 200L;
        if (s.rage > 0 && n - s.lastRageTick >= idleInterval) { s.rage--; s.lastRageTick = n; }
        applyRage(p, s);
        // Debt is saved once a second, so a crash loses at most a second of repayment progress.
        if (p.tickCount % 20 == 0) saveDebt(p, s);
        if (p.tickCount % 20 == 0 && learned(p) != null) {
            // Example: rage 5 of 9 gives round(5.56) = 6 filled and 4 empty squares. The clamps
            // keep repeat counts in 0..10.
            int maximum = s.active ? 20 : 9;
            int filled = (int) Math.round(s.rage * 10D / maximum);
            String bar = "■".repeat(Math.max(0, Math.min(10, filled))) + "□".repeat(Math.max(0, 10 - filled));
            p.displayClientMessage(Component.literal("Rage [" + bar + "] " + s.rage + "/" + maximum)
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
        // When the curse expiry passes, the key is cleared. The skill is forgotten only if the
        // instance carries the copy flag.
        if (p.getPersistentData().getLong(COPY_CURSE) > 0 && n >= p.getPersistentData().getLong(COPY_CURSE)) {
            p.getPersistentData().remove(COPY_CURSE); if (learned(p) != null && learned(p).getOrCreateTag().getBoolean(COPY_CURSE)) {
                SkillAPI.getSkillsFrom(p).forgetSkill(ModSkills.POSSESSED.get().getRegistryName());
                SkillAPI.getSkillsFrom(p).markDirty(); }
        }
    }
    /**
     * Runs every tick: the old modifier is always removed first and re-added from the current
     * rage, so rage 0 leaves no bonus.
     */
    private static void applyRage(ServerPlayer p, Self s) {
        AttributeInstance a = p.getAttribute(Attributes.ATTACK_DAMAGE); if (a == null) return;
        if (a.getModifier(RAGE_ATTACK) != null) a.removeModifier(RAGE_ATTACK); if (s.rage <= 0) return;
        // Falls back to an attack modifier when Tensura's strengthen effect is not registered.
        Optional<Holder.Reference<MobEffect>> strength = BuiltInRegistries.MOB_EFFECT.getHolder(idTensura("strengthen"));
        // Amplifier is rage minus one, and the 65-tick duration is refreshed each tick. The
        // fallback adds 10% per rage point, capped at +100%, e.g. rage 4 gives a 0.4 total
        // multiplier.
        if (strength.isPresent()) {
            p.addEffect(new MobEffectInstance(strength.get(), 20 * 3 + 5, Math.max(0, s.rage - 1), false, false, true));
        } else a.addTransientModifier(new AttributeModifier(RAGE_ATTACK, Math.min(1D, s.rage * 0.10D), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * In soul mode (soul true) the teleport, burst, nullification check and spiritual damage are
     * skipped and a plain player attack is used.
     */
    private static void controlledCombat(ServerPlayer p, Self s, boolean soul, Soul soulData) {
        ServerLevel level = p.serverLevel(); LivingEntity target = cachedTarget(p, s, soul ? soulData : null); if (target == null) return;
        long n = now(p); double dy = target.getY() - p.getY();
        boolean vertical = Math.abs(dy) > 3D;
        // Fleeing means horizontal speed squared above 0.055 while more than 8 blocks away (64).
        // Opportunistic means beyond 10 blocks (100) with a 10% roll on this call.
        boolean fleeing = target.getDeltaMovement().horizontalDistanceSqr() > 0.055D && target.distanceToSqr(p) > 64D;
        boolean opportunistic = p.distanceToSqr(target) > 100D && p.getRandom().nextFloat() < 0.10F;
        if (!soul && n >= s.nextTeleport && (vertical || fleeing || opportunistic)) {
            // Lands 1.6 above a higher target, 0.8 below the feet of a lower one, or otherwise 1.8
            // blocks opposite the target's look direction. Nothing happens if that spot collides.
            Vec3 pos = target.position(); Vec3 offset = dy > 3D ? new Vec3(0,1.6D,0) : dy < -3D ? new Vec3(0,-0.8D,0)
                    : target.getLookAngle().scale(-1.8D);
            Vec3 dest = pos.add(offset); if (level.noCollision(p, p.getBoundingBox().move(dest.subtract(p.position())))) {
                p.teleportTo(level, dest.x, dest.y, dest.z, Set.of(), p.getYRot(), p.getXRot());
                // Moving the anchor keeps tickPlayer's leash from pulling the body back to the old
                // spot.
                s.anchor = dest; s.nextTeleport = n + 80L;
                // Teleporting onto a fleeing target imprisons it for 60 ticks and opens a 100-tick
                // burst window.
                if (fleeing) { target.addEffect(new MobEffectInstance(ModEffects.BELL_IMPRISONMENT, 60, 0, false, false, true)); s.burstUntil = n + 100L; }
            }
        }
        // Strikes only within 4 blocks (16) and at most once per 16 ticks.
        if (n < s.nextAiHit || p.distanceToSqr(target) > 16.0D) return; s.nextAiHit = n + 16;
        p.swing(InteractionHand.MAIN_HAND); equipHighestDamage(p);
        // Example: attack 8 during a burst gives 32, and nullification below halves it to 16.
        float amount = (float) Math.max(1D, p.getAttributeValue(Attributes.ATTACK_DAMAGE)); if (!soul && n < s.burstUntil) amount *= 4F;
        if (soul) { target.hurt(p.damageSources().playerAttack(p), amount); return; }
        boolean nullified = false;
        for (ManasSkillInstance passive : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ResourceLocation key = passive.getSkillId();
            // A target counts as nullifying if any learned skill id path contains "nullification"
            // or any resist skill reports the NULLIFICATION type.
            if ((key != null && key.getPath().contains("nullification")) || (passive.getSkill() instanceof ResistSkill resist
                    && resist.getResistType().name().equals("NULLIFICATION"))) { nullified = true; break; }
        }
        if (nullified) amount *= 0.50F;
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.MAGIC_GENERIC, p);
        // Sets a resistance bypass level of 2 when the source is a Tensura damage source.
        if (source instanceof TensuraDamageSource special) special.tensura$setResistanceBypassLevel(2F);
        if (target.hurt(source, amount)) {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            // Only if the hit landed, spiritual health also drops by the raw attack attribute, not
            // the scaled amount, and is floored at 0.
            existence.setSpiritualHealth(Math.max(0D, existence.getSpiritualHealth() - (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE)));
            existence.markDirty();
        }
    }
    /**
     * Reuses the previous target for 10 ticks while it is alive, not the player, and within 40
     * blocks (1600). A null choice is stored as null, so the next call searches again.
     */
    private static LivingEntity cachedTarget(ServerPlayer p, Self s, Soul soul) {
        long n = now(p);
        if (s.cachedTarget != null && n < s.targetCacheUntil) {
            Entity e = p.serverLevel().getEntity(s.cachedTarget);
            if (e instanceof LivingEntity living && living.isAlive() && living != p && p.distanceToSqr(living) < 1600D)
                return living;
        }
        // The fresh search covers only 30 blocks, less than the 40 the cache keeps.
        LivingEntity target = chooseTarget(p, s, soul);
        s.cachedTarget = target == null ? null : target.getUUID();
        s.targetCacheUntil = n + 10L;
        return target;
    }

    /**
     * Self mode moves at 0.19 and may fly. Soul mode moves at 0.155, stays grounded and sinks 0.08
     * per tick when airborne. The body stops within 2.2 blocks of the target or when it has no
     * target.
     */
    private static void controlledMovement(ServerPlayer p, Self controller, Soul soul) {
        LivingEntity target = cachedTarget(p, controller, soul);
        if (target == null) { p.setDeltaMovement(Vec3.ZERO); updateWalking(p, 0F); return; }
        Vec3 offset = target.position().subtract(p.position());
        double distance = offset.length();
        if (distance <= 2.20D || distance < 0.00001D) { p.setDeltaMovement(Vec3.ZERO); updateWalking(p, 0F); return; }
        Vec3 direction = offset.normalize();
        double speed = soul == null ? 0.19D : 0.155D;
        Vec3 horizontal = new Vec3(direction.x * speed, 0.0D, direction.z * speed);
        double verticalGap = offset.y;
        boolean flight = soul == null && (Math.abs(verticalGap) > 2.0D || !p.onGround());
        // Flight turns on only for a vertical gap over 2 blocks or when off the ground, and is
        // updated only on change.
        if (soul == null && p.getAbilities().flying != flight) { p.getAbilities().flying = flight; p.onUpdateAbilities(); }
        // Climb rate is 12% of the gap, clamped to ±0.2, e.g. a 5-block gap gives 0.6, clamped to
        // 0.2.
        double dy = flight ? Math.max(-0.20D, Math.min(0.20D, verticalGap * 0.12D))
                : !p.onGround() ? -0.08D : 0D;
        Vec3 motion = horizontal.add(0D, dy, 0D);
        ServerLevel level = p.serverLevel();
        // Tries the direct step, then a 0.75 step up, which also needs headroom straight up, then
        // either sidestep, and otherwise stops.
        if (level.noCollision(p, p.getBoundingBox().move(motion))) {
            // Direct path is clear.
        } else if (level.noCollision(p, p.getBoundingBox().move(horizontal.add(0D, 0.75D, 0D)))
                && level.noCollision(p, p.getBoundingBox().move(0D, 0.75D, 0D))) {
            motion = horizontal.add(0D, 0.75D, 0D);
        } else {
            // Horizontal motion rotated 90 degrees in the XZ plane.
            Vec3 side = new Vec3(-horizontal.z, 0.0D, horizontal.x);
            if (level.noCollision(p, p.getBoundingBox().move(side))) motion = side;
            else if (level.noCollision(p, p.getBoundingBox().move(side.scale(-1D)))) motion = side.scale(-1D);
            else { p.setDeltaMovement(Vec3.ZERO); updateWalking(p, 0F); return; }
        }
        Vec3 previous = p.position();
        p.setDeltaMovement(motion);
        p.move(MoverType.SELF, motion);
        float travelled = (float) Math.sqrt(Math.pow(p.getX() - previous.x, 2D)
                + Math.pow(p.getZ() - previous.z, 2D));
        updateWalking(p, travelled);
        p.hasImpulse = true;
        Vec3 actual = p.position();
        // The anchor follows the body so the tick leash does not undo the AI's own movement.
        if (soul == null) controller.anchor = actual; else soul.anchor = actual;
        // Minecraft yaw from a direction, e.g. (0,0,1) gives 0 degrees and (-1,0,0) gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        p.setYRot(yaw); p.yBodyRot = yaw; p.yHeadRot = yaw;
    }

    private static void updateWalking(ServerPlayer p, float travelled) {
        // Limb speed is 4 times the horizontal distance moved, capped at 1, e.g. 0.19 moved gives
        // 0.76.
        p.walkAnimation.update(Math.min(1F, travelled * 4F), 0.45F);
    }

    /**
     * Searches a box inflated by 30 blocks. Soul mode skips creative players. The lowest priority
     * value wins and ties go to the nearer entity.
     */
    private static LivingEntity chooseTarget(ServerPlayer p, Self s, Soul soul) {
        return p.serverLevel().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(30D),
                e -> e != p && e.isAlive() && !e.isSpectator()).stream()
                .filter(e -> soul == null || !(e instanceof Player pl) || !pl.isCreative())
                .min(Comparator.<LivingEntity>comparingInt(e -> priority(p, e, s, soul))
                        .thenComparingDouble(p::distanceToSqr)).orElse(null);
    }
    /**
     * The order is fixed by these checks. Soul mode prefers the last co-attacker, then animals,
     * neutral mobs, the owner, monsters, players and others. Self mode prefers players, then the
     * last attacker, animals, neutral mobs, monsters and others. An animal that is also neutral
     * ranks as an animal.
     */
    private static int priority(ServerPlayer p, LivingEntity e, Self s, Soul soul) {
        if (soul != null) {
            if (soul.lastCoAttacker != null && soul.lastCoAttacker.equals(e.getUUID())) return -8;
            if (e instanceof Animal) return -7;
            if (e instanceof NeutralMob) return -6;
            if (soul.owner.equals(e.getUUID())) return -5;
            if (e instanceof Monster) return -4;
            if (e instanceof ServerPlayer) return -3;
            return -2;
        }
        if (e instanceof ServerPlayer) return -5;
        if (s != null && s.lastAttacker != null && s.lastAttacker.equals(e.getUUID())) return -4;
        if (e instanceof Animal) return -3;
        if (e instanceof NeutralMob) return -2;
        if (e instanceof Monster) return -1;
        return 0;
    }

    /**
     * Sums main-hand ATTACK_DAMAGE modifiers per hotbar slot. Any non-empty stack beats the
     * negative-infinity start, so the current slot gets no preference, and ties keep the lower
     * slot. If every slot is empty, the selection is unchanged.
     */
    private static void equipHighestDamage(ServerPlayer p) {
        int best = p.getInventory().selected; double value = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = p.getInventory().getItem(i); if (stack.isEmpty()) continue;
            double damage = 0D;
            for (ItemAttributeModifiers.Entry entry : stack.getAttributeModifiers().modifiers()) {
                if (entry.attribute().equals(Attributes.ATTACK_DAMAGE)
                        && entry.slot().test(EquipmentSlot.MAINHAND)) damage += entry.modifier().amount();
            }
            if (damage > value) { value = damage; best = i; }
        }
        p.getInventory().selected = best;
    }
    private static void refund(ServerPlayer p, double amount) {
        // The refund is capped at the maximum magicules.
        IExistence e = TensuraStorages.getExistenceFrom(p); e.setMagicule(Math.min(EnergyHelper.getMaxMagicule(p), e.getMagicule() + amount)); e.markDirty();
    }

    /**
     * Replaces any existing Soul on the entity. The effect duration comes from the same tick
     * count, cast to int.
     */
    private static void applySoul(LivingEntity entity, UUID owner, long duration, boolean takeOver) {
        long n = now(entity); SOUL.put(entity.getUUID(), new Soul(entity, owner, n, duration, takeOver));
        entity.addEffect(new MobEffectInstance(ModEffects.SOUL_POSSESSION, (int) duration, 0, false, true, true));
    }

    /**
     * target equals the entity's UUID and is the map key. healingLock is end plus 400 ticks.
     * nextDrain, nextToggle and nextMobStrike start at 0, so each fires on the first server tick.
     */
    private static final class Soul { final UUID target; final UUID owner; final LivingEntity entity; final boolean takeOver; long start; long end;
        long healingLock; long nextDrain; long nextToggle; long nextMobStrike; int inputCounter;
        Vec3 anchor; UUID lastCoAttacker;
        Soul(LivingEntity entity, UUID owner, long now, long duration, boolean takeOver){this.entity=entity;this.target=entity.getUUID();this.owner=owner;this.takeOver=takeOver;
            this.start=now;this.end=now+duration;this.healingLock=this.end+20L*20; }
    }

    private static final class Shadow {
        final UUID owner; final UUID target; final long end; Vec3 point;
        /**
         * Expires 200 ticks after launch, measured on overworld game time like tickServer. The
         * point starts 0.7 blocks in front of the owner's eyes.
         */
        Shadow(ServerPlayer o, LivingEntity t){owner=o.getUUID();target=t.getUUID();end=o.server.overworld().getGameTime()+200L;point=o.getEyePosition().add(o.getLookAngle().scale(0.7D));}
    }

    private static void finishSoul(Soul soul, boolean lockHealing) {
        // The identity check stops a replaced, stale Soul from removing the newer entry for the
        // same entity.
        if (soul == null || SOUL.get(soul.target) != soul) return;
        SOUL.remove(soul.target); if (lockHealing) HEALING_LOCKS.put(soul.target, now(soul.entity) + 20L * 20);
        soul.entity.removeEffect(ModEffects.SOUL_POSSESSION);
        // The take-over cooldown applies only when the owner is online and no other take-over Soul
        // of theirs remains.
        if (soul.takeOver && soul.entity.level().getServer() != null) {
            ServerPlayer owner = soul.entity.level().getServer().getPlayerList().getPlayer(soul.owner);
            if (owner != null && !hasTakeOverTarget(soul.owner)) finishTakeOver(owner);
        }
    }
    private static boolean hasTakeOverTarget(UUID ownerId){
        for (Soul soul : SOUL.values()) if (soul.takeOver && soul.owner.equals(ownerId)) return true;
        return false;
    }
    private static void finishTakeOver(ServerPlayer owner) {
        // Blocks new shadows for 2400 ticks and puts the take-over mode on cooldown.
        Self s = state(owner); s.nextShadow = now(owner) + 20L * 60L * 2L;
        ManasSkillInstance learned = learned(owner); if (learned != null) learned.setCoolDown(20 * 6, PossessedSkill.MODE_TAKE_OVER);
    }

    @SubscribeEvent
    public static void tickServer(ServerTickEvent.Post event) {
        // Shadows, healing locks and Soul ends are all compared against overworld game time.
        MinecraftServer server = event.getServer(); long n = server.overworld().getGameTime();
        // Iterates a copy so entries can be removed during the loop.
        for (Map.Entry<UUID, Shadow> e : new ArrayList<>(SHADOW.entrySet())) {
            Shadow s = e.getValue(); ServerPlayer owner = server.getPlayerList().getPlayer(s.owner);
            // An offline or dead owner, or an expired shadow, ends the flight. The cooldown is
            // applied only if the owner is online.
            if (owner == null || !owner.isAlive() || n >= s.end) { SHADOW.remove(e.getKey()); if (owner != null) finishTakeOver(owner); continue; }
            Entity raw = owner.serverLevel().getEntity(s.target);
            if (!(raw instanceof LivingEntity target) || !target.isAlive()) {
                SHADOW.remove(e.getKey()); finishTakeOver(owner); continue;
            }
            Vec3 goal = target.getEyePosition(), delta = goal.subtract(s.point);
            // Seizes when the point is within 1.5 blocks of the eyes (2.25 is 1.5 squared),
            // applying a 1200-tick take-over Soul. Otherwise the point advances 0.9 blocks per
            // tick and leaves particles.
            if (delta.lengthSqr() <= 2.25D) {
                applySoul(target, owner.getUUID(), 20L * 60, true); SHADOW.remove(e.getKey());
                notice(owner, "The shadow seized " + target.getName().getString() + ".");
            } else {
                s.point = s.point.add(delta.normalize().scale(0.9D));
                owner.serverLevel().sendParticles(SHADOW_DUST, s.point.x, s.point.y, s.point.z, 18, 0.22D, 0.22D, 0.22D, 0.005D);
            }
        }
        // Drops locks whose time has passed; heal() treats the current tick as still locked.
        HEALING_LOCKS.entrySet().removeIf(e -> n > e.getValue());
        for (Soul soul : new ArrayList<>(SOUL.values())) {
            LivingEntity entity = soul.entity;
            // A player is treated as replaced when the player list holds a different object for
            // that UUID, and such a Soul ends without a healing lock.
            boolean replaced = entity.isRemoved() || (entity instanceof ServerPlayer pl && server.getPlayerList().getPlayer(soul.target) != pl);
            if (replaced || !entity.isAlive() || n >= soul.end) { finishSoul(soul, !replaced && entity.isAlive()); continue; }
            // Every 20 ticks, drains 5% of max health down to a 10% floor, then 5% of max
            // spiritual health. Example: max 20 goes 20, 19 ... down to 2, after which spirit
            // drains.
            if (n >= soul.nextDrain) {
                soul.nextDrain = n + 20L; float hp = entity.getHealth(), max = entity.getMaxHealth();
                if (hp > max * 0.10F) entity.setHealth(Math.max(max * 0.10F, hp - max * 0.05F));
                else {
                    IExistence ex = TensuraStorages.getExistenceFrom(entity);
                    double maxShp = Math.max(0D, entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
                    ex.setSpiritualHealth(Math.max(0D, ex.getSpiritualHealth() - maxShp * 0.05D)); ex.markDirty();
                }
            }
            // Every 40 ticks, switches off one randomly chosen toggled skill.
            if (n >= soul.nextToggle) {
                soul.nextToggle = n + 40L; List<ManasSkillInstance> toggled = new ArrayList<>();
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) if (instance.isToggled()) toggled.add(instance);
                if (!toggled.isEmpty()) { ManasSkillInstance instance = toggled.get(entity.getRandom().nextInt(toggled.size())); instance.setToggled(false); instance.markDirty(); }
            }
            if (entity instanceof ServerPlayer p) {
                Self ai = state(p);
                if (soulFullyControlled(p)) {
                    // On the first tick of a controlled phase, the anchor is set and the target
                    // cache is reset.
                    if (soul.anchor == null) { soul.anchor = p.position(); ai.cachedTarget = null; ai.targetCacheUntil = 0L; }
                    if (soul.anchor.distanceToSqr(p.position()) > 16D && p.tickCount % 10 == 0)
                        p.teleportTo(p.serverLevel(), soul.anchor.x, soul.anchor.y, soul.anchor.z, Set.of(), p.getYRot(), p.getXRot());
                    controlledMovement(p, ai, soul); if (p.tickCount % 5 == 0) controlledCombat(p, ai, true, soul);
                } else {
                    soul.anchor = null;
                }
                // Outside the controlled phase, the player is frozen on every second tick.
                if (!soulFullyControlled(p) && p.tickCount % 2 == 0) p.setDeltaMovement(Vec3.ZERO);
            } else if (entity instanceof Mob mob) {
                // In the first half of each cycle, mobs are frozen on even ticks and given no
                // target. In the second half they chase the co-attacker within 30 blocks (900),
                // then the nearest animal or neutral mob within 24, then the owner.
                if ((n - soul.start) % (20L * 30L) < 20L * 15L) { if (n % 2L == 0L) mob.setDeltaMovement(Vec3.ZERO); continue; }
                LivingEntity target = null;
                if (entity.level() instanceof ServerLevel level) {
                    if (soul.lastCoAttacker != null) { Entity e = level.getEntity(soul.lastCoAttacker); if (e instanceof LivingEntity le && le != mob && le.isAlive() && le.distanceToSqr(mob) < 900D) target = le; }
                    if (target == null) target = level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(24D),
                            nearby -> nearby != mob && nearby.isAlive() && (nearby instanceof Animal || nearby instanceof NeutralMob)).stream()
                            .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
                    if (target == null && level.getEntity(soul.owner) instanceof LivingEntity owner && owner != mob && owner.isAlive()) target = owner;
                }
                if (target != null && target != mob && target.isAlive()) {
                    mob.setTarget(target); mob.getNavigation().moveTo(target, 1.2D);
                    // Strikes within 3 blocks (9), at most once every 20 ticks.
                    if (mob.distanceToSqr(target) <= 9D && n >= soul.nextMobStrike) {
                        soul.nextMobStrike = n + 20L; mob.swing(InteractionHand.MAIN_HAND);
                        float strike = (float) Math.max(1D, mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
                        target.hurt(mob.damageSources().mobAttack(mob), strike);
                    }
                }
            }
        }
    }

    /**
     * Cancels the death of an actively possessed player unless the damage bypasses
     * invulnerability. Health is restored to its floor, at least 1, and the gap is booked as
     * stored damage. Example: floor 20 and health 0 stores 20.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventPossessedDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        Self state = SELF.get(player.getUUID());
        if (state == null || !state.active) return;
        float reference = Math.max(1F, Math.min(player.getMaxHealth(), state.protectedHealth));
        state.storedDamage += Math.max(0F, reference - player.getHealth());
        player.setHealth(reference);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double spiritLimit = Math.min(state.protectedShp,
                Math.max(0D, player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
        if (existence.getSpiritualHealth() < spiritLimit) {
            state.storedDamage += spiritLimit - existence.getSpiritualHealth();
            existence.setSpiritualHealth(spiritLimit); existence.markDirty();
        }
        event.setCanceled(true);
    }

    /**
     * Runs last and only if no earlier handler cancelled the death. The Soul ends with no new lock
     * and any existing lock is cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        finishSoul(SOUL.get(event.getEntity().getUUID()), false); HEALING_LOCKS.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer p) removed(p);
    }
    @SubscribeEvent public static void leave(PlayerEvent.PlayerLoggedOutEvent event) {
        // Take-over status is read before cleanup, because the calls below clear SHADOW and SOUL.
        if (!(event.getEntity() instanceof ServerPlayer p)) return; boolean hadTakeOver = SHADOW.containsKey(p.getUUID()) || hasTakeOverTarget(p.getUUID());
        // A possession active at logout ends with cooldown, so its stored damage becomes persisted
        // debt.
        Self s = SELF.get(p.getUUID()); if (s != null && s.active) stop(p, s, true); if (s != null) saveDebt(p, s); removed(p);
        for (Soul soul : new ArrayList<>(SOUL.values())) {
            // A Soul on the leaving player ends with no lock; one the player owns ends with a
            // healing lock on its victim.
            if (soul.target.equals(p.getUUID())) finishSoul(soul, false); else if (soul.owner.equals(p.getUUID())) finishSoul(soul, true);
        }
        SHADOW.remove(p.getUUID());
        if (hadTakeOver) finishTakeOver(p);
        HEALING_LOCKS.remove(p.getUUID());
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Creating the state here reloads saved debt and its repayment ticks so repayment resumes.
        if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().getDouble(DEBT_KEY) > 0D) state(p);
    }
    private static void saveDebt(ServerPlayer p, Self s) {
        // Clears the keys when nothing is owed; a NaN debt also counts as nothing.
        if (!(s.debt > 0D) && !(s.storedDamage > 0D)) { p.getPersistentData().remove(DEBT_KEY); p.getPersistentData().remove(DEBT_TICKS); return; }
        // Saves what stop() would add, e.g. debt 10 with 5 stored saves 20. An active state saves
        // a full 1200-tick window, and an inactive one saves the remaining ticks, at least 1.
        p.getPersistentData().putDouble(DEBT_KEY, Math.max(0D, s.debt + s.storedDamage * 2D));
        p.getPersistentData().putInt(DEBT_TICKS, s.active ? 20 * 60 : Math.max(1, s.repaymentTicks));
    }
    /**
     * state() creates entries lazily, seeded from the persisted debt and ticks, with negatives
     * clamped to 0.
     */
    private static ManasSkillInstance learned(ServerPlayer p){return SkillAPI.getSkillsFrom(p).getSkill(ModSkills.POSSESSED.get()).orElse(null);}    private static Self state(ServerPlayer p){return SELF.computeIfAbsent(p.getUUID(), id -> { Self s=new Self(); s.debt=Math.max(0D,p.getPersistentData().getDouble(DEBT_KEY)); s.repaymentTicks=Math.max(0,p.getPersistentData().getInt(DEBT_TICKS)); return s; });}
    /**
     * All timing uses the entity's level game time.
     */
    private static long now(Entity e){return e.level().getGameTime();}
    private static ResourceLocation id(String p){return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",p);}
    private static ResourceLocation idTensura(String p){return ResourceLocation.fromNamespaceAndPath("tensura", p);}
    /**
     * Shown in the action bar rather than chat.
     */
    private static void notice(ServerPlayer p,String m){p.displayClientMessage(Component.literal(m).withStyle(ChatFormatting.DARK_RED),true);}
}
