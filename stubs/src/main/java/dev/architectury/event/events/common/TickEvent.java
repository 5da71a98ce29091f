// Stand-in for Architectury's tick events, written from this project's callers.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Only the post ticks are here; Architectury also has pre ticks and per-level ticks.
 */
public interface TickEvent<T> {
    Event<Server> SERVER_POST = HostEvents.firedBy(ServerTickEvent.Post.class, EventFactory.createLoop(),
            (event, invoker) -> invoker.tick(event.getServer()));
    Event<Player> PLAYER_POST = HostEvents.firedBy(PlayerTickEvent.Post.class, EventFactory.createLoop(),
            (event, invoker) -> invoker.tick(event.getEntity()));

    void tick(T instance);

    interface Server extends TickEvent<MinecraftServer> {
    }

    interface Player extends TickEvent<net.minecraft.world.entity.player.Player> {
    }
}
