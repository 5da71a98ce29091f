// Stand-in for the host's sound categories, written from this project's callers.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, PLAYERS
}
