/*
 * Runs timed bounty scenarios in which one player must survive for 5:00 while hunters try to kill
 * them. A bounty comes either from an owner, with nearby NPC incarnations turned on the target, or
 * from a constellation sponsor, whose sponsored players hunt and get periodic location leaks. Each
 * bounty lives in an in-memory map keyed by the target's UUID and is mirrored into the target's
 * persistent data, so it can be reloaded by tick, onActualDeath, openScenarioCard or
 * cancelForPlayer. tick drives countdowns and the survival payout, onActualDeath pays the killer,
 * and every ending goes through finish, which clears both copies and releases the NPCs involved.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.scenario.ScenarioRules;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class BountyScenarioManager {
	public static final String TAG_ESCORT = "JeremisNpcDokkaebiEscort";
	public static final String TEMPORARY_ESCORT = "JeremisNpcDokkaebiTemporaryEscort";

	public static final String TAG_TARGET = "JeremisBountyTarget";
	public static final String TAG_PASSIVE = "JeremisBountyPassive";

	private static final String ACTIVE = "JeremisBountyScenarioActive";
	private static final String OWNER = "JeremisBountyScenarioOwner";
	private static final String OWNER_NAME = "JeremisBountyScenarioOwnerName";
	private static final String SPONSOR = "JeremisBountyScenarioSponsor";
	private static final String DEADLINE = "JeremisBountyScenarioDeadline";
	private static final String REWARD = "JeremisBountyScenarioReward";
	private static final String NEXT_LOCATION_LEAK = "JeremisBountyScenarioNextLocationLeak";
	/**
	 * 6000 game ticks at 20 ticks per second, which is the 5:00 shown in every message.
	 */
	private static final long DURATION = 6000L;
	/**
	 * 1200 ticks, so a constellation bounty leaks the target's position once a minute.
	 */
	private static final long LOCATION_LEAK_INTERVAL = 1200L;
	/**
	 * One entry per target UUID; insertion order decides which bounty a hunter sees first in
	 * openScenarioCard.
	 */
	private static final Map<UUID, Bounty> ACTIVE_BOUNTIES = new LinkedHashMap<>();
	// Targets whose bounty ended while they were offline; their saved bounty is cleared on return.
	private static final Set<UUID> ENDED_OFFLINE = new HashSet<>();

	/**
	 * owner is null for constellation bounties and sponsorId is empty for owner bounties; isHunter
	 * branches on which one is set. deadline and nextLocationLeak are absolute overworld game
	 * times.
	 */
	private record Bounty(UUID owner, String ownerName, String sponsorId, UUID target, long deadline, long reward, long nextLocationLeak) {}

	private BountyScenarioManager() {}

	/**
	 * Returns false if the target already has a bounty, so a second bounty never replaces a
	 * running one. Every living NPC passed in is tagged as the owner's escort, whether or not it
	 * attacks.
	 */
	public static boolean start(UUID owner, String ownerName, ServerPlayer target, List<NpcIncarnationEntity> possibleAttackers) {
		if (owner == null || target == null || !ScenarioRules.enabled(target) || ACTIVE_BOUNTIES.containsKey(target.getUUID())) return false;
		long now = target.getServer().overworld().getGameTime();
		long reward = rewardFor(EnergyHelper.getMaxEP(target));
		Bounty bounty = new Bounty(owner, safeName(ownerName), "", target.getUUID(), now + DURATION, reward, 0L);
		ACTIVE_BOUNTIES.put(target.getUUID(), bounty);
		save(target, bounty);

		// A null attacker list is treated as empty, so the bounty still starts with no NPCs.
		for (NpcIncarnationEntity npc : possibleAttackers == null ? List.<NpcIncarnationEntity>of() : possibleAttackers) {
			if (npc == null || !npc.isAlive()) continue;
			// BETRAYER NPCs always attack; any other NPC attacks with a 70% chance and otherwise
			// is marked passive and has its target cleared.
			boolean attacks = npc.personality() == NpcIncarnationData.Personality.BETRAYER || npc.getRandom().nextDouble() < 0.70D;
			CompoundTag data = npc.getPersistentData();
			data.putUUID(TAG_ESCORT, owner);
			if (attacks) {
				data.putUUID(TAG_TARGET, target.getUUID());
				data.remove(TAG_PASSIVE);
				npc.setTarget(target);
			} else {
				data.remove(TAG_TARGET);
				data.putBoolean(TAG_PASSIVE, true);
				npc.setTarget(null);
			}
		}
		announce(target.getServer(), bounty, "A Bounty Scenario has begun! Reward: " + reward + " Coins • Time limit: 5:00.");
		target.sendSystemMessage(Component.literal("[Bounty Scenario] Objective: SURVIVE for 5:00. You are the target.").withStyle(ChatFormatting.RED));
		return true;
	}

	/**
	 * The sponsor is looked up before the null checks, so an unknown id or name makes this return
	 * false. The first location leak is scheduled one interval after the start.
	 */
	public static boolean startConstellationBounty(ServerPlayer target, String sponsorId) {
		var sponsor = NpcConstellation.byIdOrName(sponsorId).orElse(null);
		if (target == null || target.getServer() == null || sponsor == null || !ScenarioRules.enabled(target) || ACTIVE_BOUNTIES.containsKey(target.getUUID())) return false;
		long now = target.getServer().overworld().getGameTime();
		long reward = rewardFor(EnergyHelper.getMaxEP(target));
		Bounty bounty = new Bounty(null, sponsor.displayName(), sponsor.id(), target.getUUID(), now + DURATION, reward, now + LOCATION_LEAK_INTERVAL);
		ACTIVE_BOUNTIES.put(target.getUUID(), bounty);
		save(target, bounty);
		announce(target.getServer(), bounty, "A Constellation Bounty has begun! " + sponsor.displayName() + "'s sponsored players must eliminate " + target.getGameProfile().getName() + ". Reward: " + reward + " Coins.");
		target.sendSystemMessage(Component.literal("[Bounty Scenario] " + sponsor.displayName() + " has marked you. Survive for 5:00; your location will leak to their sponsored players.").withStyle(ChatFormatting.RED));
		for (ServerPlayer hunter : target.getServer().getPlayerList().getPlayers()) {
			if (isHunter(hunter, bounty)) hunter.sendSystemMessage(Component.literal("[Bounty Scenario] Kill " + target.getGameProfile().getName() + " within 5:00 to claim " + reward + " Coins.").withStyle(ChatFormatting.GOLD));
		}
		return true;
	}

	/**
	 * Work happens only on ticks that are multiples of 20, so bounties advance once per second of
	 * game time.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null) return;
		long now = server.overworld().getGameTime();
		if (now % 20L != 0L) return;
		// Restores bounties still flagged in an online player's saved data but missing from the
		// map, for example after the map was emptied by a server restart.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.getPersistentData().getBoolean(ACTIVE) && !ACTIVE_BOUNTIES.containsKey(player.getUUID())) {
				Bounty loaded = load(player);
				if (loaded != null) ACTIVE_BOUNTIES.put(player.getUUID(), loaded);
			}
		}
		if (!ScenarioRules.enabled(server)) {
			// Iterates over a copy because finish removes each bounty from ACTIVE_BOUNTIES.
			for (Bounty bounty : new ArrayList<>(ACTIVE_BOUNTIES.values())) finish(server, bounty, "The Bounty Scenario was cancelled because scenarios were disabled.");
			return;
		}

		for (Bounty bounty : new ArrayList<>(ACTIVE_BOUNTIES.values())) {
			ServerPlayer target = server.getPlayerList().getPlayer(bounty.target());
			// Offline targets are skipped, but the deadline is absolute game time, so it keeps
			// running; a target returning after it passed is paid as a survivor on the next check.
			if (target == null) continue;
			if (!target.isAlive()) {
				// A dead target is settled here as well, with its last recorded kill credit as the
				// killer.
				onActualDeath(target, target.getKillCredit());
				continue;
			}
			long remaining = Math.max(0L, bounty.deadline() - now);
			if (remaining <= 0L) {
				// Survivors get half the bounty, at least 1 coin: a 5,000 reward pays 2,500.
				long survival = Math.max(1L, bounty.reward() / 2L);
				CoinManager.add(target, survival);
				target.sendSystemMessage(Component.literal("You survived the Bounty Scenario and earned " + survival + " Coins.").withStyle(ChatFormatting.GOLD));
				finish(server, bounty, target.getGameProfile().getName() + " survived the bounty.");
				continue;
			}
			if (now % 20L == 0L) {
				String time = format(remaining);
				target.displayClientMessage(Component.literal("Bounty Scenario • Survive • " + time).withStyle(ChatFormatting.RED), true);
				for (ServerPlayer hunter : server.getPlayerList().getPlayers()) {
					if (hunter != target && isHunter(hunter, bounty)) hunter.displayClientMessage(Component.literal("Bounty Scenario • Kill " + target.getGameProfile().getName() + " • " + time).withStyle(ChatFormatting.GOLD), true);
				}
			}
			// Constellation bounties periodically reveal the target's position to the sponsor's players.
			if (!bounty.sponsorId().isBlank() && now >= bounty.nextLocationLeak()) {
				String location = target.level().dimension().location() + " " + target.blockPosition().getX() + " " + target.blockPosition().getY() + " " + target.blockPosition().getZ();
				for (ServerPlayer hunter : server.getPlayerList().getPlayers()) {
					if (isHunter(hunter, bounty)) hunter.sendSystemMessage(Component.literal("[Bounty Scenario] Star Stream location leak: " + target.getGameProfile().getName() + " was last seen at " + location + ".").withStyle(ChatFormatting.DARK_RED));
				}
				// The record is immutable, so the next leak time is stored by replacing the entry
				// and saving it to the target again.
				Bounty updated = new Bounty(bounty.owner(), bounty.ownerName(), bounty.sponsorId(), bounty.target(), bounty.deadline(), bounty.reward(), now + LOCATION_LEAK_INTERVAL);
				ACTIVE_BOUNTIES.put(bounty.target(), updated);
				save(target, updated);
			}
		}
	}

	/**
	 * Loads the saved bounty if the map lacks it, so a death right after a restart is still
	 * settled. The bounty always ends here, but only a hunter other than the target is paid.
	 */
	public static void onActualDeath(ServerPlayer target, Entity directKiller) {
		if (target == null || target.getServer() == null) return;
		Bounty bounty = ACTIVE_BOUNTIES.get(target.getUUID());
		if (bounty == null) bounty = load(target);
		if (bounty == null) return;
		if (!ScenarioRules.enabled(target)) {
			finish(target.getServer(), bounty, "The Bounty Scenario was cancelled because scenarios were disabled.");
			return;
		}
		// A player direct killer wins; otherwise the target's kill credit is used, so a death
		// from, say, a projectile can still be credited to a player.
		Entity credit = directKiller instanceof ServerPlayer ? directKiller : target.getKillCredit();
		if (credit instanceof ServerPlayer killer && killer != target && isHunter(killer, bounty)) {
			CoinManager.add(killer, bounty.reward());
			killer.sendSystemMessage(Component.literal("Bounty claimed: " + bounty.reward() + " Coins.").withStyle(ChatFormatting.GOLD));
		}
		finish(target.getServer(), bounty, target.getGameProfile().getName() + " was eliminated.");
	}

	/**
	 * Maps the target's maximum EP to a reward tier by strict lower-than bounds: 75,000 EP gives
	 * 10,000 coins, exactly 500,000 gives 40,000, and 5,000,000 or more gives 100,000.
	 */
	public static long rewardFor(double ep) {
		if (ep < 50_000.0D) return 5_000L;
		if (ep < 100_000.0D) return 10_000L;
		if (ep < 250_000.0D) return 15_000L;
		if (ep < 500_000.0D) return 20_000L;
		if (ep < 5_000_000.0D) return 40_000L;
		return 100_000L;
	}

	/**
	 * True also when only the saved flag is set, before tick or another caller has reloaded the
	 * bounty into the map.
	 */
	public static boolean isActive(ServerPlayer target) {
		return target != null && (ACTIVE_BOUNTIES.containsKey(target.getUUID()) || target.getPersistentData().getBoolean(ACTIVE));
	}

	public static boolean isParticipant(ServerPlayer player) {
		if (player == null || !ScenarioRules.enabled(player)) return false;
		if (isActive(player)) return true;
		for (Bounty bounty : ACTIVE_BOUNTIES.values()) if (isHunter(player, bounty)) return true;
		return false;
	}

	/**
	 * Returns 1 when a card was opened and 0 otherwise. The player's own bounty as target comes
	 * first; failing that, the first bounty in map order that they hunt.
	 */
	public static int openScenarioCard(ServerPlayer player) {
		if (player == null || player.getServer() == null) return 0;
		Bounty bounty = ACTIVE_BOUNTIES.get(player.getUUID());
		if (bounty == null && player.getPersistentData().getBoolean(ACTIVE)) {
			bounty = load(player);
			if (bounty != null) ACTIVE_BOUNTIES.put(player.getUUID(), bounty);
		}
		if (bounty == null) for (Bounty candidate : ACTIVE_BOUNTIES.values()) {
			if (isHunter(player, candidate)) { bounty = candidate; break; }
		}
		if (bounty == null) return 0;

		boolean target = player.getUUID().equals(bounty.target());
		ServerPlayer marked = player.getServer().getPlayerList().getPlayer(bounty.target());
		String targetName = marked == null ? bounty.target().toString() : marked.getGameProfile().getName();
		long remaining = Math.max(0L, bounty.deadline() - player.getServer().overworld().getGameTime());
		// Targets see the survival payout (half the reward), hunters the full kill reward.
		long visibleReward = target ? Math.max(1L, bounty.reward() / 2L) : bounty.reward();
		var entries = new ArrayList<>(List.of(
				info("Category", "Dokkaebi Channel Bounty"),
				info("Role", target ? "Target" : "Hunter"),
				info("Requirement", target ? "Survive" : "Eliminate " + targetName),
				info("Time", format(remaining)),
				info("Reward", visibleReward + " Coins"),
				info("Failure", "None"),
				new TensuraListMenu.Entry("RETURN", "Back to active scenarios.", "hub|scenario_menu", "minecraft:arrow")
		));
		// Inserted at size - 1 so the cancel entry sits just above RETURN.
		if (target) entries.add(entries.size() - 1, new TensuraListMenu.Entry("CANCEL SCENARIO", "Cancel the bounty without reward.", "bounty_cancel", "minecraft:red_dye"));
		TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP, "BOUNTY SCENARIO", "", "bounty_scenario", entries);
		return 1;
	}

	/**
	 * Only cancels a bounty on which this player is the target; hunters get 0 because the lookup
	 * uses their own UUID.
	 */
	public static int cancelForPlayer(ServerPlayer player) {
		if (player == null || player.getServer() == null) return 0;
		Bounty bounty = ACTIVE_BOUNTIES.get(player.getUUID());
		if (bounty == null) bounty = load(player);
		if (bounty == null) return 0;
		finish(player.getServer(), bounty, "The Bounty Scenario was cancelled by its target.");
		player.sendSystemMessage(Component.literal("The Bounty Scenario was cancelled. No reward was granted.").withStyle(ChatFormatting.YELLOW));
		return 1;
	}

	private static TensuraListMenu.Entry info(String label, String detail) {
		return new TensuraListMenu.Entry(label, detail, "noop", "minecraft:paper");
	}

	/**
	 * A player hunts an owner bounty if they are the owner or their Star Stream channel owner is
	 * that owner.
	 */
	private static boolean isHunter(ServerPlayer player, UUID owner) {
		return player != null && (player.getUUID().equals(owner) || owner.equals(StarStreamManager.channelOwner(player)));
	}

	private static boolean isHunter(ServerPlayer player, Bounty bounty) {
		// The target can never count as its own hunter, which keeps it out of hunter messages and
		// kill payouts.
		if (player == null || bounty == null || player.getUUID().equals(bounty.target())) return false;
		if (bounty.sponsorId().isBlank()) return isHunter(player, bounty.owner());
		return NpcSponsorManager.sponsor(player).map(sponsor -> sponsor.id().equals(bounty.sponsorId())).orElse(false);
	}

	private static void announce(MinecraftServer server, Bounty bounty, String text) {
		Component line = Component.literal("[Bounty Scenario] " + text).withStyle(ChatFormatting.DARK_RED);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Only the target and that bounty's hunters receive the line; other players see
			// nothing.
			if (player.getUUID().equals(bounty.target()) || isHunter(player, bounty)) player.sendSystemMessage(line);
		}
	}

	private static void finish(MinecraftServer server, Bounty bounty, String result) {
		announce(server, bounty, result);
		ServerPlayer target = server.getPlayerList().getPlayer(bounty.target());
		// An offline target's saved bounty cannot be cleared now, so it is recorded in
		// ENDED_OFFLINE and cleared by load when the target is next checked.
		if (target != null) clear(target); else ENDED_OFFLINE.add(bounty.target());
		NpcDokkaebiEntity host = bounty.owner() == null ? null : NpcDokkaebiManager.find(server, bounty.owner());
		StarStreamWorldData worldData = StarStreamWorldData.get(server);
		// An escort is released when it is flagged temporary or when the owner is an NPC dokkaebi,
		// either loaded or dormant in world data.
		boolean npcDokkaebiOwner = bounty.owner() != null && (host != null || worldData.dormantDokkaebi(bounty.owner()) != null);
		var temporaryEscorts = new ArrayList<NpcIncarnationEntity>();
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				// Every NPC aimed at this target is stood down, whichever bounty tagged it.
				if (!(entity instanceof NpcIncarnationEntity npc)) continue;
				CompoundTag data = npc.getPersistentData();
				if (data.hasUUID(TAG_TARGET) && data.getUUID(TAG_TARGET).equals(bounty.target())) {
					data.remove(TAG_TARGET);
					data.remove(TAG_PASSIVE);
					npc.setTarget(null);
				}
				if (bounty.owner() != null && data.hasUUID(TAG_ESCORT) && data.getUUID(TAG_ESCORT).equals(bounty.owner()) && (data.getBoolean(TEMPORARY_ESCORT) || npcDokkaebiOwner)) {
					temporaryEscorts.add(npc);
				}
			}
		}
		// Escorts are collected first and discarded afterwards so that no entity is removed while
		// the level's entity list is being walked.
		for (NpcIncarnationEntity npc : temporaryEscorts) {
			UUID escortId = npc.getUUID();
			if (host != null) host.removeEscort(escortId);
			worldData.forgetDokkaebiEscort(bounty.owner(), escortId);
			npc.getPersistentData().remove(TEMPORARY_ESCORT);
			npc.discard();
		}
		// Removed last, so the announce and isHunter checks above still see this bounty.
		ACTIVE_BOUNTIES.remove(bounty.target());
	}

	private static void save(ServerPlayer target, Bounty bounty) {
		CompoundTag data = target.getPersistentData();
		data.putBoolean(ACTIVE, true);
		// The owner key is removed rather than left stale so that load can tell an owner bounty
		// from a constellation one by its presence.
		if (bounty.owner() == null) data.remove(OWNER); else data.putUUID(OWNER, bounty.owner());
		data.putString(OWNER_NAME, bounty.ownerName());
		data.putString(SPONSOR, bounty.sponsorId());
		data.putLong(DEADLINE, bounty.deadline());
		data.putLong(REWARD, bounty.reward());
		data.putLong(NEXT_LOCATION_LEAK, bounty.nextLocationLeak());
	}

	private static Bounty load(ServerPlayer target) {
		// A bounty that ended while the target was offline is cleared first, so the ACTIVE check
		// below makes this return null.
		if (ENDED_OFFLINE.remove(target.getUUID())) clear(target);
		CompoundTag data = target.getPersistentData();
		String sponsorId = data.getString(SPONSOR);
		boolean hasOwner = data.hasUUID(OWNER);
		// Data with neither an owner nor a sponsor is treated as no bounty. The reward read back
		// is at least 1 coin.
		if (!data.getBoolean(ACTIVE) || (!hasOwner && sponsorId.isBlank())) return null;
		return new Bounty(hasOwner ? data.getUUID(OWNER) : null, data.getString(OWNER_NAME), sponsorId, target.getUUID(), data.getLong(DEADLINE), Math.max(1L, data.getLong(REWARD)), data.getLong(NEXT_LOCATION_LEAK));
	}

	private static void clear(ServerPlayer target) {
		CompoundTag data = target.getPersistentData();
		data.remove(ACTIVE);
		data.remove(OWNER);
		data.remove(OWNER_NAME);
		data.remove(SPONSOR);
		data.remove(DEADLINE);
		data.remove(REWARD);
		data.remove(NEXT_LOCATION_LEAK);
	}

	/**
	 * Blank or null owner names become "Dokkaebi", so announcements never show an empty name.
	 */
	private static String safeName(String value) { return value == null || value.isBlank() ? "Dokkaebi" : value; }

	// Ticks are rounded up to whole seconds and shown as m:ss.
	private static String format(long ticks) {
		// For example, 6000 ticks gives 300 seconds, shown as 5:00, and 1 tick gives 0:01.
		long seconds = Math.max(0L, (ticks + 19L) / 20L);
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
	}
}
