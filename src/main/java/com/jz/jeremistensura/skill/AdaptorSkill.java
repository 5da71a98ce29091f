package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Adaptor: damage that would create a resistance becomes a temporary adaptation, kept in
 * an archive of slots.
 */
public final class AdaptorSkill extends Skill {
    public AdaptorSkill() {
        super(SkillType.UNIQUE);
    }

    public static void openArchiveSlotMenu(ServerPlayer player, String adaptation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void commandArchiveToSlot(ServerPlayer player, String adaptation, int slot) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void commandDefend(ServerPlayer player, String adaptation) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void commandDelete(ServerPlayer player, String adaptation) {
        throw new UnsupportedOperationException("not written yet");
    }
}
