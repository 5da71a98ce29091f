/*
 * Runs the server side of Dawn of Creation: a damage listener for retaliation, per-mode press,
 * hold and release handlers, a skill-creation menu and a two-step Descend that gives up its
 * authority. Every action first passes isAuthorized, which needs the skill to be learned and the
 * RELINQUISHED flag in the entity's PlayerPersisted data to be unset. Descend stores a code and a
 * deadline there. tickSkill expires them, and confirmDescend consumes them and sets RELINQUISHED,
 * which only onLearn clears. openCreator records in CREATING which entity the owner's menu creates
 * for, and handleGuiAction reads and clears that entry when a choice comes back.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Server side of Dawn of Creation: its seven modes, the retaliatory authority toggle, the admin
 * menu and Descend.
 */
public final class DawnOfCreationManager {
    /**
     * This key lives in the Dawn of Creation instance tag, as does ADMIN_CREATED on created
     * instances. RELINQUISHED and the two Descend keys live in the entity's PlayerPersisted data.
     */
    private static final String RETALIATION = "RetaliatoryAuthority";
    private static final String ADMIN_CREATED = "JeremisDawnAdminCreated";
    private static final String RELINQUISHED = "JeremisDawnRelinquished";
    private static final String DESCEND_CODE = "JeremisDawnDescendCode";
    private static final String DESCEND_UNTIL = "JeremisDawnDescendUntil";
    /**
     * Reach in blocks for picking the sighted target when a mode is pressed.
     */
    private static final double RANGE = 64.0D;
    /**
     * The entity each owner's open World Creator menu creates for.
     */
    private static final Map<UUID, UUID> CREATING = new HashMap<>();
    /**
     * Keeps init from registering the damage listener a second time.
     */
    private static boolean initialized;
    private static boolean retaliating;

