/*
 * An Extra skill whose only helper, swordUses, reads the swing count from the player's persistent
 * data and gives 0 for a player with no count yet.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sword Repetition: obtained after 1,000 server-observed sword swings, counted on the player so that
 * they count before the skill is owned.
 */
public final class SwordRepetitionSkill extends Skill {
    public SwordRepetitionSkill() {
        super(SkillType.EXTRA);
    }

    public static int swordUses(ServerPlayer player) {
        return player.getPersistentData().getInt("JeremisSwordUses");
    }
}
