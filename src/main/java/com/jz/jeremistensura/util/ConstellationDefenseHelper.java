/*
 * Records a grade on a living body and later uses it to scale the damage that body takes, so the
 * grade must be applied before defend has anything to read. A grade is applied once and read on
 * every hit, and attacks from constellation bodies always deal full damage.
 */
package com.jz.jeremistensura.util;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Spiritual defense of constellation bodies by grade.
 */
public final class ConstellationDefenseHelper {
    /**
     * The grade whose defense the body carries, in its persistent data.
     */
    private static final String DEFENSE_GRADE = "JeremisConstellationDefenseGrade";

    private ConstellationDefenseHelper() {
    }

    public static void applyGradeSpiritualDefense(LivingEntity entity, NpcConstellation.Grade grade) {
        // The enum's name() is what is stored, and it is exactly the text that defend's switch
        // cases match. Applying a grade again overwrites the earlier one.
        entity.getPersistentData().putString(DEFENSE_GRADE, grade.name());
    }

    /**
     * The damage a body with a grade defense takes from anything but another constellation body:
     * three quarters at Historical, half at Narrative and a quarter at Myth grade.
     */
    public static float defend(LivingEntity target, Entity attacker, float amount) {
        // This check runs before the stored grade is read. A null attacker is not an instance of
        // that type, so it still gets the grade reduction.
        if (attacker instanceof ConstellationManifestationEntity) return amount;
        // A body that was never given a grade, or that holds a name not listed here, falls to
        // default and takes the full amount. At NARRATIVE grade, a 20-point hit becomes 20 × 0.5 =
        // 10.
        return switch (target.getPersistentData().getString(DEFENSE_GRADE)) {
            case "HISTORICAL" -> amount * 0.75F;
            case "NARRATIVE" -> amount * 0.5F;
            case "MYTH" -> amount * 0.25F;
            default -> amount;
        };
    }
}
