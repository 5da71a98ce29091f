// Stand-in for ManasCore's skill storage, written from this project's callers.
package io.github.manasmods.manascore.skill.impl;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The skills one entity has learned. Each instance's state tag sits under "manascore:skills"/"Skills" in the
 * entity's attached data, so it is saved and loaded with the entity.
 */
public class SkillStorage {
    private static final String KEY = "manascore:skills";
    /** Weak, so that the API's entity-to-storage map does not keep the entity alive. */
    private final WeakReference<LivingEntity> owner;
    private CompoundTag root;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();

    public SkillStorage(LivingEntity owner) {
        this.owner = new WeakReference<>(owner);
    }

    /** Rebinds to the owner's attached data when the entity was loaded since the last call. */
    private void sync() {
        CompoundTag attachments = owner.get().hostAttachments();
        if (!attachments.contains(KEY)) attachments.put(KEY, new CompoundTag());
        CompoundTag current = attachments.getCompound(KEY);
        if (!current.contains("Skills")) current.put("Skills", new CompoundTag());
        if (current.getCompound("Skills") == root) return;
        root = current.getCompound("Skills");
        skills.clear();
        for (String key : List.copyOf(root.getAllKeys())) {
            try {
                ManasSkillInstance instance = ManasSkillInstance.fromNBT(root.getCompound(key));
                root.put(key, instance.hostData());
                skills.put(instance.getSkillId(), instance);
            } catch (IllegalArgumentException unknownSkill) {
                // A skill that is not registered now stays saved, unread.
            }
        }
    }

    public Collection<ManasSkillInstance> getLearnedSkills() {
        sync();
        return new ArrayList<>(skills.values());
    }

    public Optional<ManasSkillInstance> getSkill(ResourceLocation id) {
        sync();
        return Optional.ofNullable(skills.get(id));
    }

    public Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        return getSkill(skill.getRegistryName());
    }

    /** Learns the instance unless it is known already or an unlock listener refuses it. */
    public boolean learnSkill(ManasSkillInstance instance, MutableComponent reason) {
        sync();
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        EventResult result = SkillEvents.UNLOCK_SKILL.invoker().unlock(instance, owner.get(), Changeable.of(reason));
        if (Boolean.FALSE.equals(result.value())) return false;
        root.put(id.toString(), instance.hostData());
        skills.put(id, instance);
        instance.markDirty();
        instance.onLearnSkill(owner.get());
        return true;
    }

    public void forgetSkill(ResourceLocation id) {
        forgetSkill(id, null);
    }

    public void forgetSkill(ResourceLocation id, Component reason) {
        sync();
        ManasSkillInstance instance = skills.remove(id);
        if (instance == null) return;
        root.remove(id.toString());
        instance.onForgetSkill(owner.get());
    }

    /** Runs the tick of each learned skill that ticks now, unless a pre-tick listener interrupts it; the host does this every entity tick. */
    public void tick() {
        LivingEntity entity = owner.get();
        for (ManasSkillInstance instance : getLearnedSkills()) {
            // Cooldowns count down in seconds.
            for (int mode = 0; entity.tickCount % 20 == 0 && mode < instance.getSkill().getModes(instance); mode++) {
                if (instance.onCoolDown(mode)) instance.setCoolDown(instance.getCoolDown(mode) - 1, mode);
            }
            if (!instance.getSkill().canTick(instance, entity)) continue;
            if (SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, entity).interruptsFurtherEvaluation()) continue;
            instance.getSkill().onTick(instance, entity);
        }
    }

    /** Marks the storage for a sync to the owner's client. */
    public void markDirty() {
        sync();
        owner.get().hostAttachments().getCompound(KEY).putBoolean("Dirty", true);
    }
}
