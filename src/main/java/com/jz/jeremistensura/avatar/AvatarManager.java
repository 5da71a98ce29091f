package com.jz.jeremistensura.avatar;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Avatar skill's bodies: creation, designation, orders and their release.
 */
public final class AvatarManager {
    private AvatarManager() {
    }

    public static void createAvatar(ManasSkillInstance instance, ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void openDesignation(ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void useOrder(ManasSkillInstance instance, ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void useHarem(ManasSkillInstance instance, ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onAvatarSkillForgotten(ServerPlayer owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void trackLoaded(AvatarEntity avatar) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void expireAfterOwnerDeath(AvatarEntity avatar) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void untrack(AvatarEntity avatar) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void onUnexpectedRemoval(AvatarEntity avatar) {
        throw new UnsupportedOperationException("not written yet");
    }
}
