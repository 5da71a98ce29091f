/*
 * Clears a deleted player's progress by UUID from each server-wide saved data store, one store
 * after another. A null server or id is a silent no-op, while a call from any thread other than
 * the server thread throws instead of touching the stores.
 */
package com.jz.jeremistensura.persistence;

import com.jz.jeremistensura.avatar.AvatarSavedData;
import com.jz.jeremistensura.nebula.NebulaPortalSavedData;
import com.jz.jeremistensura.nebula.NebulaSavedData;
import com.jz.jeremistensura.race.DokkaebiThroneData;
import com.jz.jeremistensura.returner.ReturnerWorldData;
import com.jz.jeremistensura.scenario.PlayerShopSavedData;
import com.jz.jeremistensura.scenario.SubwayScenarioData;
import com.jz.jeremistensura.skill.OneForAllSavedData;
import com.jz.jeremistensura.skill.SalesmanSavedData;
import com.jz.jeremistensura.starstream.DemonKingRankData;
import com.jz.jeremistensura.starstream.StarStreamWorldData;
import com.jz.jeremistensura.story.GiantStoryChronicle;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class DeletedPlayerProgressReset {
    private DeletedPlayerProgressReset() {}

    public static void reset(MinecraftServer server, UUID playerId) {
        if (server == null || playerId == null) return;
        // Throwing makes an off-thread call fail at once instead of changing saved data from
        // another thread.
        if (!server.isSameThread()) {
            throw new IllegalStateException("DeletedPlayerProgressReset must run on the server thread");
        }
        // The stores are cleared in this order, and an exception from one leaves every store after
        // it untouched.
        SalesmanSavedData.get(server).forgetDeletedPlayer(playerId);
        OneForAllSavedData.get(server).resetAffiliation(playerId);
        StarStreamWorldData.get(server).forgetDeletedPlayer(playerId);
        DemonKingRankData.get(server).leave(playerId);
        DokkaebiThroneData.get(server).release(playerId);
        ReturnerWorldData.get(server).forgetDeletedPlayer(playerId);
        AvatarSavedData.get(server).forgetDeletedPlayer(playerId);
        PlayerShopSavedData.get(server).forgetDeletedPlayer(playerId);
        SubwayScenarioData.get(server).forgetDeletedPlayer(playerId);
        GiantStoryChronicle.get(server).forgetDeletedPlayer(playerId);
        NebulaSavedData.get(server).forgetDeletedPlayer(playerId);
        NebulaPortalSavedData.get(server).forgetDeletedPlayer(playerId);
    }
}
