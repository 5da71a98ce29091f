/*
 * Records each damage type that hits the holder as an adaptation in the skill instance's tag, and
 * halves damage of the one type set for Defense Mode. Pressing the skill key opens a list whose
 * entries carry action strings such as archive|, defend|, delete| and slot| matching the public
 * menu and command methods. Each of those methods first checks through adaptation() that the
 * player's Adaptor still holds the named adaptation. It then edits the tag and calls changed,
 * which marks the instance dirty and reopens the list.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Adaptor: damage that would create a resistance becomes a temporary adaptation, kept in
 * an archive of slots. The adaptation in Defense Mode halves the damage of its type.
 */
public final class AdaptorSkill extends Skill {
    /**
     * The number of archive slots: openArchiveSlotMenu lists exactly this many, and
     * commandArchiveToSlot rejects any number outside 1..SLOTS.
     */
    private static final int SLOTS = 3;
    /**
     * A compound keyed by damage type id. Only the presence of a key matters; every value written
     * is true.
     */
    private static final String ADAPTATIONS = "AdaptorAdaptations";
    /**
     * A compound mapping slot numbers stored as strings, such as "2", to an adaptation name;
     * slotOf searches it by value.
     */
    private static final String ARCHIVE = "AdaptorArchive";
    /**
     * Names the single adaptation in Defense Mode, and is removed when that adaptation is deleted.
     */
    private static final String DEFENDING = "AdaptorDefending";

