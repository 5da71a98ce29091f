// Stand-in for ManasCore's skill events, written from this project's callers.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

/** Listeners return {@link EventResult#pass()} or interrupt; the first interrupting result wins. */
public final class SkillEvents {
    public static final Event<SkillActivationEvent> ACTIVATE_SKILL = EventFactory.createEventResult();
    public static final Event<SkillReleaseEvent> RELEASE_SKILL = EventFactory.createEventResult();
    public static final Event<SkillToggleEvent> TOGGLE_SKILL = EventFactory.createEventResult();
    public static final Event<SkillTickEvent> SKILL_PRE_TICK = EventFactory.createEventResult();
    public static final Event<SkillUnlockEvent> UNLOCK_SKILL = EventFactory.createEventResult();

    private SkillEvents() {
    }

    @FunctionalInterface
    public interface SkillActivationEvent {
        EventResult activateSkill(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode);
    }

    @FunctionalInterface
    public interface SkillReleaseEvent {
        EventResult releaseSkill(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode, Changeable<Integer> heldTicks);
    }

    @FunctionalInterface
    public interface SkillToggleEvent {
        EventResult toggleSkill(Changeable<ManasSkillInstance> skill, LivingEntity entity);
    }

    @FunctionalInterface
    public interface SkillTickEvent {
        EventResult tick(ManasSkillInstance skill, LivingEntity entity);
    }

    @FunctionalInterface
    public interface SkillUnlockEvent {
        EventResult unlock(ManasSkillInstance skill, LivingEntity entity, Changeable<MutableComponent> message);
    }
}
