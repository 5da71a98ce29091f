// Stand-in for the host's client, written from this project's callers. The console plays the client of the
// first player who joins: the client then has its own view of that player's level, its own player, and the
// other end of the player's connection, since both sides run in one process. Its resources are the assets on
// the class path.
package net.minecraft.client;

import host.Console;
import java.net.URL;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    private MinecraftServer server;

    public static Minecraft getInstance() { return INSTANCE; }

    public ResourceManager getResourceManager() {
        return id -> {
            URL url = Minecraft.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        };
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    /** The client joins the server as the player. */
    public void join(ServerPlayer serverPlayer) {
        server = serverPlayer.server;
        level = new ClientLevel(serverPlayer.serverLevel());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        gameMode = new MultiPlayerGameMode(this);
    }

    /** The client leaves the world it is in. */
    public void disconnect() {
        server = null;
        level = null;
        player = null;
        gameMode = null;
        screen = null;
    }

    /** The server's entity for the client's player: the other end of the connection. */
    public ServerPlayer getConnectedPlayer() {
        return player == null ? null : server.getPlayerList().getPlayer(player.getUUID());
    }

    /** Opens the screen and draws it once: the console prints what it draws. */
    public void setScreen(Screen screen) {
        // The old screen is replaced without the removed() call the host makes on it.
        this.screen = screen;
        if (screen == null) return;
        // Screens always get a fixed 427 by 240 size and are drawn once here; the host sizes them
        // to its scaled window and redraws each frame.
        screen.init(this, 427, 240);
        screen.render(new GuiGraphics(text -> Console.print("[screen " + player.getGameProfile().getName() + "] " + text)), 0, 0, 0.0F);
    }
}
