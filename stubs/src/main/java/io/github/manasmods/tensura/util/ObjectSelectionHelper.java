// Stand-in for Tensura's target selection helper, written from this project's callers.
package io.github.manasmods.tensura.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ObjectSelectionHelper {
    private ObjectSelectionHelper() {
    }

    /** The living entity the player looks at within the range, or null. */
    public static LivingEntity getTargetingEntity(Player player, double range, boolean throughBlocks) {
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
        LivingEntity nearest = null;
        double nearestDistance = range;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range),
                e -> e != player && e.isAlive())) {
            // The point of the look line nearest to the candidate's centre must lie inside its box.
            AABB box = candidate.getBoundingBox();
            Vec3 toCentre = box.getCenter().subtract(eye);
            double along = toCentre.x * look.x + toCentre.y * look.y + toCentre.z * look.z;
            if (along < 0.0D || along > nearestDistance || !box.inflate(0.1D).contains(eye.add(look.scale(along)))) continue;
            if (!throughBlocks && !player.hasLineOfSight(candidate)) continue;
            nearest = candidate;
            nearestDistance = along;
        }
        return nearest;
    }
}
