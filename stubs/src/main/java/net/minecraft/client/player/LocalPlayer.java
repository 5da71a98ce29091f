// Stand-in for the host's client-side player, written from this project's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The server decides permissions; the client's own copy claims none. */
    @Override
    public boolean hasPermissions(int level) { return false; }
}
