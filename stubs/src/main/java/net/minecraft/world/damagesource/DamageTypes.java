// Stand-in for the host's built-in damage types and the tags they carry, written from this project's callers.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
    /** The server's damage type registry (a data registry in the host), listed with the built-in registries. */
    static final Registry<DamageType> REGISTRY =
            Registry.register(BuiltInRegistries.REGISTRY, Registries.DAMAGE_TYPE.location(), new Registry<>(Registries.DAMAGE_TYPE));
    public static final ResourceKey<DamageType> GENERIC = register("generic", 0.0F);
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", 0.0F);
    public static final ResourceKey<DamageType> MAGIC = register("magic", 0.0F);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player", 0.1F);
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob", 0.1F);
    /**
     * A fixed table of tag members, where the game loads tags from data packs; only the pairs
     * listed here count as tagged.
     */
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> TAGS =
            Map.of(DamageTypeTags.BYPASSES_INVULNERABILITY, Set.of(GENERIC_KILL));

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> register(String id, float exhaustion) {
        return Registry.registerForHolder(REGISTRY, ResourceLocation.withDefaultNamespace(id), new DamageType(id, exhaustion)).key();
    }

    static boolean isTagged(ResourceKey<DamageType> type, TagKey<DamageType> tag) {
        return TAGS.getOrDefault(tag, Set.of()).contains(type);
    }
}
