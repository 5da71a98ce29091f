package com.jz.jeremistensura.skill;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Small helpers shared by the mod's skills.
 */
public final class NewSkillSupport {
    private NewSkillSupport() {
    }

    public static void send(ServerPlayer player, String message, ChatFormatting color) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The living entity the player is looking at within range, or null.
     */
    public static LivingEntity target(ServerPlayer player, double range) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Takes the amount from the player's current Magicules. Returns false, taking nothing, when
     * the player has less.
     */
    public static boolean consumeMagicules(ServerPlayer player, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }
}
