package com.jz.jeremistensura.scenario;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class WorldScenarioManager {
    /** The World Scenario dimension: it holds the raid arena around 0,8,0 and the Subway. */
    public static final ResourceKey<Level> WORLD_SCENARIO_ARENA = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "world_scenario_arena"));

    private WorldScenarioManager() {
    }

    /** The grades a World Scenario can take, lowest first. */
    public enum Grade {
        F, D, C, B, A, S, HISTORICAL, NARRATIVE, MYTHICAL
    }

    public static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int accept(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int decline(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminStatus(CommandSourceStack source) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<String> challengeNames(MinecraftServer server, String grade) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<String> challengeNames(String grade) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int start(MinecraftServer server, String grade, String selection, ServerPlayer source) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int start(MinecraftServer server, String grade) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int startAutomatic(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasActive(MinecraftServer server) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int cancel(MinecraftServer server, String grade, String selection, ServerPlayer source) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int worldBossAreaStatus(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int clearWorldBossArea(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setWorldBossArea(ServerPlayer player, int x1, int z1, int x2, int z2) {
        throw new UnsupportedOperationException("not written yet");
    }
}
