package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.event.MaxEpLimitEvents;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.SalesmanManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.story.StoryEffectManager;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/**
 * Awards permanent EP, magicule and aura. It also keeps an in-memory, per-player total of verified
 * EP payouts.
 */
public final class ScenarioStatRewardHelper {
	// Tolerance for floating-point rounding when verifying a stored value after a write.
	private static final double VERIFY_EPSILON = 0.01;
	/**
	 * These totals are never saved. They are cleared whenever a different MinecraftServer instance
	 * is seen, so totals never carry from one server to the next.
	 */
	private static MinecraftServer payoutServer;
	private static final Map<UUID, Double> RECORDED_PAYOUTS = new HashMap<>();

	private ScenarioStatRewardHelper() {}

	/**
	 * Servers are compared by identity. Every read or write of the totals calls this first.
	 */
	private static void bindServer(ServerPlayer player) {
		MinecraftServer current = player.getServer();
		if (payoutServer != current) {
			payoutServer = current;
			RECORDED_PAYOUTS.clear();
		}
	}

	public static double recordedPayouts(ServerPlayer player) {
		if (player == null) return 0.0;
		bindServer(player);
		return RECORDED_PAYOUTS.getOrDefault(player.getUUID(), 0.0);
	}

	public static void forgetPayoutTracking(ServerPlayer player) {
		if (player == null) return;
		bindServer(player);
		RECORDED_PAYOUTS.remove(player.getUUID());
	}

	private static void recordPayout(ServerPlayer player, double amount) {
		if (!Double.isFinite(amount) || amount <= 0.0) return;
		bindServer(player);
		RECORDED_PAYOUTS.merge(player.getUUID(), amount, Double::sum);
	}

	/** Returns only helpers' *extra* growth, never the unchanged base reward. */
	public static double earnedBonusRate(ServerPlayer player) {
		if (player == null) return 0.0;
		double bonus = Math.max(0.0, StoryEffectManager.epGainBonus(player))
			+ Math.max(0.0, NebulaManager.epGainBonus(player))
			+ Math.max(0.0, SalesmanManager.epGainBonus(player)) / 2.0;
		// Each recorded Regression adds +0.5% (capped at +50% for 100 regressions).
		bonus += Math.min(100, Math.max(0, RegressorSkill.getRegressionCount(player))) * 0.005;
		// Dawn of Creation authority adds a flat +50%.
		if (DawnOfCreationManager.hasAuthority(player)) bonus += 0.5;
		return Double.isFinite(bonus) ? Math.max(0.0, bonus) : 0.0;
	}

	/**
	 * Apply an award after clamping it to the remaining base-EP headroom, then verify the
	 * stored value. Failure messaging is optional and chosen by the caller.
	 */
	private static boolean awardTrueBaseEp(ServerPlayer player, double requestedAmount, boolean reportFailure) {
		if (player == null || !Double.isFinite(requestedAmount) || requestedAmount <= 0.0) return false;
		double before = EnergyHelper.getBaseMaxEP(player);
		if (!Double.isFinite(before) || before < 0.0) return false;

		double amount = MaxEpLimitEvents.allowedBaseGain(player, requestedAmount);
		if (amount <= 0.0) return true; // Already at the ceiling: nothing left to add.
		double target = before + amount;
		// This catches overflow to infinity before anything is written.
		if (!Double.isFinite(target)) return false;
		try {
			EnergyHelper.setBaseMaxEP(player, target);
			TensuraStorages.getExistenceFrom(player).markDirty();
			double after = EnergyHelper.getBaseMaxEP(player);
			if (Double.isFinite(after)
				&& after + VERIFY_EPSILON >= target
				&& after <= target + VERIFY_EPSILON) {
				recordPayout(player, Math.max(0.0, after - before));
				return true;
			}
		} catch (RuntimeException exception) {
			LoggerFactory.getLogger(ScenarioStatRewardHelper.class)
				.warn("Could not credit permanent scenario EP to {}", player.getGameProfile().getName(), exception);
		}
		if (reportFailure) {
			player.sendSystemMessage(Component.literal("Couldn't verify the permanent EP reward. Please report this.")
				.withStyle(ChatFormatting.RED));
		}
		return false;
	}

