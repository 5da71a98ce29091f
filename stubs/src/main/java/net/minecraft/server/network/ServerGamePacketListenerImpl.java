// Stand-in for the host's connection to one player's client, written from this project's callers. What the
// client would show is printed.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet packet) {
        String name = player.getGameProfile().getName();
        if (packet instanceof ClientboundSetTitleTextPacket title) host.Console.print("[title " + name + "] " + title.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) host.Console.print("[subtitle " + name + "] " + subtitle.text().getString());
        else host.Console.print("[packet " + name + "] " + packet);
    }

    /** A click on a button of the open menu, from the player's client. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        String prefix = "[click " + player.getGameProfile().getName() + "] ";
        if (player.containerMenu == player.inventoryMenu) host.Console.print(prefix + "no menu is open");
        else if (player.containerMenu.containerId != containerId || !player.containerMenu.clickMenuButton(player, buttonId)) {
            host.Console.print(prefix + "button " + buttonId + " did nothing");
        }
    }
}
