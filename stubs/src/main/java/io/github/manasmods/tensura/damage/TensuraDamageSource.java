// Stand-in for Tensura's damage source extension, written from this project's callers.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

/** What Tensura adds to a damage source: the ability that dealt it and how far it bypasses resistances. */
public interface TensuraDamageSource {
    ManasSkillInstance tensura$getAbilityInstance();

    void tensura$setResistanceBypassLevel(float level);
}
