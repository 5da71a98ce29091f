package com.jz.jeremistensura.registry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's sound events through one deferred register on the mod event bus.
 */
public final class ModSounds {
    private ModSounds() {
    }

    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "jeremis_tensura");

    public static void init(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }
}
