/*
 * A pathfinding mob carrying an Incarnation name, a personality and an optional scenario id, all
 * of them set through bind. bind also sets the visible custom name, and loading calls bind with
 * the saved values, so a reloaded entity matches a freshly spawned one. An entity that was never
 * bound is a LOYAL_DEFENDER named "Incarnation" with no scenario.
 */
package com.jz.jeremistensura.incarnation;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A human-like NPC that takes part in scenarios. */
public final class NpcIncarnationEntity extends PathfinderMob {
    private UUID scenarioId;
    private NpcIncarnationData.Personality personality = NpcIncarnationData.Personality.LOYAL_DEFENDER;
    private String incarnationName = "Incarnation";

    public NpcIncarnationEntity(EntityType<? extends NpcIncarnationEntity> type, Level level) {
        super(type, level);
    }

    /** The scenario run this Incarnation was spawned for, if any. */
    public Optional<UUID> scenarioId() {
        return Optional.ofNullable(scenarioId);
    }

    public NpcIncarnationData.Personality personality() {
        return personality;
    }

    public String incarnationName() {
        return incarnationName;
    }

    /**
     * Package-private, so only code in this package sets these fields; scenarioId may be null.
     */
    void bind(String name, NpcIncarnationData.Personality personality, UUID scenarioId) {
        this.incarnationName = name;
        this.personality = personality;
        this.scenarioId = scenarioId;
        setCustomName(Component.literal(name));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("IncarnationName", incarnationName);
        tag.putString("Personality", personality.name());
        // ScenarioId is written only when bound to a scenario, and loading restores null when
        // hasUUID finds no key.
        if (scenarioId != null) tag.putUUID("ScenarioId", scenarioId);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Personality is read back by its enum constant name, so the saved string must match a
        // constant exactly or valueOf throws.
        bind(tag.getString("IncarnationName"), NpcIncarnationData.Personality.valueOf(tag.getString("Personality")),
                tag.hasUUID("ScenarioId") ? tag.getUUID("ScenarioId") : null);
    }
}
