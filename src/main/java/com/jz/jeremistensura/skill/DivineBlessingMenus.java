/*
 * Builds and answers Divine Blessing's BLESSING menu. The state of its single borrowed ability
 * lives in the Divine Blessing instance's own tag under three keys: the lent skill id, the game
 * tick it ends and a disabled flag. open reads that tag to list entries. handle maps a menu action
 * string to inspire, enable, disable or remove, then marks the instance changed and reopens the
 * menu. lend grants the ability through the holder's skill storage with a removal time, and
 * expire, run from the skill's tick, clears the slot once the end tick has passed.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Blessing Management, the BLESSING menu of Divine Blessing. Its one Blessing slot holds the
 * ability Divine Inspiration lends for 45 seconds; the slot can be disabled, enabled or freed.
 * Eligible abilities are Tensura's own, which the holder does not have yet.
 */
public final class DivineBlessingMenus {
    /**
     * Tag key for the lent skill's id string; its presence alone means the slot is taken, whatever
     * the other two keys hold.
     */
    private static final String BLESSING = "DivineBlessingBlessing";
    /**
     * Tag key for the absolute game tick at which the blessing ends; nothing changes it while the
     * blessing is disabled, so the time keeps running.
     */
    private static final String UNTIL = "DivineBlessingUntil";
    /**
     * Tag key that is true while the lent skill is forgotten from the storage but the slot is
     * still held.
     */
    private static final String DISABLED = "DivineBlessingDisabled";
    /**
     * Seconds, turned into ticks with a factor of 20 throughout, so 45 seconds is 900 ticks.
     */
    private static final int INSPIRATION_SECONDS = 45;

    private DivineBlessingMenus() {
    }

    public static void open(ServerPlayer player) {
        Optional<ManasSkillInstance> divine = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DIVINE_BLESSING.get());
        if (divine.isEmpty()) return;
        CompoundTag tag = divine.get().getOrCreateTag();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(new TensuraListMenu.Entry("DIVINE INSPIRATION", "Borrow one eligible ability for " + INSPIRATION_SECONDS + " seconds.", "inspiration"));
        if (tag.contains(BLESSING)) {
            // Integer division truncates the remaining ticks to whole seconds, e.g. UNTIL 1000 at
            // game time 905 leaves 95 ticks, shown as 4 s.
            long left = (tag.getLong(UNTIL) - player.level().getGameTime()) / 20L;
            // The toggle entry shows the current state and offers the opposite verb; its action is
            // always "toggle", and handle decides the direction from the flag.
            entries.add(new TensuraListMenu.Entry(tag.getString(BLESSING), (tag.getBoolean(DISABLED) ? "Disabled" : "Enabled")
                    + ", " + left + " s left. Click to " + (tag.getBoolean(DISABLED) ? "enable." : "disable."), "toggle"));
            entries.add(new TensuraListMenu.Entry("REMOVE", "Remove the Blessing and free its slot.", "remove"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.BLESSING, "BLESSING MANAGEMENT", "", entries);
    }

    /**
     * Returns false, changing nothing, without Divine Blessing, for an unknown action, or for
     * toggle or remove when no blessing is held; every other path marks the instance changed and
     * reopens the menu.
     */
    public static boolean handle(ServerPlayer player, String action) {
        Optional<ManasSkillInstance> divine = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.DIVINE_BLESSING.get());
        if (divine.isEmpty()) return false;
        CompoundTag tag = divine.get().getOrCreateTag();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Inspiration is tested before the slot check because inspire reports a taken slot itself;
        // even when it refuses, this path returns true and reopens the menu.
        if (action.equals("inspiration")) {
            inspire(player, tag, storage);
        } else if (!tag.contains(BLESSING) || !action.equals("toggle") && !action.equals("remove")) {
            // Reached by any action string other than the three known ones, or by toggle or remove
            // with an empty slot.
            return false;
        } else if (action.equals("remove")) {
            // remove forgets the skill only when it is enabled, because a disabled one is already
            // gone from the storage.
            remove(player, tag, "Blessing " + tag.getString(BLESSING) + " removed; its slot is free.");
        } else if (tag.getBoolean(DISABLED)) {
            // Enabling lends again for only the ticks left until UNTIL, so disabling never adds
            // time; e.g. 300 ticks left gives a removal time of 15, and lend raises anything below
            // 20 ticks to 1.
            lend(storage, tag.getString(BLESSING), tag.getLong(UNTIL) - player.level().getGameTime());
            tag.putBoolean(DISABLED, false);
            player.sendSystemMessage(Component.literal("Blessing " + tag.getString(BLESSING) + " enabled."));
        } else {
            // Disabling forgets the lent skill but keeps BLESSING and UNTIL, so the slot stays
            // taken and expire can still end it.
            storage.forgetSkill(ResourceLocation.parse(tag.getString(BLESSING)));
            tag.putBoolean(DISABLED, true);
            player.sendSystemMessage(Component.literal("Blessing " + tag.getString(BLESSING) + " disabled."));
        }
        divine.get().markDirty();
        // The menu is rebuilt from the updated tag, so the toggle text and time left show the new
        // state.
        open(player);
        return true;
    }

