package com.jz.jeremistensura.incarnation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A human-like NPC that takes part in scenarios. */
public final class NpcIncarnationEntity extends PathfinderMob {
    public NpcIncarnationEntity(EntityType<? extends NpcIncarnationEntity> type, Level level) {
        super(type, level);
    }

    /** The scenario run this Incarnation was spawned for, if any. */
    public Optional<UUID> scenarioId() {
        throw new UnsupportedOperationException("not written yet");
    }

    public NpcIncarnationData.Personality personality() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String incarnationName() {
        throw new UnsupportedOperationException("not written yet");
    }
}
