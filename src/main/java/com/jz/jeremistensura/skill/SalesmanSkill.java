/*
 * Forwards the skill's learn, press and hold events to SalesmanManager, passing only server
 * players on and ignoring every other entity.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unique skill whose modes SalesmanManager handles: press for the contract (0) and the Soul
 * Archive, Connect and stake menus (2, 4, 5); hold to drain (1) or reward (3) the soul looked at.
 */
public final class SalesmanSkill extends Skill {
    public SalesmanSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Six modes, so the mode values that reach SalesmanManager run from 0 to 5.
        return 6;
    }

    /**
     * The unlock gate only lets the world's one owner learn the skill; the first learner becomes
     * that owner.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The superclass's learn handling runs before the player reaches SalesmanManager.claim;
        // non-player entities learn the skill without a claim.
        super.onLearnSkill(instance, entity);
        if (entity instanceof ServerPlayer player) SalesmanManager.claim(player);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity instanceof ServerPlayer player) SalesmanManager.press(player, instance, mode);
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Non-player holders yield false; for a server player the manager's answer becomes the
        // held result.
        return entity instanceof ServerPlayer player && SalesmanManager.held(player, instance, heldTicks, mode);
    }
}
