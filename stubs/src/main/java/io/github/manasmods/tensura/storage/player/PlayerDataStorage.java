// Stand-in for Tensura's player data storage, written from this project's callers. The values live in
// the player's attached data, so they are saved with the player.
package io.github.manasmods.tensura.storage.player;

import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private final Player owner;

    public PlayerDataStorage(Player owner) {
        this.owner = owner;
    }

    /** How many times the player has reset their character. */
    public int getResetCounter() {
        return owner.hostAttachments().getCompound("tensura:player").getInt("ResetCounter");
    }
}
