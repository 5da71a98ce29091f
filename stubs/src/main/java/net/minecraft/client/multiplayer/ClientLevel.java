// Stand-in for the host's client-side level, written from this project's callers: the client's view of a
// server level, whose clock and players it follows.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel level;

    public ClientLevel(ServerLevel level) {
        super(level.dimension(), true);
        this.level = level;
    }

    @Override
    public long getGameTime() { return level.getGameTime(); }

    /** A client has no server of its own. */
    @Override
    public MinecraftServer getServer() { return null; }

    @Override
    public List<? extends Player> players() { return level.players(); }
}
