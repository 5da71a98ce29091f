/*
 * Static helpers that find, and can switch off, an entity's running acceleration skill by tier,
 * plus small wrappers for chat messages and EP. Tier numbers index the three-skill list built by
 * tiers, and running treats a skill as active only when the entity has it and it is toggled on.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.LivingEntity;

/**
 * Acceleration authorities as they meet Time Stops. Tiers go Heavenly Acceleration (1), Made in
 * Heaven (2), New Heaven (3); 0 is none.
 */
public final class TemporalAuthorityHelper {
    private TemporalAuthorityHelper() {
    }

    /**
     * An acceleration runs while its skill is toggled on; the tier is the index here plus one.
     */
    private static List<ManasSkill> tiers() {
        return List.of(ModSkills.HEAVENLY_ACCELERATION.get(), ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(),
                ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
    }

    private static Optional<ManasSkillInstance> running(LivingEntity entity, int tier) {
        // tier must be 1 to 3; 0 or 4 would make get throw IndexOutOfBoundsException.
        return SkillAPI.getSkillsFrom(entity).getSkill(tiers().get(tier - 1)).filter(ManasSkillInstance::isToggled);
    }

    /**
     * Ends the entity's acceleration if its tier is at most maxTier. Returns whether one ended.
     */
    public static boolean cancelAccelerationUpTo(LivingEntity entity, int maxTier) {
        boolean ended = false;
        // Clamping to the list size keeps a large maxTier from indexing past the list, and a
        // maxTier of 0 or less ends nothing. Example: maxTier 2 checks tiers 1 and 2 and leaves
        // New Heaven running.
        for (int tier = 1; tier <= Math.min(maxTier, tiers().size()); tier++) {
            Optional<ManasSkillInstance> acceleration = running(entity, tier);
            if (acceleration.isEmpty()) continue;
            // The toggle flag is cleared before onToggleOff runs, and markDirty then marks the
            // instance as changed.
            acceleration.get().setToggled(false);
            acceleration.get().onToggleOff(entity);
            acceleration.get().markDirty();
            ended = true;
        }
        return ended;
    }

    public static int activeAccelerationTier(LivingEntity entity) {
        // Walks from the top tier down, so an entity with two accelerations running reports the
        // higher one.
        for (int tier = tiers().size(); tier > 0; tier--) {
            if (running(entity, tier).isPresent()) return tier;
        }
        return 0;
    }

    public static void sendChat(LivingEntity entity, String message, ChatFormatting color) {
        if (entity instanceof Player player) player.displayClientMessage(Component.literal(message).withStyle(color), false);
    }

    public static double ep(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity).getEP();
    }
}
