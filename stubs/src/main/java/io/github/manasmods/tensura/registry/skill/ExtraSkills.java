// Stand-in for Tensura's extra skills, written from this project's callers.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** Tensura's extra skills that the callers name, registered in the skill registry as plain skills. */
public final class ExtraSkills {
    public static final Supplier<ManasSkill> ELECTRIFICATION = register("electrification");

    private ExtraSkills() {
    }

    private static Supplier<ManasSkill> register(String id) {
        ManasSkill skill = Registry.register(SkillAPI.getSkillRegistry(), ResourceLocation.fromNamespaceAndPath("tensura", id),
                new Skill(Skill.SkillType.EXTRA));
        return () -> skill;
    }
}
