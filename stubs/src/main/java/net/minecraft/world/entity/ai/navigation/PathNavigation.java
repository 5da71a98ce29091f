// Stand-in for the host's mob path navigation, written from this project's callers. The stand-in's levels have
// no terrain to path around, so a mob walks straight toward its destination.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 destination;
    private Entity following;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        destination = new Vec3(x, y, z);
        following = null;
        speedModifier = speed;
        // Always true here; Minecraft returns false when it finds no path.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        following = entity;
        destination = entity.position();
        speedModifier = speed;
        return true;
    }

    public void stop() {
        destination = null;
        following = null;
    }

    public boolean isDone() { return destination == null; }

    /** One step toward the destination, at the mob's movement speed times the requested speed. */
    public void tick() {
        if (following != null) destination = following.isAlive() ? following.position() : null;
        if (destination == null) return;
        Vec3 offset = destination.subtract(mob.position());
        double distance = offset.length();
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (distance <= Math.max(step, 0.5D)) {
            // Moves the mob by setPos, where Minecraft's navigation hands positions to the move
            // control.
            mob.setPos(destination.x, destination.y, destination.z);
            stop();
            return;
        }
        Vec3 next = mob.position().add(offset.scale(step / distance));
        mob.setPos(next.x, next.y, next.z);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-offset.x, offset.z)));
    }
}
