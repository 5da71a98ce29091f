// Stand-in for ManasCore's learned skill instance, written from this project's callers.
package io.github.manasmods.manascore.skill.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * One skill as an entity holds it. Its state lives in one compound tag, which the skill storage keeps
 * inside the owner's attached data, so it is saved with the owner. Cooldowns and the remove time are
 * in seconds; a remove time of -1 means the skill is permanent.
 */
public class ManasSkillInstance {
    private final ManasSkill skill;
    private CompoundTag data = new CompoundTag();

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
        data.putInt("RemoveTime", -1);
    }

    /** Reads an instance saved by {@link #toNBT()}; an id that no registered skill has is refused. */
    public static ManasSkillInstance fromNBT(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) throw new IllegalArgumentException("Unknown skill: " + tag.getString("skill"));
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.data = tag.copy();
        return instance;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = data.copy();
        tag.putString("skill", getSkillId().toString());
        return tag;
    }

    /** The live state tag, which the skill storage keeps in the owner's attached data. */
    public CompoundTag hostData() {
        data.putString("skill", getSkillId().toString());
        return data;
    }

    public ManasSkill getSkill() { return skill; }

    public ResourceLocation getSkillId() { return skill.getRegistryName(); }

    public MutableComponent getDisplayName() { return skill.getName(); }

    public CompoundTag getTag() { return data.contains("tag") ? data.getCompound("tag") : null; }

    public CompoundTag getOrCreateTag() {
        if (!data.contains("tag")) data.put("tag", new CompoundTag());
        return data.getCompound("tag");
    }

    /** Marks the instance for a sync to the owner's client. */
    public void markDirty() { data.putBoolean("Dirty", true); }

    public double getMastery() { return data.getDouble("Mastery"); }

    public void setMastery(double mastery) { data.putDouble("Mastery", mastery); }

    public int getMaxMastery() { return skill.getMaxMastery(); }

    public boolean isMastered(LivingEntity entity) { return getMastery() >= getMaxMastery(); }

    public void addMasteryPoint(LivingEntity entity) {
        if (!isMastered(entity)) setMastery(Math.min(getMaxMastery(), getMastery() + 1));
        markDirty();
    }

    public boolean isToggled() { return data.getBoolean("Toggled"); }

    public void setToggled(boolean toggled) { data.putBoolean("Toggled", toggled); }

    public int getCoolDown(int mode) {
        int[] coolDowns = data.getIntArray("CoolDowns");
        return mode >= 0 && mode < coolDowns.length ? coolDowns[mode] : 0;
    }

    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }

    public void setCoolDown(int seconds, int mode) {
        int[] coolDowns = data.getIntArray("CoolDowns");
        if (mode >= coolDowns.length) coolDowns = java.util.Arrays.copyOf(coolDowns, mode + 1);
        coolDowns[mode] = seconds;
        data.putIntArray("CoolDowns", coolDowns);
    }

    /** Sets the cooldown of every mode. */
    public void setCoolDowns(int seconds) {
        for (int mode = 0; mode < Math.max(1, skill.getModes(this)); mode++) setCoolDown(seconds, mode);
    }

    public void setRemoveTime(int seconds) { data.putInt("RemoveTime", seconds); }

    public boolean isTemporarySkill() { return data.getInt("RemoveTime") != -1; }

    public boolean isSubInstance() { return data.getBoolean("SubInstance"); }

    public int getMaxHeldTime(LivingEntity entity) { return skill.getMaxHeldTime(this, entity); }

    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }

    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        skill.onRelease(this, entity, heldTicks, keyNumber, mode);
    }

    public void onLearnSkill(LivingEntity entity) { skill.onLearnSkill(this, entity); }

    public void onForgetSkill(LivingEntity entity) { skill.onForgetSkill(this, entity); }
}
