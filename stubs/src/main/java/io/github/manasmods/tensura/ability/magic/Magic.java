// Stand-in for Tensura's magic ability kind, written from this project's callers.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.skill.api.ManasSkill;

/** The kind of every magic; callers only test for it. */
public abstract class Magic extends ManasSkill {
}
