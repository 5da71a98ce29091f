/*
 * Stateless static helpers for the mod's skills: messaging a player, picking the living entity
 * they look at, and paying a magicule cost.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Small helpers shared by the mod's skills.
 */
public final class NewSkillSupport {
    private NewSkillSupport() {
    }

    public static void send(ServerPlayer player, String message, ChatFormatting color) {
        // false sends the message to chat rather than the action bar.
        player.displayClientMessage(Component.literal(message).withStyle(color), false);
    }

    /**
     * The living entity the player is looking at within range, or null.
     */
    public static LivingEntity target(ServerPlayer player, double range) {
        return ObjectSelectionHelper.getTargetingEntity(player, range, false);
    }

    /**
     * Takes the amount from the player's current Magicules. Returns false, taking nothing, when
     * the player has less.
     */
    public static boolean consumeMagicules(ServerPlayer player, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // An exact amount is allowed: 50 magicules and a cost of 50 leave 0.
        if (existence.getMagicule() < amount) return false;
        existence.setMagicule(existence.getMagicule() - amount);
        // The existence storage is marked changed after its magicules are edited.
        existence.markDirty();
        return true;
    }
}
