/*
 * Creates and places NPC Incarnation entities for scenarios. spawn picks a random personality and
 * a generated name, while spawnPreset copies a preset's name, personality and health. Both go
 * through add, which creates and binds the entity, positions it, sets its health and EP, marks it
 * persistent and adds it to the level, returning null on any failure.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.scenario.WorldScenarioManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Spawns NPC Incarnations: at least 1,000,000 EP, more for higher grades, and 500 HP or the
 * preset's health.
 */
public final class NpcIncarnationManager {
    private NpcIncarnationManager() {
    }

    /**
     * Adds a new Incarnation to the level, already bound to scenarioId, or returns null when it
     * could not spawn.
     */
    public static NpcIncarnationEntity spawn(ServerLevel level, BlockPos pos, WorldScenarioManager.Grade grade,
                                             NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        NpcIncarnationData.Personality[] personalities = NpcIncarnationData.Personality.values();
        // The name suffix is the first four characters of a random UUID in upper case, such as
        // "Incarnation 3F9A"; the personality is drawn uniformly from all six constants.
        return add(level, pos, grade, "Incarnation " + UUID.randomUUID().toString().substring(0, 4).toUpperCase(Locale.ROOT),
                personalities[level.getRandom().nextInt(personalities.length)], 500.0F, scenarioId);
    }

    public static NpcIncarnationEntity spawnPreset(ServerLevel level, BlockPos pos, NpcIncarnationData.CustomPreset preset,
                                                   WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope,
                                                   UUID scenarioId) {
        return add(level, pos, grade, preset.name, preset.personality, preset.health, scenarioId);
    }

    private static NpcIncarnationEntity add(ServerLevel level, BlockPos pos, WorldScenarioManager.Grade grade, String name,
                                            NpcIncarnationData.Personality personality, float health, UUID scenarioId) {
        NpcIncarnationEntity npc = ModEntities.NPC_INCARNATION.get().create(level);
        // create may return null, and that null is passed straight back to the caller.
        if (npc == null) return null;
        npc.bind(name, personality, scenarioId);
        // Adding 0.5 to x and z centres the NPC on the block; yaw and pitch start at 0.
        npc.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        // The max health attribute is raised before setHealth because setHealth clamps to the
        // current maximum, so a 2000 preset would otherwise be capped.
        npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        npc.setHealth(health);
        // EP grows linearly with the grade's ordinal: the first grade gives 1,000,000 and the
        // third gives 3,000,000.
        double ep = 1_000_000.0D * (1 + grade.ordinal());
        // Current EP and base max EP receive the same value, so the two are equal at spawn.
        TensuraStorages.getExistenceFrom(npc).setEP(ep);
        EnergyHelper.setBaseMaxEP(npc, ep);
        // Marks the NPC persistent so it does not despawn on its own.
        npc.setPersistenceRequired();
        // A level that refuses the entity yields null, just as a failed create does.
        return level.addFreshEntity(npc) ? npc : null;
    }
}
