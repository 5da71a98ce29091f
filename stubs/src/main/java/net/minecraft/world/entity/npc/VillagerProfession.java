// Stand-in for the host's villager profession, written from this project's callers.
package net.minecraft.world.entity.npc;

/**
 * Carries only a name.
 */
public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");
}