	/** Add only the incremental native-kill growth bonus, past the unchanged base race payout. */
	public static void addNativeKillBonus(ServerPlayer player, double earnedBaseEp) {
		if (player == null || !Double.isFinite(earnedBaseEp) || earnedBaseEp <= 0.0) return;
		double bonus = EpRewardMath.rewardedAmount(earnedBaseEp, earnedBonusRate(player)) - earnedBaseEp;
		if (Double.isFinite(bonus) && bonus > 0.0) awardTrueBaseEp(player, bonus, false);
	}

	/** Add earned EP to Tensura's true maximum, verifying the stored value rather than instantaneous EP. */
	public static boolean addExistencePoints(ServerPlayer player, double amount) {
		if (player == null || !Double.isFinite(amount) || amount <= 0.0) return false;
		// The bonus is applied before the ceiling clamp, so the ceiling limits the boosted total.
		double total = EpRewardMath.rewardedAmount(amount, earnedBonusRate(player));
		return Double.isFinite(total) && awardTrueBaseEp(player, total, true);
	}

	/**
	 * Add scenario EP scaled by the cosmic awakening multiplier, then by the earned bonus rate.
	 */
	public static boolean addScenarioExistencePoints(ServerPlayer player, double amount) {
		if (player == null || !Double.isFinite(amount) || amount <= 0.0) return false;
		// The order is the cosmic multiplier, then the bonus rate, then the ceiling clamp.
		double scaled = amount * CosmicAwakeningManager.scenarioEpMultiplier(player);
		return Double.isFinite(scaled) && addExistencePoints(player, scaled);
	}

	/**
	 * Award the amount as is, without bonuses, clamped to the permanent base-EP ceiling.
	 */
	public static boolean addCappedWorldScenarioExistencePoints(ServerPlayer player, double amount) {
		// The amount is validated inside awardTrueBaseEp.
		return awardTrueBaseEp(player, amount, true);
	}

	/** Add a permanent, verified increase to Tensura's true base maximum Magicule or Aura. */
	public static boolean addToMaximum(ServerPlayer player, String stat, double amount) {
		// The stat name is matched case-insensitively; null or any other name returns false. These
		// awards are not added to the payout totals. Verification is one-sided: any stored value
		// of at least expected - 0.01 counts as applied.
		if (player == null || !Double.isFinite(amount) || amount <= 0.0) return false;
		String normalized = stat == null ? "" : stat.toLowerCase(Locale.ROOT);
		if (!normalized.equals("magicule") && !normalized.equals("aura")) return false;
		double before = normalized.equals("magicule") ? EnergyHelper.getBaseMaxMagicule(player)
			: EnergyHelper.getBaseMaxAura(player);
		double expected = before + amount;
		try {
			if (normalized.equals("magicule")) EnergyHelper.setMaxMagicule(player, expected);
			else EnergyHelper.setMaxAura(player, expected);
			TensuraStorages.getExistenceFrom(player).markDirty();
		} catch (RuntimeException exception) {
			player.sendSystemMessage(Component.literal("The scenario could not apply its " + normalized
				+ " maximum reward. Please report this error.").withStyle(ChatFormatting.RED));
			return false;
		}

		double after = normalized.equals("magicule") ? EnergyHelper.getBaseMaxMagicule(player)
			: EnergyHelper.getBaseMaxAura(player);
		boolean applied = after + VERIFY_EPSILON >= expected;
		if (!applied) player.sendSystemMessage(Component.literal("The scenario could not verify its " + normalized
			+ " maximum reward. Please report this error.").withStyle(ChatFormatting.RED));
		return applied;
	}
}
