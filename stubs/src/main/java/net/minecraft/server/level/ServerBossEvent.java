// Stand-in for the host's server-side boss bar, written from this project's callers. The bar keeps the players
// it is shown to; the console has no screen to draw it on.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /**
     * Only records the player; the host's bar also sends it packets.
     */
    public void addPlayer(ServerPlayer player) { players.add(player); }
    public void removeAllPlayers() { players.clear(); }
    public void setVisible(boolean visible) { this.visible = visible; }
}
