// Stand-in for the host's relative teleport flags, written from this project's callers.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
