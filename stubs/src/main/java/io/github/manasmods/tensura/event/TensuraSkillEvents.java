// Stand-in for Tensura's skill events, written from this project's callers.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class TensuraSkillEvents {
    public static final Event<SkillPlunderEvent> SKILL_PLUNDER = EventFactory.createEventResult();
    public static final Event<SkillGriefEvent> SKILL_GRIEF_PRE = EventFactory.createEventResult();

    private TensuraSkillEvents() {
    }

    @FunctionalInterface
    public interface SkillPlunderEvent {
        EventResult plunder(LivingEntity victim, LivingEntity plunderer, boolean steal, Changeable<ManasSkill> skill);
    }

    /** Fired before a skill changes the block at x, y, z. */
    @FunctionalInterface
    public interface SkillGriefEvent {
        EventResult grief(ManasSkillInstance skill, Level level, Entity entity, double x, double y, double z);
    }
}