    public AdaptorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Adaptations are recorded only on the server; client-side calls leave the tag untouched.
        if (entity.level().isClientSide()) return true;
        String type = source.type().msgId();
        CompoundTag tag = instance.getOrCreateTag();
        // getCompound yields a new empty compound when the key is absent, so the put below is what
        // stores the very first adaptation.
        CompoundTag adaptations = tag.getCompound(ADAPTATIONS);
        // Repeated hits of a known type set the same key again, so each type appears once.
        adaptations.putBoolean(type, true);
        tag.put(ADAPTATIONS, adaptations);
        // The halving also applies to the hit that just recorded the type. For example, a 10.0 hit
        // of the defended type becomes 5.0, while every other type passes unchanged.
        if (type.equals(tag.getString(DEFENDING))) amount.set(amount.get() * 0.5F);
        // Marks the instance dirty on every server hit, even when the type was already known.
        instance.markDirty();
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity instanceof ServerPlayer player && !entity.level().isClientSide()) openManagement(player, instance);
    }

    /** Adaptation Management: each adaptation can be archived to a slot, defended or deleted. */
    private static void openManagement(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        // The TreeSet sorts types alphabetically so the list order is stable between openings.
        // Each adaptation yields three rows: status with the archive action, defend, and delete.
        for (String type : new TreeSet<>(tag.getCompound(ADAPTATIONS).getAllKeys())) {
            String slot = slotOf(tag, type);
            entries.add(new TensuraListMenu.Entry(type, (slot == null ? "Not archived" : "Archive slot " + slot)
                    + (type.equals(tag.getString(DEFENDING)) ? ", Defense Mode" : ""), "archive|" + type));
            entries.add(new TensuraListMenu.Entry("Defend: " + type, "Defense Mode halves this damage.", "defend|" + type));
            entries.add(new TensuraListMenu.Entry("Delete: " + type, "Forget this adaptation.", "delete|" + type));
        }
        // With no adaptations the menu still opens, with a notice as its subtitle.
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADAPTOR, "ADAPTATION MANAGEMENT", entries.isEmpty() ? "No adaptations yet." : "", entries);
    }

    /**
     * Returns the first slot key holding this adaptation, or null. commandArchiveToSlot keeps each
     * adaptation in at most one slot.
     */
    private static String slotOf(CompoundTag tag, String adaptation) {
        CompoundTag archive = tag.getCompound(ARCHIVE);
        for (String slot : archive.getAllKeys()) if (archive.getString(slot).equals(adaptation)) return slot;
        return null;
    }

    /** The player's Adaptor, when the adaptation is one of its own; otherwise the player is told. */
    private static Optional<ManasSkillInstance> adaptation(ServerPlayer player, String adaptation) {
        // The name comes from a menu action string, so it is checked again against the stored tag;
        // after a delete, for example, the filter leaves this empty.
        Optional<ManasSkillInstance> adaptor = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.ADAPTOR.get())
                .filter(instance -> instance.getOrCreateTag().getCompound(ADAPTATIONS).contains(adaptation));
        if (adaptor.isEmpty()) player.sendSystemMessage(Component.literal("You have no adaptation " + adaptation + "."));
        return adaptor;
    }

    public static void openArchiveSlotMenu(ServerPlayer player, String adaptation) {
        adaptation(player, adaptation).ifPresent(instance -> {
            CompoundTag archive = instance.getOrCreateTag().getCompound(ARCHIVE);
            List<TensuraListMenu.Entry> entries = new ArrayList<>();
            for (int slot = 1; slot <= SLOTS; slot++) {
                // Slots are read by their string keys "1" to "3"; a slot with nothing stored shows
                // as Empty.
                String held = archive.getString(String.valueOf(slot));
                entries.add(new TensuraListMenu.Entry("Slot " + slot, held.isEmpty() ? "Empty" : held, "slot|" + adaptation + "|" + slot));
            }
            TensuraListMenu.open(player, TensuraListMenu.Kind.ADAPTOR, "ARCHIVE", adaptation, entries);
        });
    }

    public static void commandArchiveToSlot(ServerPlayer player, String adaptation, int slot) {
        adaptation(player, adaptation).ifPresent(instance -> {
            // The slot is checked only after ownership, so an unknown adaptation is reported
            // before a bad slot number.
            if (slot < 1 || slot > SLOTS) {
                player.sendSystemMessage(Component.literal("There is no archive slot " + slot + "."));
                return;
            }
            CompoundTag tag = instance.getOrCreateTag();
            CompoundTag archive = tag.getCompound(ARCHIVE);
            String previous = slotOf(tag, adaptation);
            // Clearing the old slot first makes this a move, not a copy. Writing the target
            // overwrites whatever it held, which drops that name from the archive but not from the
            // known adaptations.
            if (previous != null) archive.remove(previous);
            archive.putString(String.valueOf(slot), adaptation);
            // Needed when the archive did not exist yet, since getCompound then returned a
            // detached compound.
            tag.put(ARCHIVE, archive);
            changed(player, instance, adaptation + " archived to slot " + slot + ".");
        });
    }

    public static void commandDefend(ServerPlayer player, String adaptation) {
        adaptation(player, adaptation).ifPresent(instance -> {
            // Replaces any earlier choice, so only one type is defended at a time.
            instance.getOrCreateTag().putString(DEFENDING, adaptation);
            changed(player, instance, "Defense Mode: " + adaptation + ".");
        });
    }

    public static void commandDelete(ServerPlayer player, String adaptation) {
        adaptation(player, adaptation).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            // Edits the stored compound in place; adaptation() already proved this key exists. The
            // slot lookup below reads only the archive, so the removal order does not matter.
            tag.getCompound(ADAPTATIONS).remove(adaptation);
            String slot = slotOf(tag, adaptation);
            if (slot != null) tag.getCompound(ARCHIVE).remove(slot);
            // Clears Defense Mode when it named the deleted type, so onTakenDamage stops halving
            // that type.
            if (adaptation.equals(tag.getString(DEFENDING))) tag.remove(DEFENDING);
            changed(player, instance, "Adaptation " + adaptation + " deleted.");
        });
    }

    /**
     * The shared tail of every command: it flags the change, reports it, then reopens management
     * so the list shows the new state.
     */
    private static void changed(ServerPlayer player, ManasSkillInstance instance, String message) {
        instance.markDirty();
        player.sendSystemMessage(Component.literal(message));
        openManagement(player, instance);
    }
}
