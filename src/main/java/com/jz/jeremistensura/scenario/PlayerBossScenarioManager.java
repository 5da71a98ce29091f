/*
 * Runs a timed fight in which participants try to kill one boss player. start checks the reward,
 * grade and boss, then writes an encounter tag (grade, deadline, reward line, participant UUIDs)
 * under PlayerPersisted in the boss's persistent data, and every later call reads that tag. tick
 * ends encounters whose deadline has passed, onDeath pays the reward when a participant kills the
 * boss, and cancel ends one early; all three go through end, which removes the tag and tells those
 * involved. Participants are resolved through online, so offline ones are neither told nor paid.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.nebula.CoinManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Player-boss encounters: one player is the boss, the participants fight them for some minutes.
 * The participant who kills the boss wins the reward for every participant; when time runs out
 * the boss has held. The encounter is kept in the boss's PlayerPersisted data.
 */
public final class PlayerBossScenarioManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String ENCOUNTER = "JeremisPlayerBoss";
    private static final Set<String> REWARD_TYPES = Set.of("ep", "coins", "favor", "item", "skill", "story");

    private PlayerBossScenarioManager() {
    }

    /** Without a named reward the participants share the grade's scenario Coins. */
    public static int start(ServerPlayer boss, Collection<ServerPlayer> participants, String grade, int minutes) {
        // The count 1 only has to pass rewardLine's range check; a coins line carries no count.
        return start(boss, participants, grade, minutes, new BossReward("coins", String.valueOf(CoinManager.scenarioReward(grade)), 1));
    }

    /**
     * Returns how many participants the encounter started with: 0 for an unknown grade, closed
     * scenarios, a boss already in an encounter, or no participant other than the boss in the
     * boss's dimension. A reward that can't be paid throws IllegalArgumentException with the
     * usage message.
     */
    public static int start(ServerPlayer boss, Collection<ServerPlayer> participants, String grade, int minutes, BossReward reward) {
        // The reward is checked first, so a bad reward throws even when the grade or boss would
        // have returned 0.
        String line = rewardLine(reward);
        CompoundTag persisted = boss.getPersistentData().getCompound(PLAYER_PERSISTED);
        // A boss already holding an encounter tag cannot start another until it ends.
        if (WorldScenarioManager.grade(grade) == null || !ScenarioRules.enabled(boss) || persisted.contains(ENCOUNTER)) return 0;
        ListTag challengers = new ListTag();
        for (ServerPlayer player : participants) {
            // The boss is left out of their own challengers, as is anyone in another dimension at
            // the start.
            if (player != boss && player.level().dimension().equals(boss.level().dimension())) challengers.add(StringTag.valueOf(player.getStringUUID()));
        }
        if (challengers.isEmpty()) return 0;
        CompoundTag encounter = new CompoundTag();
        encounter.putString("Grade", grade.toUpperCase(java.util.Locale.ROOT));
        // A minute is 1200 ticks: 5 minutes from game time 10,000 give a deadline of 16,000.
        encounter.putLong("Deadline", boss.level().getGameTime() + 1200L * minutes);
        encounter.putString("Reward", line);
        encounter.put("Participants", challengers);
        persisted.put(ENCOUNTER, encounter);
        // Put back because getCompound gives a new detached tag when PlayerPersisted was missing.
        boss.getPersistentData().put(PLAYER_PERSISTED, persisted);
        String name = boss.getGameProfile().getName();
        boss.sendSystemMessage(Component.literal("[PLAYER BOSS] You are the boss. Survive " + challengers.size()
                + " challenger(s) for " + minutes + " minute(s).").withStyle(ChatFormatting.DARK_RED));
        for (ServerPlayer player : online(boss.server, encounter)) {
            player.sendSystemMessage(Component.literal("[PLAYER BOSS] " + encounter.getString("Grade") + " • Defeat " + name + " within "
                    + minutes + " minute(s). Reward: " + CustomScenarioOutcomes.describe(line)).withStyle(ChatFormatting.GOLD));
        }
        return challengers.size();
    }

    public static int cancel(ServerPlayer boss) {
        CompoundTag encounter = boss.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(ENCOUNTER);
        if (encounter.isEmpty()) return 0;
        end(boss, encounter, "The player-boss encounter against " + boss.getGameProfile().getName()
                + " was cancelled. No reward or penalty applies.");
        return 1;
    }

    /** Once a second: an encounter whose time is up ends with the boss holding. */
    public static void tick(MinecraftServer server) {
        // Runs on every 20th overworld tick, so a deadline can pass up to 19 ticks before it is
        // noticed.
        if (server.overworld().getGameTime() % 20L != 0L) return;
        for (ServerPlayer boss : List.copyOf(server.getPlayerList().getPlayers())) {
            CompoundTag encounter = boss.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(ENCOUNTER);
            if (!encounter.isEmpty() && boss.level().getGameTime() >= encounter.getLong("Deadline")) {
                end(boss, encounter, boss.getGameProfile().getName() + " held out; the player-boss encounter ended without a reward.");
            }
        }
    }

    /** A boss killed by one of its participants pays the reward to every online participant. */
    public static void onDeath(LivingEntity victim, Entity attacker) {
        if (!(victim instanceof ServerPlayer boss) || !(attacker instanceof ServerPlayer killer)) return;
        CompoundTag encounter = boss.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(ENCOUNTER);
        // A kill by anyone outside the online participants leaves the encounter running.
        if (encounter.isEmpty() || !online(boss.server, encounter).contains(killer)) return;
        end(boss, encounter, killer.getGameProfile().getName() + " defeated the boss " + boss.getGameProfile().getName() + "!");
        // The local tag still holds the participants and reward after end has removed it from the
        // boss, so every online participant, the killer included, is paid.
        for (ServerPlayer player : online(boss.server, encounter)) CustomScenarioOutcomes.apply(player, encounter.getString("Reward"));
    }

    private static void end(ServerPlayer boss, CompoundTag encounter, String message) {
        // Removing from the stored PlayerPersisted compound changes the boss's data in place.
        boss.getPersistentData().getCompound(PLAYER_PERSISTED).remove(ENCOUNTER);
        List<ServerPlayer> told = new ArrayList<>(online(boss.server, encounter));
        // The boss is added because the participant list never contains them.
        told.add(boss);
        for (ServerPlayer player : told) player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.YELLOW));
    }

    private static List<ServerPlayer> online(MinecraftServer server, CompoundTag encounter) {
        List<ServerPlayer> players = new ArrayList<>();
        ListTag ids = encounter.getList("Participants", Tag.TAG_STRING);
        for (int i = 0; i < ids.size(); i++) {
            ServerPlayer player = server.getPlayerList().getPlayer(UUID.fromString(ids.getString(i)));
            if (player != null) players.add(player);
        }
        return players;
    }

    /** The reward as a CustomScenarioOutcomes line; a type or value it can't pay is refused. */
    private static String rewardLine(BossReward reward) {
        String type = reward.type().toLowerCase(java.util.Locale.ROOT);
        boolean valid = REWARD_TYPES.contains(type) && switch (type) {
            // A positive integer with no leading zero and at most 16 digits: 250 passes, while 0
            // and 007 fail.
            case "ep", "coins", "favor" -> reward.value().matches("[1-9]\\d{0,15}");
            // tryParse screens the text before parse, and the id must name a registered item.
            case "item" -> ResourceLocation.tryParse(reward.value()) != null && BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(reward.value()));
            // skill and story need only a well-formed resource location.
            default -> ResourceLocation.tryParse(reward.value()) != null;
        };
        if (!valid) throw new IllegalArgumentException("Use reward <type> <value> [item count].");
        // The count range is checked for every type, though only item lines carry the count.
        if (reward.count() < 1 || reward.count() > 2304) throw new IllegalArgumentException("Item count must be an integer (1-2304).");
        // E.g. item, minecraft:diamond and 5 give JT_REWARD|item|minecraft:diamond|5, while coins
        // and 500 give JT_REWARD|coins|500.
        return "JT_REWARD|" + type + "|" + reward.value() + (type.equals("item") ? "|" + reward.count() : "");
    }

    /** A reward named by the admin: its type word, its value and, for items, the count. */
    public record BossReward(String type, String value, int count) {
    }
}
