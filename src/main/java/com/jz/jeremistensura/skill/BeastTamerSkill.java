package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Beast Tamer: tames beasts as companions.
 */
public final class BeastTamerSkill extends Skill {
    public BeastTamerSkill() {
        super(SkillType.UNIQUE);
    }

    public static boolean hasMillionEpBeast(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }
}
