package com.jz.jeremistensura.scenario;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Personal and configured scenarios. init() also keeps block placing and explosions from
 * changing the Subway (Main Scenario #4).
 */
public final class ScenarioManager {
    private static boolean initialized;

    private ScenarioManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(ScenarioManager::onBlockPlace);
        NeoForge.EVENT_BUS.addListener(ScenarioManager::onExplosion);
    }

    public static int accept(ServerPlayer player, String id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int decline(ServerPlayer player, String id) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int cancelGlobalConfigured(ServerPlayer player, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int cancelByAdmin(ServerPlayer player, String grade, String selection) {
        throw new UnsupportedOperationException("not written yet");
    }

    private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level && SubwayScenarioManager.protectsBlock(level, event.getPos())) event.setCanceled(true);
    }

    private static void onExplosion(ExplosionEvent.Detonate event) {
        Entity source = event.getExplosion().getDirectSourceEntity();
        event.getAffectedBlocks().removeIf(pos -> SubwayScenarioManager.blocksEntityGriefing(source, event.getLevel(), pos));
    }
}
