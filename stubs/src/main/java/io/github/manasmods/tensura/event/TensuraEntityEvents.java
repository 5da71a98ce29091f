// Stand-in for Tensura's entity events, written from this project's callers.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraEntityEvents {
    public static final Event<SpiritualHurtEvent> SPIRITUAL_HURT_EVENT = EventFactory.createEventResult();

    private TensuraEntityEvents() {
    }

    /** Fired before spiritual damage lands; listeners may change the amount and the source. */
    @FunctionalInterface
    public interface SpiritualHurtEvent {
        EventResult hurt(LivingEntity victim, Entity base, float original, Entity cause, Changeable<Float> amount, Changeable<DamageSource> source);
    }
}
