package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sword Repetition: obtained after 1,000 server-observed sword swings.
 */
public final class SwordRepetitionSkill extends Skill {
    public SwordRepetitionSkill() {
        super(SkillType.EXTRA);
    }

    public static int swordUses(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
