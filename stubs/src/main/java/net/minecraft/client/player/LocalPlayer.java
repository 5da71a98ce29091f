// Stand-in for the host's client-side player, written from this project's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class LocalPlayer extends Player {
    protected LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }
}
