// Stand-in for the host's named places in a world folder, written from this project's callers.
package net.minecraft.world.level.storage;

/**
 * Only two of the host's named places are defined here.
 */
public record LevelResource(String id) {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource ROOT = new LevelResource(".");
}
