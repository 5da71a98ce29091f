/*
 * Queues and carries out deletion of the World Scenario arena dimension's folder. schedule sets
 * the resetPending flag in WorldScenarioManager's saved data. onServerStopped, which must run
 * after the stop's own save, deletes the folder only when that flag is set, then clears the
 * Subway-generated flag and the queue and saves the data storage itself.
 */
package com.jz.jeremistensura.scenario;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Regeneration of the World Scenario dimension: an admin queues it, and after the next clean stop
 * the dimension's folder is deleted, so the next start creates it afresh and the Subway is
 * generated again on its first entry.
 */
public final class GlobalWorldReset {
    private GlobalWorldReset() {
    }

    public static boolean isPending(MinecraftServer server) {
        return WorldScenarioManager.Data.get(server).resetPending;
    }

    public static int schedule(CommandSourceStack source) {
        WorldScenarioManager.Data data = WorldScenarioManager.Data.get(source.getServer());
        data.resetPending = true;
        data.setDirty();
        // The true argument also broadcasts the message to other operators; the command reports 1.
        source.sendSuccess(() -> Component.literal("Queued World Scenario arena regeneration for the next clean stop and restart. "
                + "Back up the world first.").withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /** After the world is saved on a clean stop: the queued regeneration runs and the queue clears. */
    public static void onServerStopped(MinecraftServer server) {
        WorldScenarioManager.Data data = WorldScenarioManager.Data.get(server);
        if (!data.resetPending) return;
        // Resolves to dimensions/<namespace>/<path> under the world root, taken from the arena
        // dimension's id.
        Path folder = server.getWorldPath(LevelResource.ROOT).resolve("dimensions")
                .resolve(WorldScenarioManager.WORLD_SCENARIO_ARENA.location().getNamespace())
                .resolve(WorldScenarioManager.WORLD_SCENARIO_ARENA.location().getPath());
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order puts every file before the folder holding it, since Files.delete
                // refuses a folder that is not empty.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            } catch (IOException e) {
                // A failed delete throws before the queue clears, so the flag stays set.
                throw new UncheckedIOException("Could not regenerate " + folder, e);
            }
        }
        SubwayScenarioData.get(server).setSubwayGenerated(false);
        data.resetPending = false;
        data.setDirty();
        // The stop's regular save has already happened, so this explicit save is what writes the
        // cleared flags.
        server.overworld().getDataStorage().save();
    }
}
