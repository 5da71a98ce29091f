// Stand-in for Architectury's player events, written from this project's callers.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone;
import net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent;

/**
 * Only join, respawn and clone are here; Architectury's PlayerEvent also has quit, dimension
 * change, item crafting, pickup and more.
 */
public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = HostEvents.firedBy(PlayerLoggedInEvent.class, EventFactory.createLoop(),
            (event, invoker) -> invoker.join((ServerPlayer) event.getEntity()));
    /** The old player entity was removed because it died, or because it left the End. */
    Event<PlayerRespawn> PLAYER_RESPAWN = HostEvents.firedBy(PlayerRespawnEvent.class, EventFactory.createLoop(),
            (event, invoker) -> invoker.respawn((ServerPlayer) event.getEntity(), event.isEndConquered(),
                    event.isEndConquered() ? Entity.RemovalReason.CHANGED_DIMENSION : Entity.RemovalReason.KILLED));
    Event<PlayerClone> PLAYER_CLONE = HostEvents.firedBy(Clone.class, EventFactory.createLoop(),
            (event, invoker) -> invoker.clone((ServerPlayer) event.getOriginal(), (ServerPlayer) event.getEntity(), !event.isWasDeath()));

    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    interface PlayerRespawn {
        void respawn(ServerPlayer newPlayer, boolean conqueredEnd, Entity.RemovalReason removalReason);
    }

    interface PlayerClone {
        void clone(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean wonGame);
    }
}
