// Stand-in for the host's villager data, written from this project's callers.
package net.minecraft.world.entity.npc;

/**
 * Lacks Minecraft's villager type.
 */
public record VillagerData(VillagerProfession profession, int level) {
    public VillagerData setProfession(VillagerProfession profession) { return new VillagerData(profession, level); }
    public VillagerData setLevel(int level) { return new VillagerData(profession, level); }
}
