// Stand-in for the host's player abilities, written from this project's callers.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;

    /**
     * Saves only three of Minecraft's ability flags, without speeds.
     */
    public void addSaveData(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.putBoolean("flying", flying);
        abilities.putBoolean("mayfly", mayfly);
        abilities.putBoolean("instabuild", instabuild);
        tag.put("abilities", abilities);
    }

    public void loadSaveData(CompoundTag tag) {
        CompoundTag abilities = tag.getCompound("abilities");
        flying = abilities.getBoolean("flying");
        mayfly = abilities.getBoolean("mayfly");
        instabuild = abilities.getBoolean("instabuild");
    }
}
