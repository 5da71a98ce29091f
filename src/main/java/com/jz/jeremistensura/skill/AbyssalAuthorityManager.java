/*
 * Finds a player's subordinates by walking every living entity in every server level and keeping
 * those whose persistent data holds a UUID equal to the player's. Nothing here writes that tag,
 * and init only flips a one-time flag.
 */
package com.jz.jeremistensura.skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Abyssal authority over subordinates. A subordinate carries its master's UUID under
 * SUBORDINATE_OWNER in its persistent data.
 */
public final class AbyssalAuthorityManager {
    public static final String SUBORDINATE_OWNER = "JeremisAbyssalSubordinateOwner";
    /**
     * Guards init, so calls after the first return at once.
     */
    private static boolean initialized;

    private AbyssalAuthorityManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
    }

    /**
     * The entities currently subordinate to the player; empty when there are none.
     */
    public static List<LivingEntity> subordinates(ServerPlayer player) {
        List<LivingEntity> subordinates = new ArrayList<>();
        // Each call scans every loaded entity in every dimension, so its cost grows with the
        // entity count.
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // hasUUID is tested first, so getUUID is only read when a UUID is stored. Dead
                // entities are skipped even while still tagged.
                if (entity instanceof LivingEntity living && living.isAlive() && living.getPersistentData().hasUUID(SUBORDINATE_OWNER)
                        && player.getUUID().equals(living.getPersistentData().getUUID(SUBORDINATE_OWNER))) {
                    subordinates.add(living);
                }
            }
        }
        return subordinates;
    }
}
