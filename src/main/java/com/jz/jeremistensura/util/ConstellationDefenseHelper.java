package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.NpcConstellation;

import net.minecraft.world.entity.LivingEntity;

/**
 * Spiritual defense of constellation bodies by grade.
 */
public final class ConstellationDefenseHelper {
    private ConstellationDefenseHelper() {
    }

    public static void applyGradeSpiritualDefense(LivingEntity entity, NpcConstellation.Grade grade) {
        throw new UnsupportedOperationException("not written yet");
    }
}
