/*
 * Defines the unique Beast Tamer skill, along with a check on the player's Beast Tamer instance
 * for a tamed beast of at least 1,000,000 EP.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.server.level.ServerPlayer;

/**
 * Beast Tamer: tames beasts as companions. Whether a tamed beast has reached 1,000,000 EP is kept
 * on the Beast Tamer instance.
 */
public final class BeastTamerSkill extends Skill {
    public BeastTamerSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Reads the BeastTamerMillionEpBeast flag from the player's own Beast Tamer instance. A player
     * without the skill, or one whose instance never set the flag, gets false.
     */
    public static boolean hasMillionEpBeast(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.BEAST_TAMER.get())
                .map(instance -> instance.getOrCreateTag().getBoolean("BeastTamerMillionEpBeast")).orElse(false);
    }
}
