// Stand-in for the host's view of a level that block events hand out, written from this project's callers.
package net.minecraft.world.level;

public interface LevelAccessor {
}
