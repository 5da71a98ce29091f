// Stand-in for the host's hostile mob marker, written from this project's callers.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
