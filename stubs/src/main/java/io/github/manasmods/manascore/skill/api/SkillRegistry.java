// Stand-in for ManasCore's skill registry access, written from this project's callers.
package io.github.manasmods.manascore.skill.api;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The host registry of skills, with the id listing that callers use. */
public final class SkillRegistry extends Registry<ManasSkill> {
    SkillRegistry(ResourceKey<Registry<ManasSkill>> key) {
        super(key);
    }

    public Set<ResourceLocation> getIds() { return keySet(); }
}
