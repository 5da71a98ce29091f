/*
 * Runs on each server entity tick for mobs in the banquet dimension whose persistent data marks
 * them as banquet NPCs, holds a home and does not mark them as host. setHome writes the home block
 * and first wander time into that data, which tick then reads and updates. Nearby players are
 * faced, targets are cleared, and distance from home picks one response: teleport, walk back or an
 * occasional random stroll.
 */
package com.jz.jeremistensura.scenario;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps banquet NPCs near their home position: they face nearby players, wander idly around home,
 * walk back when drifting away and are teleported back when too far.
 */
@EventBusSubscriber(modid = "jeremis_tensura")
public final class BanquetNpcWanderManager {
    private static final String HOME_X = "JeremisBanquetHomeX";
    private static final String HOME_Y = "JeremisBanquetHomeY";
    private static final String HOME_Z = "JeremisBanquetHomeZ";
    private static final String NEXT = "JeremisBanquetNextWander";

    private BanquetNpcWanderManager() {
    }

    public static void setHome(Mob mob, BlockPos pos) {
        CompoundTag data = mob.getPersistentData();
        data.putInt(HOME_X, pos.getX());
        data.putInt(HOME_Y, pos.getY());
        data.putInt(HOME_Z, pos.getZ());
        // The first stroll waits 30 to 79 ticks, since nextInt(50) yields 0 to 49.
        data.putLong(NEXT, mob.level().getGameTime() + 30L + mob.getRandom().nextInt(50));
        mob.setNoAi(false);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }

        if (!level.dimension().equals(BanquetSessionController.DIMENSION)) {
            return;
        }

        CompoundTag data = mob.getPersistentData();
        // HOME_X being present is what shows setHome has run; without it the mob is left alone.
        if (!data.getBoolean("JeremisBanquetNpc") || !data.contains(HOME_X) || data.getBoolean("JeremisBanquetHost")) {
            return;
        }

        if (mob.getTarget() != null) {
            mob.setTarget(null);
        }

        Player visitor = level.getNearestPlayer(mob, 30.0D);
        if (visitor != null && !visitor.isSpectator()) {
            double dx = visitor.getX() - mob.getX();
            double dz = visitor.getZ() - mob.getZ();
            // For a player due east (dx = 1, dz = 0), atan2(-1, 0) gives -90 degrees, the yaw that
            // faces positive X.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            mob.setYRot(yaw);
            mob.setYHeadRot(yaw);
            mob.setYBodyRot(yaw);
            mob.getLookControl().setLookAt(visitor, 30.0F, 30.0F);
        }

        // Navigation does not run on a no-AI mob, so the walking below depends on this.
        if (mob.isNoAi()) {
            mob.setNoAi(false);
        }

        // Home is the block centre, lifted slightly above the block's base.
        Vec3 home = new Vec3(
                data.getInt(HOME_X) + 0.5D,
                data.getInt(HOME_Y) + 0.1D,
                data.getInt(HOME_Z) + 0.5D);

        double distanceSq = mob.position().distanceToSqr(home);
        // Squared distances: over 10 blocks teleports, over 8 walks back at speed 0.85.
        if (distanceSq > 100.0D) {
            mob.getNavigation().stop();
            mob.teleportTo(home.x, home.y, home.z);
            // After a teleport, strolling waits at least 40 ticks.
            data.putLong(NEXT, level.getGameTime() + 40L);
            return;
        }

        if (distanceSq > 64.0D) {
            mob.getNavigation().moveTo(home.x, home.y, home.z, 0.85D);
            return;
        }

        if (level.getGameTime() < data.getLong(NEXT)) {
            return;
        }

        // The next time is set before the isDone check, so a mob still walking waits a full 45 to
        // 144 ticks again.
        data.putLong(NEXT, level.getGameTime() + 45L + mob.getRandom().nextInt(100));

        if (!mob.getNavigation().isDone()) {
            return;
        }

        // Up to 8 tries; x and z fall within 6 of home, y within 2. Corner picks such as (6, 0, 6)
        // give 72 > 49 and are rejected; the first accepted path ends the loop.
        for (int attempt = 0; attempt < 8; attempt++) {
            double x = home.x + (mob.getRandom().nextDouble() * 2.0D - 1.0D) * 6.0D;
            double z = home.z + (mob.getRandom().nextDouble() * 2.0D - 1.0D) * 6.0D;
            double y = home.y + mob.getRandom().nextInt(5) - 2.0D;
            Vec3 target = new Vec3(x, y, z);
            if (target.distanceToSqr(home) > 49.0D) {
                continue;
            }
            if (mob.getNavigation().moveTo(x, y, z, 0.75D)) {
                break;
            }
        }
    }
}