    private DawnOfCreationManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(DawnOfCreationManager::onIncomingDamage);
    }

    /**
     * Hits on an owner of Dawn of Creation meet its retaliatory authority.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = (LivingEntity) event.getEntity();
        if (target.level().isClientSide()
                || SkillAPI.getSkillsFrom(target).getSkill(ModSkills.DAWN_OF_CREATION.get()).isEmpty()) return;
        ManasSkillInstance dawn = SkillAPI.getSkillsFrom(target).getSkill(ModSkills.DAWN_OF_CREATION.get()).get();
        // Retaliation needs the toggle on, authority not relinquished, and a living attacker other
        // than the target itself. Damage with no living entity behind it passes through unchanged.
        if (retaliating || !dawn.getOrCreateTag().getBoolean(RETALIATION) || !isAuthorized(target)
                || !(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == target) return;
        // The hit is refused and returned to its attacker; a returned hit is never returned again.
        event.setCanceled(true);
        // The flag is shared by all entities: attacker.hurt fires this same listener for the
        // attacker, and the flag makes that nested call return early.
        retaliating = true;
        try {
            // The attacker takes the full incoming amount as damage credited to the target. For
            // example, a 12-point hit is cancelled on the target and 12 is dealt to the attacker.
            attacker.hurt(source(target), event.getAmount());
        } finally {
            // Reset in finally so that a failure inside hurt cannot leave retaliation switched off
            // for every entity.
            retaliating = false;
        }
        tell(target, "Retaliatory authority returned the blow to " + attacker.getName().getString() + ".", ChatFormatting.GOLD);
    }

    public static void setRetaliatoryAuthority(ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        // onIncomingDamage reads this flag on every hit; the instance is marked dirty after the
        // write.
        instance.getOrCreateTag().putBoolean(RETALIATION, enabled);
        instance.markDirty();
        tell(entity, "Retaliatory authority " + (enabled ? "enabled." : "disabled."), enabled ? ChatFormatting.GOLD : ChatFormatting.GRAY);
    }

    public static void onLearn(ManasSkillInstance instance, LivingEntity entity) {
        // Learning the skill again clears an earlier Descend, so relinquished authority returns
        // with a fresh learn.
        persisted(entity).remove(RELINQUISHED);
        tell(entity, "The authority of Dawn of Creation is yours.", ChatFormatting.GOLD);
    }

    public static void onForget(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting turns off retaliation, the toggle and any time stasis this entity started,
        // and drops a pending Descend and an open creator menu. RELINQUISHED is left for onLearn
        // to clear.
        instance.getOrCreateTag().putBoolean(RETALIATION, false);
        instance.setToggled(false);
        TemporalStasisManager.endForSource(entity, true);
        persisted(entity).remove(DESCEND_CODE);
        persisted(entity).remove(DESCEND_UNTIL);
        CREATING.remove(entity.getUUID());
    }

    /**
     * An unused Descend confirmation expires.
     */
    public static void tickSkill(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag data = persisted(entity);
        // The code expires once game time reaches the deadline Descend set, 1200 ticks after the
        // press.
        if (data.contains(DESCEND_CODE) && entity.level().getGameTime() >= data.getLong(DESCEND_UNTIL)) {
            data.remove(DESCEND_CODE);
            data.remove(DESCEND_UNTIL);
            tell(entity, "The Descend confirmation expired.", ChatFormatting.GRAY);
        }
    }

    public static void press(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!isAuthorized(entity)) {
            tell(entity, "You relinquished the authority of Dawn of Creation.", ChatFormatting.RED);
            return;
        }
        // Only players get a sighted target. For any other entity the target is always null, so
        // Divine Smite and Discard refuse, World Creator does nothing and In God's Image acts on
        // the caster.
        LivingEntity target = entity instanceof ServerPlayer player ? NewSkillSupport.target(player, RANGE) : null;
        switch (mode) {
            case DawnOfCreationSkill.MODE_AND_THEN_IT_STOPPED -> {
                TemporalStasisManager.begin(entity, 32.0D, 200, 4);
                tell(entity, "And Then It Stopped: time halts around you.", ChatFormatting.GOLD);
            }
            case DawnOfCreationSkill.MODE_DIVINE_SMITE -> {
                if (target == null) {
                    tell(entity, "Divine Smite needs a target in sight.", ChatFormatting.RED);
                    return;
                }
                // The damage is the greater of 100 and the target's maximum health: a 20-health
                // target takes 100, and a 400-health target takes 400.
                target.hurt(source(entity), Math.max(100.0F, target.getMaxHealth()));
                tell(entity, "Divine Smite strikes " + target.getName().getString() + ".", ChatFormatting.GOLD);
            }
            case DawnOfCreationSkill.MODE_WORLD_CREATOR -> {
                if (entity instanceof ServerPlayer player) openCreator(player, target == null ? entity : target);
            }
            case DawnOfCreationSkill.MODE_DISCARD -> {
                if (target == null) {
                    tell(entity, "Discard needs a target in sight.", ChatFormatting.RED);
                    return;
                }
                // Players cannot be erased from the world; they die instead.
                if (target instanceof Player) target.hurt(target.damageSources().genericKill(), Float.MAX_VALUE);
                else target.discard();
                tell(entity, target.getName().getString() + " is discarded from creation.", ChatFormatting.GOLD);
            }
            // Pressing only announces the mode; the effect comes from hold and release.
            case DawnOfCreationSkill.MODE_JUDGEMENT_DAY -> tell(entity, "Judgement Day gathers. Release to let it fall.", ChatFormatting.GOLD);
            case DawnOfCreationSkill.MODE_IN_GODS_IMAGE -> {
                // With no target in sight, the caster restores itself.
                LivingEntity remade = target == null ? entity : target;
                remade.setHealth(remade.getMaxHealth());
                IExistence existence = TensuraStorages.getExistenceFrom(remade);
                // Health, magicules and aura are all set to their maxima before the existence
                // storage is marked dirty.
                existence.setMagicule(EnergyHelper.getMaxMagicule(remade));
                existence.setAura(EnergyHelper.getMaxAura(remade));
                existence.markDirty();
                tell(entity, remade.getName().getString() + " is made whole in your image.", ChatFormatting.GOLD);
            }
            case DawnOfCreationSkill.MODE_DESCEND -> {
                // nextInt(9000) gives 0 to 8999, so the code is always four digits, from 1000 to
                // 9999.
                String code = Integer.toString(1000 + entity.getRandom().nextInt(9000));
                persisted(entity).putString(DESCEND_CODE, code);
                // 1200 ticks is 60 seconds at 20 ticks a second. A new press replaces any earlier
                // code and deadline.
                persisted(entity).putLong(DESCEND_UNTIL, entity.level().getGameTime() + 1200L);
                tell(entity, "Descend relinquishes your authority for good. Confirm within 60 seconds with /jeremistensura dawn descend "
                        + code, ChatFormatting.RED);
            }
            default -> {
            }
        }
    }

    /**
     * Returns whether the hold goes on. Only Judgement Day gathers while held.
     */
    public static boolean hold(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false ends the hold at once, both for every other mode and when authority is
        // gone.
        if (mode != DawnOfCreationSkill.MODE_JUDGEMENT_DAY || !isAuthorized(entity)) return false;
        // The action bar shows the current radius every 20 held ticks, which is once a second.
        if (heldTicks % 20 == 0 && entity instanceof ServerPlayer player) {
            SkillFeedback.action(player, Component.literal("Judgement Day: radius " + (int) judgementRadius(heldTicks)).withStyle(ChatFormatting.GOLD), true);
        }
        return true;
    }

    private static double judgementRadius(int heldTicks) {
        // The radius starts at 8 blocks and grows by one per 20 ticks, capped at 64. For example,
        // 100 held ticks give 13 blocks, and the cap is reached at 1120 ticks.
        return Math.min(64.0D, 8.0D + heldTicks / 20.0D);
    }

    /**
     * Judgement Day falls on every other living entity within a radius that grows a block per
     * second held.
     */
    public static void release(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != DawnOfCreationSkill.MODE_JUDGEMENT_DAY || !isAuthorized(entity)) return;
        double radius = judgementRadius(heldTicks);
        // The inflated box is a cube, so the distance check trims it to a sphere. The caster and
        // dead entities are left out.
        List<LivingEntity> judged = entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius),
                e -> e != entity && e.isAlive() && e.distanceToSqr(entity) <= radius * radius);
        // Each victim takes 50 plus the held ticks: a 100-tick hold deals 150 to everything within
        // 13 blocks.
        for (LivingEntity victim : judged) victim.hurt(source(entity), 50.0F + heldTicks);
        tell(entity, "Judgement Day falls after " + heldTicks + " ticks: " + judged.size() + " judged within " + (int) radius + " blocks.",
                ChatFormatting.GOLD);
    }

    /**
     * The World Creator menu: every registered skill the target lacks, to create for it.
     */
    private static void openCreator(ServerPlayer player, LivingEntity target) {
        // Stored before the menu opens so that handleGuiAction knows whom a choice is for. A new
        // menu replaces the previous target.
        CREATING.put(player.getUUID(), target.getUUID());
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            // Each entry's action has the form create|<skill id>, which handleGuiAction splits at
            // the first bar.
            if (SkillAPI.getSkillsFrom(target).getSkill(id).isEmpty()) entries.add(new TensuraListMenu.Entry(id.toString(), "Create", "create|" + id));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADMIN, "World Creator", "Create a Skill for " + target.getName().getString(), entries);
    }

    /**
     * Whether the instance was created by Dawn of Creation's admin authority.
     */
    public static boolean isAdminCreated(ManasSkillInstance instance) {
        // Uses getTag rather than getOrCreateTag, so asking never adds a tag to the instance. An
        // instance with no tag reads false.
        return instance.getTag() != null && instance.getTag().getBoolean(ADMIN_CREATED);
    }

    public static boolean isAuthorized(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.DAWN_OF_CREATION.get()).isPresent()
                && !persisted(entity).getBoolean(RELINQUISHED);
    }

    public static boolean hasAuthority(ServerPlayer player) {
        return isAuthorized(player);
    }

    public static boolean isRelinquished(ServerPlayer player) {
        // Reads only the flag, so it stays true after the skill is forgotten, until the skill is
        // learned again.
        return persisted(player).getBoolean(RELINQUISHED);
    }

    public static int confirmDescend(ServerPlayer player, String confirmation) {
        CompoundTag data = persisted(player);
        // A missing code, one already expired by tickSkill, or a mismatch all refuse with 0 and
        // change nothing.
        if (!data.contains(DESCEND_CODE) || !data.getString(DESCEND_CODE).equals(confirmation)) {
            player.sendSystemMessage(Component.literal("That is not your Descend confirmation. Use Descend for a new one.").withStyle(ChatFormatting.RED));
            return 0;
        }
        data.remove(DESCEND_CODE);
        data.remove(DESCEND_UNTIL);
        // isAuthorized checks this flag, so every mode and retaliation stop even though the skill
        // itself stays learned.
        data.putBoolean(RELINQUISHED, true);
        SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DAWN_OF_CREATION.get()).ifPresent(dawn -> {
            dawn.getOrCreateTag().putBoolean(RETALIATION, false);
            dawn.setToggled(false);
            dawn.markDirty();
        });
        TemporalStasisManager.endForSource(player, true);
        player.sendSystemMessage(Component.literal("You descend. The authority of Dawn of Creation is relinquished.").withStyle(ChatFormatting.GOLD));
        // Returns 1 on success and 0 on refusal.
        return 1;
    }

    public static boolean handleGuiAction(ServerPlayer player, String action) {
        // The split limit of 2 keeps everything after the first bar as the id.
        String[] parts = action.split("\\|", 2);
        ResourceLocation id = parts.length < 2 ? null : ResourceLocation.tryParse(parts[1]);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        UUID targetId = CREATING.get(player.getUUID());
        // Any failed check returns false and leaves CREATING as it is. That covers a non-create
        // action, an unknown id, no open menu, lost authority, or a target not found as a living
        // entity in the player's current level.
        if (!parts[0].equals("create") || skill == null || targetId == null || !isAuthorized(player)
                || !(player.serverLevel().getEntity(targetId) instanceof LivingEntity target)) return false;
        ManasSkillInstance created = skill.createDefaultInstance();
        // This mark is what isAdminCreated reads to tell these instances apart.
        created.getOrCreateTag().putBoolean(ADMIN_CREATED, true);
        boolean learned = SkillAPI.getSkillsFrom(target).learnSkill(created, Component.literal("Dawn of Creation"));
        player.closeContainer();
        // The menu mapping is used once, whether or not the target could learn the skill.
        CREATING.remove(player.getUUID());
        tell(player, learned ? id + " is created for " + target.getName().getString() + "."
                : target.getName().getString() + " cannot receive " + id + ".", learned ? ChatFormatting.GOLD : ChatFormatting.RED);
        return learned;
    }

    /**
     * The relinquished authority and the Descend confirmation live in the PlayerPersisted data, which outlives death.
     */
    private static CompoundTag persisted(LivingEntity entity) {
        // getCompound yields a new empty tag when the key is absent, so the tag is put back to
        // make writes to the returned one stick.
        CompoundTag data = entity.getPersistentData().getCompound("PlayerPersisted");
        entity.getPersistentData().put("PlayerPersisted", data);
        return data;
    }

    private static DamageSource source(LivingEntity attacker) {
        // All Dawn of Creation damage is Tensura generic magic damage credited to the given
        // entity.
        return TensuraDamageTypes.getEntityDamageSource(attacker.level(), TensuraDamageTypes.MAGIC_GENERIC, attacker);
    }

    private static void tell(LivingEntity entity, String message, ChatFormatting color) {
        // Non-player entities get no feedback.
        if (entity instanceof ServerPlayer player) SkillFeedback.action(player, Component.literal(message).withStyle(color), true);
    }
}
