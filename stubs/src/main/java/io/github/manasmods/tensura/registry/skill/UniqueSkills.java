// Stand-in for Tensura's unique skills, written from this project's callers.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** Tensura's unique skills that the callers name, registered in the skill registry as plain skills. */
public final class UniqueSkills {
    public static final Supplier<ManasSkill> SURVIVOR = register("survivor");
    public static final Supplier<ManasSkill> OBSERVER = register("observer");
    public static final Supplier<ManasSkill> MURDERER = register("murderer");

    private UniqueSkills() {
    }

    private static Supplier<ManasSkill> register(String id) {
        ManasSkill skill = Registry.register(SkillAPI.getSkillRegistry(), ResourceLocation.fromNamespaceAndPath("tensura", id),
                new Skill(Skill.SkillType.UNIQUE));
        return () -> skill;
    }
}
