// Stand-in for the host's mob look control, written from this project's callers.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** Turns the mob's head toward the entity's eyes, at most the given degrees per call. */
    public void setLookAt(Entity entity, float maxYawChange, float maxPitchChange) {
        // Turns the head at once, where Minecraft only stores the target and turns in later ticks.
        double dx = entity.getX() - mob.getX(), dz = entity.getZ() - mob.getZ();
        double dy = entity.getEyeY() - mob.getEyeY();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.yHeadRot = approach(mob.yHeadRot, yaw, maxYawChange);
        mob.setXRot(approach(mob.getXRot(), pitch, maxPitchChange));
    }

    private static float approach(float from, float to, float max) {
        float delta = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, delta));
    }
}