    /**
     * Refuses while any blessing is held, even a disabled one, so at most one ability is lent at a
     * time.
     */
    private static void inspire(ServerPlayer player, CompoundTag tag, SkillStorage storage) {
        if (tag.contains(BLESSING)) {
            player.sendSystemMessage(Component.literal("Your Blessing slot is taken. Remove the Blessing first."));
            return;
        }
        List<ResourceLocation> eligible = new ArrayList<>();
        // Eligible are the registered skills in the "tensura" namespace that the holder lacks;
        // skills of other namespaces never qualify.
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (id.getNamespace().equals("tensura") && storage.getSkill(id).isEmpty()) eligible.add(id);
        }
        if (eligible.isEmpty()) {
            player.sendSystemMessage(Component.literal("No eligible ability answers Divine Inspiration."));
            return;
        }
        // nextInt(size) picks an index from 0 to size - 1, each eligible skill equally likely.
        ResourceLocation id = eligible.get(player.getRandom().nextInt(eligible.size()));
        lend(storage, id.toString(), INSPIRATION_SECONDS * 20L);
        tag.putString(BLESSING, id.toString());
        // The end is stored as an absolute tick, now + 900, rather than a countdown, so expire
        // only has to compare it with the game time.
        tag.putLong(UNTIL, player.level().getGameTime() + INSPIRATION_SECONDS * 20L);
        tag.putBoolean(DISABLED, false);
        player.sendSystemMessage(Component.literal("Divine Inspiration: " + id + " for " + INSPIRATION_SECONDS + " seconds."));
    }

    /**
     * Converts ticks to whole seconds, rounded down and at least 1, for setRemoveTime; 900 ticks
     * gives 45, 899 gives 44 and 10 gives 1.
     */
    private static void lend(SkillStorage storage, String id, long ticks) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        // A fresh default instance of the skill is lent each time.
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.setRemoveTime((int) Math.max(1L, ticks / 20L));
        storage.learnSkill(instance, Component.literal("Divine Inspiration"));
    }

    private static void remove(LivingEntity holder, CompoundTag tag, String message) {
        // Skipped when disabled, because disabling already forgot the skill.
        if (!tag.getBoolean(DISABLED)) SkillAPI.getSkillsFrom(holder).forgetSkill(ResourceLocation.parse(tag.getString(BLESSING)));
        // Removing all three keys frees the slot; contains(BLESSING) is false afterwards in every
        // method here.
        tag.remove(BLESSING);
        tag.remove(UNTIL);
        tag.remove(DISABLED);
        // Only players are told; other holders lose the blessing without a message.
        if (holder instanceof ServerPlayer player) player.sendSystemMessage(Component.literal(message));
    }

    /** Takes the borrowed ability back once its time is up, even after a restart. */
    static void expire(ManasSkillInstance divine, LivingEntity holder) {
        CompoundTag tag = divine.getOrCreateTag();
        // The comparison uses <=, so a blessing whose end tick equals the current tick expires in
        // that tick.
        if (tag.contains(BLESSING) && tag.getLong(UNTIL) <= holder.level().getGameTime()) {
            remove(holder, tag, "Divine Inspiration ended: " + tag.getString(BLESSING) + ".");
            divine.markDirty();
        }
    }
}
