// Stand-in for Tensura's resistance skill, written from this project's callers.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.tensura.ability.skill.Skill;

public abstract class ResistSkill extends Skill {
    protected ResistSkill(SkillType type) {
        super(type);
    }

    public abstract ResistType getResistType();

    public enum ResistType {
        RESISTANCE, NULLIFICATION
    }
}
