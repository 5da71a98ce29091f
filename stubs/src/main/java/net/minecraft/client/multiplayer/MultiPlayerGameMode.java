// Stand-in for the host's client-side game mode, written from this project's callers: a click on a menu button
// goes to the server's end of the connection.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        // Called directly, where the host sends a packet.
        minecraft.getConnectedPlayer().connection.handleContainerButtonClick(containerId, buttonId);
    }
}
