/*
 * Runs a timed, per-player kill challenge and pays its banked coins on success. Progress lives in
 * a compound under the player's persistent data, read as a copy by data and written back by save,
 * with a State number: 0 (absent) never started, 1 running, 2 cleared, 3 failed, 4 cancelled.
 * offer, offerAll, tick or startFromCommand begin an attempt through start. onKill banks coins
 * while State is 1, and tick shows the countdown and at the deadline either calls complete or
 * kills the player, while onActualDeath fails a running attempt. Every public path checks the
 * feature flag and scenario rules first.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class ProofOfValueManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA = "JeremisProofOfValue";
    /**
     * 1200 game ticks, which at the standard 20 ticks per second is the one-minute limit shown on
     * the card.
     */
    private static final long DURATION = 20L * 60L;
    /**
     * 12,000 ticks of the play-time statistic, ten minutes at 20 ticks per second, needed before
     * an attempt is offered.
     */
    private static final int REQUIRED_PLAY_TICKS = 20 * 60 * 10;
    /**
     * 10,000 cm, that is 100 blocks of combined movement across the travel statistics summed in
     * requirementsMet.
     */
    private static final int REQUIRED_TRAVEL_CM = 100 * 100;

    private ProofOfValueManager() {}

	/**
	 * True only for a non-null player with the feature and scenario rules on and State 1; the null
	 * check comes first so data is never read for null.
	 */
	public static boolean isActive(ServerPlayer player) {
		return player != null
			&& FeatureConfig.proofOfValueEnabled()
			&& ScenarioRules.enabled(player)
			&& data(player).getInt("State") == 1;
	}

	/**
	 * Offers the scenario to every online player; each offer still checks requirements and start's
	 * state gate, so running or finished players are left alone.
	 */
	public static void offerAll(MinecraftServer server) {
		if (server == null || !ScenarioRules.enabled(server) || !FeatureConfig.proofOfValueEnabled()) return;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) offer(player);
	}

	/**
	 * Starts silently once the play-time and travel thresholds are met; start refuses unless State
	 * is 0 or 4, so repeated calls from tick do nothing for a running, cleared or failed attempt.
	 */
	public static void offer(ServerPlayer player) {
		if (player == null || !ScenarioRules.enabled(player) || !FeatureConfig.proofOfValueEnabled() || !requirementsMet(player)) return;
		start(player);
	}

	/**
	 * Command entry returning 1 on start and 0 otherwise; unlike offer it needs the paid service
	 * active but skips the play-time and travel requirements.
	 */
	public static int startFromCommand(ServerPlayer player) {
		if (player == null
			|| !PaidServiceManager.isActive(player)
			|| !ScenarioRules.enabled(player)
			|| !FeatureConfig.proofOfValueEnabled()) {
			if (player != null) player.sendSystemMessage(Component.literal("Main Scenario #1 cannot start until the Paid Service and Scenarios are enabled.")
				.withStyle(ChatFormatting.RED));
			return 0;
		}
		if (!start(player)) {
			player.sendSystemMessage(Component.literal("Main Scenario #1 has already started or been completed.")
				.withStyle(ChatFormatting.YELLOW));
			return 0;
		}
		player.sendSystemMessage(Component.literal("Main Scenario #1 — Prove Your Value has started.")
			.withStyle(ChatFormatting.AQUA));
		return 1;
	}

	/**
	 * Resets kills and coins and sets the deadline from the player's level time, then saves before
	 * queuing the briefing card. Returns false for States 1, 2 and 3, which keeps a cleared or
	 * failed attempt closed while a cancelled one (4) can restart.
	 */
	private static boolean start(ServerPlayer player) {
		CompoundTag data = data(player);
		if (data.getInt("State") != 0 && data.getInt("State") != 4) return false;
		data.putInt("State", 1);
		data.putLong("Deadline", player.level().getGameTime() + DURATION);
		data.putInt("Kills", 0);
		data.putLong("Coins", 0L);
		save(player, data);
		ScenarioTensuraMenus.queueOpen(player, ProofOfValueManager::openCard);
		return true;
	}

	/**
	 * Play time is checked first; travel then adds each movement statistic in turn and returns
	 * true as soon as the total reaches the threshold, e.g. 6,000 cm walked plus 4,000 cm sprinted
	 * passes on the second statistic.
	 */
	public static boolean requirementsMet(ServerPlayer player) {
		if (player == null) return false;
		if (player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM, net.minecraft.stats.Stats.PLAY_TIME) < REQUIRED_PLAY_TICKS) return false;
		long travelCm = 0;
		for (net.minecraft.resources.ResourceLocation stat : List.of(
			net.minecraft.stats.Stats.WALK_ONE_CM,
			net.minecraft.stats.Stats.SPRINT_ONE_CM,
			net.minecraft.stats.Stats.SWIM_ONE_CM,
			net.minecraft.stats.Stats.FLY_ONE_CM,
			net.minecraft.stats.Stats.BOAT_ONE_CM,
			net.minecraft.stats.Stats.MINECART_ONE_CM,
			net.minecraft.stats.Stats.HORSE_ONE_CM,
			net.minecraft.stats.Stats.PIG_ONE_CM,
			net.minecraft.stats.Stats.STRIDER_ONE_CM,
			net.minecraft.stats.Stats.AVIATE_ONE_CM,
			net.minecraft.stats.Stats.CLIMB_ONE_CM,
			net.minecraft.stats.Stats.FALL_ONE_CM,
			net.minecraft.stats.Stats.CROUCH_ONE_CM,
			net.minecraft.stats.Stats.WALK_UNDER_WATER_ONE_CM,
			net.minecraft.stats.Stats.WALK_ON_WATER_ONE_CM
		)) {
			travelCm += player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM, stat);
			if (travelCm >= REQUIRED_TRAVEL_CM) return true;
		}
		return false;
	}

    /**
     * Builds the briefing card: six info rows with the no-op action and a RETURN row whose action
     * leads back to the scenario menu.
     */
    private static void openCard(ServerPlayer player) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>(List.of(
			info("CATEGORY", "MAIN"),
			info("DIFFICULTY", "F"),
			info("TIME LIMIT", "1 MINUTE"),
			info("CLEAR CONDITION", "KILL ONE OR MORE LIVING ORGANISMS"),
			info("REWARD", "COINS BASED ON EVERY VALID KILL"),
			info("PENALTY FOR FAILURE", "DEATH")));
        entries.addAll(List.of(
			new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow")));
		TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
			"MAIN SCENARIO #1 — PROVE YOUR VALUE", "", "proof_of_value", entries);
    }

    /**
     * Reopens the card for a running attempt and returns 1, or returns 0 with nothing shown.
     */
    public static int status(ServerPlayer player) {
        if (!isActive(player)) return 0;
        openCard(player);
        return 1;
    }

    /**
     * Always returns 0; the refusal message is sent only while an attempt is running.
     */
    public static int cancelForPlayer(ServerPlayer player) {
        if (player == null || !isActive(player)) return 0;
        // A running Main Scenario #1 cannot be forfeited by command.
        player.sendSystemMessage(Component.literal("Main Scenario #1 cannot be cancelled.")
            .withStyle(ChatFormatting.RED));
        return 0;
    }

    private static TensuraListMenu.Entry info(String label, String detail) {
        return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
    }

    /**
     * Banks coins for each kill, other than of the killer itself, while State is 1; coins stay in
     * the saved data and are paid only by complete. The first kill earns the higher rate because
     * Kills is still 0 when reward is asked.
     */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        if (!FeatureConfig.proofOfValueEnabled()) return;
        if (!ScenarioRules.enabled(killer)) return;
        if (killer == null || victim == null || victim == killer) return;
        CompoundTag data = data(killer);
        if (data.getInt("State") != 1) return;
        int kills = data.getInt("Kills");
        long coins = data.getLong("Coins") + reward(victim, kills == 0);
        data.putInt("Kills", kills + 1);
        data.putLong("Coins", coins);
        save(killer, data);
        killer.displayClientMessage(Component.literal("Proof of Value: " + (kills + 1) + " kill(s) • " + coins + " Coins banked")
            .withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Players and incarnation NPCs pay 300 first then 150; monsters, neutral mobs and any mob with
     * a target pay 100 then 50; anything else pays 50 then 25. Example: a zombie first (100) and
     * then a player (150) banks 250 coins.
     */
    private static int reward(LivingEntity victim, boolean first) {
        if (victim instanceof Player || victim instanceof NpcIncarnationEntity) return first ? 300 : 150;
        boolean hostileOrNeutral = victim instanceof Monster
            || victim instanceof NeutralMob
            || (victim instanceof Mob mob && mob.getTarget() != null);
        return hostileOrNeutral ? (first ? 100 : 50) : (first ? 50 : 25);
    }

    /**
     * A death while running marks the attempt failed and queues a failure result showing the
     * banked coins, which are not paid.
     */
    public static void onActualDeath(ServerPlayer player) {
        if (!FeatureConfig.proofOfValueEnabled()) return;
        if (!ScenarioRules.enabled(player)) return;
        CompoundTag data = data(player);
        if (data.getInt("State") != 1) return;
        data.putInt("State", 3);
        save(player, data);
        ScenarioTensuraMenus.queueResult(player, false, "Main Scenario #1 — Prove Your Value", "F",
            "Kill one or more living organisms", data.getInt("Kills") + " kill(s)", data.getLong("Coins") + " Coins banked",
            "Death");
    }

    public static void tick(MinecraftServer server) {
        if (server == null || !FeatureConfig.proofOfValueEnabled()) return;
        long now = server.overworld().getGameTime();
        // Acts only when overworld time is a multiple of 20, so the rest of the method runs once
        // per second.
        if (now % 20L != 0L) return;
        if (!ScenarioRules.enabled(server)) {
            // Disabling scenarios cancels every running attempt; it can be offered again later.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                CompoundTag disabled = data(player);
                if (disabled.getInt("State") != 1) continue;
                disabled.putInt("State", 4);
                save(player, disabled);
                player.sendSystemMessage(Component.literal("Main Scenario #1 was cancelled because scenarios were disabled.")
                    .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            CompoundTag data = data(player);
            // States 0 and 4 are re-offered on every pass, so a player starts as soon as they meet
            // the requirements.
            if (data.getInt("State") == 0 || data.getInt("State") == 4) {
                offer(player);
                continue;
            }
            if (data.getInt("State") != 1) continue;
            // Remaining ticks, clamped at zero, are shown as seconds rounded up: 21 ticks gives
            // (21 + 19) / 20 = 2s, and 0 gives 0s.
            long remaining = Math.max(0L, data.getLong("Deadline") - player.level().getGameTime());
            player.displayClientMessage(Component.literal("MAIN SCENARIO #1 • " + ((remaining + 19L) / 20L) + "s • "
                + data.getInt("Kills") + " kill(s) • " + data.getLong("Coins") + " Coins")
                .withStyle(ChatFormatting.AQUA), true);
            if (remaining > 0L) continue;
            if (data.getInt("Kills") > 0) {
                complete(player, data);
                continue;
            }
            // Time ran out without a kill: the failure penalty is death.
            data.putInt("State", 3);
            save(player, data);
            ScenarioTensuraMenus.queueResult(player, false, "Main Scenario #1 — Prove Your Value", "F",
                "Kill one or more living organisms", "0 kills", "0 Coins", "Death");
            player.kill();
        }
    }

    /**
     * Saves State 2 before crediting the banked coins, clamped at zero, through CoinManager, then
     * queues the success result.
     */
    private static void complete(ServerPlayer player, CompoundTag data) {
        long reward = Math.max(0L, data.getLong("Coins"));
        data.putInt("State", 2);
        save(player, data);
        CoinManager.add(player, reward);
        ScenarioTensuraMenus.queueResult(player, true, "Main Scenario #1 — Prove Your Value", "F",
            "Kill one or more living organisms", data.getInt("Kills") + " kill(s)", reward + " Coins", "Death");
    }

    /**
     * Returns a copy of the stored compound, or an empty one when absent, so changes count only
     * after save writes them back.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        return persisted.contains(DATA, Tag.TAG_COMPOUND) ? persisted.getCompound(DATA).copy() : new CompoundTag();
    }

    /**
     * Rebuilds the wrapping compound from a copy, swaps in the new data and puts it back on the
     * root, keeping any other entries under that key.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED).copy() : new CompoundTag();
        persisted.put(DATA, data);
        root.put(PLAYER_PERSISTED, persisted);
    }
}
