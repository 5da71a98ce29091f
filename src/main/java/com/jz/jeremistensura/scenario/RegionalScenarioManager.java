/*
 * Runs Regional Scenarios: challenge runs built by WorldScenarioManager as CompoundTags, pinned by
 * an admin to a dimension and block position, and kept in the shared Data.regional list. Each tick
 * pass enrolls online non-spectator players standing inside, counts how long no accepted member
 * has been there, and ends or settles the run. Membership is a map from player UUID string to
 * "accepted" or "declined", and every change is saved by marking Data dirty. The radius is a game
 * rule read at each check, so changing it also moves the boundary of runs already going.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.registry.ModGameRules;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Regional Scenarios: a World Scenario challenge bound to a position. Players who enter
 * regionalScenarioRadius join it until they decline; with nobody in it for
 * regionalScenarioDiscardTicks it is discarded.
 */
public final class RegionalScenarioManager {
    private RegionalScenarioManager() {
    }

    public static int status(ServerPlayer player) {
        CompoundTag run = joined(player);
        // Only "accepted" runs are found, so a player who declined gets this message too.
        if (run == null) return WorldScenarioManager.fail(player, "You are not in a Regional Scenario.");
        WorldScenarioManager.sendStatus(player, "REGIONAL SCENARIO", run);
        return 1;
    }

    public static int decline(ServerPlayer player) {
        CompoundTag run = joined(player);
        if (run == null) return WorldScenarioManager.fail(player, "You are not in a Regional Scenario.");
        // The player is marked "declined" rather than removed, so tick sees a non-empty state and
        // does not enroll them again while they stay inside.
        WorldScenarioManager.members(run).putString(player.getStringUUID(), "declined");
        WorldScenarioManager.Data.get(player.server).setDirty();
        player.sendSystemMessage(Component.literal("You left the Regional Scenario.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    public static int adminStartAt(ServerPlayer player, ServerLevel level, BlockPos pos, String grade, String selection) {
        if (!ScenarioRules.requireEnabled(player)) return 0;
        // newRun gives null for an unknown grade or challenge, which is reported rather than
        // started.
        CompoundTag run = WorldScenarioManager.newRun(grade, selection, level.getRandom());
        if (run == null) return WorldScenarioManager.fail(player, "Unknown grade or challenge: " + grade + " " + selection + ".");
        run.putString("Dimension", level.dimension().location().toString());
        run.putLong("Pos", pos.asLong());
        // 20 × 60 × 15 = 18000 ticks, fifteen minutes of game time from the start.
        run.putLong("Deadline", level.getGameTime() + 20L * 60L * 15L);
        WorldScenarioManager.Data data = WorldScenarioManager.Data.get(player.server);
        data.regional.add(run);
        data.setDirty();
        player.sendSystemMessage(Component.literal("Regional Scenario started at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                + " (" + grade + ", " + run.getString("Challenge") + "), radius " + radius(player.server) + " blocks.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    public static int adminStart(ServerPlayer player, String grade, String selection) {
        return adminStartAt(player, player.serverLevel(), player.blockPosition(), grade, selection);
    }

    /**
     * Players inside the radius join; a run ends when it settles, when scenarios are disabled, or
     * once no participant has been inside it for the discard ticks.
     */
    static void tick(MinecraftServer server, WorldScenarioManager.Data data, boolean enabled) {
        // Iterates over a copy because runs are removed from data.regional inside the loop.
        for (CompoundTag run : List.copyOf(data.regional)) {
            CompoundTag members = WorldScenarioManager.members(run);
            boolean occupied = false;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!inside(server, run, player) || player.isSpectator()) continue;
                String state = members.getString(player.getStringUUID());
                // An empty state means the player has never been seen by this run, so entering the
                // radius accepts them at once.
                if (state.isEmpty()) {
                    members.putString(player.getStringUUID(), "accepted");
                    player.sendSystemMessage(Component.literal("[REGIONAL SCENARIO] You entered a Regional Scenario. "
                            + "/jeremistensura scenario regional status or decline").withStyle(ChatFormatting.GOLD));
                }
                // The state was read before the put above, so a first-time entrant counts as
                // occupying on this same pass. A declined player inside never does.
                occupied |= state.isEmpty() || state.equals("accepted");
            }
            // Empty resets whenever someone counts as occupying; otherwise it grows by 20 per
            // pass. With a discard rule of 600, the run ends on the 30th empty pass in a row.
            run.putInt("Empty", occupied ? 0 : run.getInt("Empty") + 20);
            // Disabling takes precedence over discarding, so the cancel message is the one shown.
            String reason = !enabled ? "The Regional Scenario was cancelled because scenarios were disabled."
                    : run.getInt("Empty") >= server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_DISCARD_TICKS)
                    ? "The Regional Scenario was discarded." : null;
            if (reason != null) WorldScenarioManager.end(server, run, reason);
            // A run that was ended is dropped without settling. Because of the short circuit,
            // settle only runs when there is no reason, and the run is dropped once settle returns
            // true.
            if (reason != null || WorldScenarioManager.settle(server, run, "Regional Scenario")) data.regional.remove(run);
        }
    }

    /**
     * Returns the first run in list order where the player is accepted, or null.
     */
    private static CompoundTag joined(ServerPlayer player) {
        for (CompoundTag run : WorldScenarioManager.Data.get(player.server).regional) {
            if (WorldScenarioManager.members(run).getString(player.getStringUUID()).equals("accepted")) return run;
        }
        return null;
    }

    /**
     * Compares squared distance from the block's centre with radius squared, which avoids a square
     * root. For example, radius 16 admits squared distances up to 256. A player in another
     * dimension is never inside.
     */
    private static boolean inside(MinecraftServer server, CompoundTag run, ServerPlayer player) {
        BlockPos pos = BlockPos.of(run.getLong("Pos"));
        int radius = radius(server);
        return player.level().dimension().location().toString().equals(run.getString("Dimension"))
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= (double) radius * radius;
    }

    private static int radius(MinecraftServer server) {
        return server.getGameRules().getInt(ModGameRules.REGIONAL_SCENARIO_RADIUS);
    }
}
