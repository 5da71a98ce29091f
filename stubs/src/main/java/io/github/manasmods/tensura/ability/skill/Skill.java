// Stand-in for Tensura's skill, written from this project's callers.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** A Tensura skill of one kind. Magicule costs are in MP. */
public class Skill extends ManasSkill {
    private final SkillType type;

    public Skill(SkillType type) {
        this.type = type;
    }

    public SkillType getType() { return type; }

    @Override
    public ManasSkillInstance createDefaultInstance() {
        return new TensuraSkillInstance(this);
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    /** The MP that learning the skill takes. */
    public double getDefaultAcquiringMagiculeCost() { return 0; }

    /** The MP that one use of the mode takes. */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0; }

    /** Whether the player may acquire the skill; newEP is the player's EP after the change that offers it. */
    public boolean checkAcquiringRequirement(Player player, double newEP) { return true; }

    public enum SkillType {
        COMMON, EXTRA, INTRINSIC, UNIQUE, ULTIMATE
    }
}
