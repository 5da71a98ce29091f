// Stand-in for Tensura's battlewill ability kind, written from this project's callers.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.manascore.skill.api.ManasSkill;

/** The kind of every battlewill art; callers only test for it. */
public abstract class Battlewill extends ManasSkill {
}
