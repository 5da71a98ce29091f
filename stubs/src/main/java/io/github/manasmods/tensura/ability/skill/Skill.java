// Stand-in for Tensura's skill, written from this project's callers.
package io.github.manasmods.tensura.ability.skill;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** A Tensura skill of one kind. Magicule costs are in MP. */
public class Skill extends ManasSkill {
    static {
        // Tensura takes a mode's magicule cost as it activates, and refuses the activation when the owner has less;
        // a mode on cooldown is left to the skill, uncharged.
        SkillEvents.ACTIVATE_SKILL.register((selected, entity, keyNumber, mode) -> {
            if (selected.isEmpty() || !(selected.get().getSkill() instanceof Skill skill) || selected.get().onCoolDown(mode)) return EventResult.pass();
            double cost = skill.getMagiculeCost(entity, selected.get(), mode);
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (cost <= 0) return EventResult.pass();
            if (existence.getMagicule() < cost) {
                if (entity instanceof Player player) player.displayClientMessage(Component.literal("Not enough Magicules."), true);
                return EventResult.interruptFalse();
            }
            existence.setMagicule(existence.getMagicule() - cost);
            existence.markDirty();
            return EventResult.pass();
        });
        // A player acquires a skill only while meeting its requirement.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) ->
                instance.getSkill() instanceof Skill skill && entity instanceof Player player
                        && !skill.checkAcquiringRequirement(player, TensuraStorages.getExistenceFrom(player).getEP())
                        ? EventResult.interruptFalse() : EventResult.pass());
    }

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
