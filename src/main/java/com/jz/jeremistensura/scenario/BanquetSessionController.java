/*
 * Runs the Constellation Banquet for each server: a venue built a little on each tick, a session
 * of invited guests, automatic starts every 30 minutes, delayed entry, timed return and a coin
 * reward. The server tick drives everything: it advances venue placement and spawns NPCs once,
 * starts sessions when due, moves accepted guests in after the entry delay, and sends guests home
 * when their visit or the session runs out. Commands, GUI payloads and login events change the
 * same session map. Each guest change is written through persistSession into overworld saved data,
 * so onServerStarted can rebuild the session after a restart.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.gui.UnannouncedGuiGate;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.mojang.logging.LogUtils;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Lifecycle, arrival, reward, and return accounting for the Constellation Banquet. */
@EventBusSubscriber(modid = "jeremis_tensura")
public final class BanquetSessionController implements BanquetAdminBridge.Handler {
    /**
     * Checked against a player's current dimension to decide who is inside, and where combat and
     * Enderman joins are cancelled.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "constellation_banquet"));
    /**
     * Measured in game ticks, 20 per second: 2,400 ticks is 120 seconds between accepting and the
     * teleport, matching "ARRIVAL IN 2 MINUTES".
     */
    private static final long ENTRY_DELAY = 2_400L;
    /**
     * 24,000 ticks is 20 minutes; enter sets leaveAt to the entry time plus this value.
     */
    private static final long VISIT_DURATION = 24_000L;
    /**
     * 36,000 ticks is 30 minutes between automatic start deadlines.
     */
    private static final long AUTO_INTERVAL = 36_000L;
    /**
     * 54,000 ticks is 45 minutes from startedAt, after which tick ends the session without
     * rewards, even for guests whose own leaveAt is still ahead.
     */
    private static final long MAX_SESSION_DURATION = 54_000L;
    private static final int REWARD = 10_000;
    /**
     * Key in the player's persistent data that holds the saved origin. While it is present, enter
     * refuses the player, and a login outside an entered guest record sends the player back.
     */
    private static final String RETURN_TAG = "JeremisBanquetReturn";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed weakly by server object. An entry here is what makes a banquet active.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Venue> VENUES = new WeakHashMap<>();
    /**
     * Only held in memory, so after a restart the first query sets the countdown to a full
     * interval from that moment.
     */
    private static final Map<MinecraftServer, Long> NEXT_AUTO_START = new WeakHashMap<>();
    /**
     * Single handler object given to the admin bridge; the private constructor prevents other
     * instances.
     */
    public static final BanquetSessionController INSTANCE = new BanquetSessionController();
    private BanquetSessionController() {}

    /**
     * A null server yields null, so callers can treat it like "no session".
     */
    private static Session active(MinecraftServer server) { return server == null ? null : SESSIONS.get(server); }

    /**
     * Returns null when a session already runs, which callers report as "already running". The
     * session shares the venue's placement object, so status reports live build progress. The
     * empty session is stored at once so it survives a restart.
     */
    private static Session create(MinecraftServer server) throws IOException {
        if (active(server) != null) return null;
        Venue venue = ensureVenue(server);
        Session session = new Session(server.overworld().getGameTime(), venue.placement);
        SESSIONS.put(server, session);
        persistSession(server);
        return session;
    }

    /**
     * The cached venue is reused. With the saved generated flag set, it takes a completed
     * placement and starts with NPCs marked spawned, so tick neither rebuilds nor respawns.
     * Otherwise it takes a fresh placement for tick to advance. A missing dimension is reported as
     * an IOException.
     */
    private static Venue ensureVenue(MinecraftServer server) throws IOException {
        Venue venue = VENUES.get(server);
        if (venue != null) return venue;
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) throw new IOException("The Constellation Banquet dimension is not registered");
        VenueData data = VenueData.get(server);
        boolean generated = data.generated();
        venue = new Venue(level, generated
                ? BanquetVenueLoader.completed(level) : BanquetVenueLoader.load(level), generated);
        VENUES.put(server, venue);
        return venue;
    }

    /**
     * The venue must exist before restoreSession, which needs its placement; the call to
     * nextAutomaticStart then fixes the first automatic deadline. On failure no venue is cached,
     * and a later begin from tick retries ensureVenue and logs its own error.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            MinecraftServer server = event.getServer();
            Venue venue = ensureVenue(server);
            restoreSession(server, venue);
            nextAutomaticStart(server);
        } catch (IOException exception) { LOGGER.error("Could not initialize the Constellation Banquet venue", exception); }
    }

    /**
     * Rebuilds the session only when the stored tag says Active, skipping guest entries without a
     * player UUID. npcsSpawned is not stored, because tick copies it from the venue every tick.
     */
    private static void restoreSession(MinecraftServer server, Venue venue) {
        CompoundTag state = VenueData.get(server).session();
        if (!state.getBoolean("Active")) return;
        Session session = new Session(state.getLong("StartedAt"), venue.placement);
        ListTag list = state.getList("Guests", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i); if (!tag.hasUUID("Player")) continue;
            Guest guest = new Guest(); guest.acceptedAt = tag.getLong("AcceptedAt"); guest.leaveAt = tag.getLong("LeaveAt");
            guest.entered = tag.getBoolean("Entered"); guest.spoken = tag.getBoolean("Spoken");
            guest.adminForced = tag.getBoolean("AdminForced");
            session.guests.put(tag.getUUID("Player"), guest);
        }
        SESSIONS.put(server, session);
    }

    /**
     * Writes a full snapshot of the guest map, or clears the stored tag when no session remains.
     */
    private static void persistSession(MinecraftServer server) {
        Session session = active(server); VenueData data = VenueData.get(server);
        if (session == null) { data.clearSession(); return; }
        data.saveSession(session);
    }

    /**
     * Invites every online player who passes eligible; the ones who fail get no record.
     */
    private static Session begin(MinecraftServer server) throws IOException {
        Session session = create(server);
        if (session != null) for (ServerPlayer player : server.getPlayerList().getPlayers()) invite(session, player, false);
        return session;
    }

    /**
     * Example: now = 1,000 gives a deadline of 37,000.
     */
    private static long nextAutomaticStart(long now) { return now + AUTO_INTERVAL; }

    private static long nextAutomaticStart(MinecraftServer server) {
        // computeIfAbsent sets the deadline only on the first query, using the current overworld
        // time.
        return NEXT_AUTO_START.computeIfAbsent(server, ignored -> nextAutomaticStart(server.overworld().getGameTime()));
    }

    /**
     * Rolls the deadline forward past now by whole intervals. Example: next = 36,000 and now =
     * 110,000 give elapsed 74,000, missed = 2 + 1 = 3, so the new deadline is 144,000. When now is
     * before next, elapsed clamps to 0 and the deadline moves one interval.
     */
    private static void advanceAutomaticStart(MinecraftServer server, long now) {
        long next = nextAutomaticStart(server);
        long elapsed = Math.max(0L, now - next);
        long missed = Math.floorDiv(elapsed, AUTO_INTERVAL) + 1L;
        NEXT_AUTO_START.put(server, next + missed * AUTO_INTERVAL);
    }

    /**
     * Returns the command result: 1 on success, 0 when already running or when the venue fails to
     * load. The guest count shown covers only the eligible online players just invited.
     */
    @Override public int start(CommandSourceStack source) {
        try {
            Session session = begin(source.getServer());
            if (session == null) { source.sendFailure(Component.literal("The Constellation Banquet is already running.")); return 0; }
            source.sendSuccess(() -> Component.literal("Banquet started. The 172×94×267 hall is being placed; " + session.guests.size() + " guests invited. The venue must finish loading before arrival."), false);
            return 1;
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Banquet structure could not be loaded: " + exception.getMessage())); return 0;
        }
    }

    /**
     * Skips the eligibility check, but still fails for a player who already has a guest record in
     * any state.
     */
    @Override public int force(CommandSourceStack source, ServerPlayer player) {
        Session session = active(source.getServer());
        if (session == null) { source.sendFailure(Component.literal("No active Banquet. Use /jeremistensura admin scenario banquet start.")); return 0; }
        if (!invite(session, player, true)) { source.sendFailure(Component.literal(player.getGameProfile().getName() + " is already invited or attending.")); return 0; }
        source.sendSuccess(() -> Component.literal("Administrator-forced Banquet invitation sent to " + player.getGameProfile().getName() + "."), false);
        return 1;
    }

    /**
     * Returns false for an ineligible player, unless forced, or for one already listed. The record
     * is stored before the notice goes out. With chat notifications off, the queued callback
     * checks that the same session object is still active and the player still listed, so a stale
     * invitation never opens in a later banquet.
     */
    private static boolean invite(Session session, ServerPlayer player, boolean adminForced) {
        if (!adminForced && !eligible(player)) return false;
        if (session.guests.containsKey(player.getUUID())) return false;
        Guest guest = new Guest(); guest.adminForced = adminForced; session.guests.put(player.getUUID(), guest);
        persistSession(player.getServer());
        if (ScenarioTensuraMenus.chatNotificationsEnabled(player)) {
            player.sendSystemMessage(Component.literal("[SECRET SCENARIO] Constellation Banquet — 10,000 Coins for attending. /jeremistensura scenario accept or /jeremistensura scenario decline")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            UnannouncedGuiGate.queue(player, p -> {
                Session active = active(p.getServer());
                if (active == session && active.guests.containsKey(p.getUUID())) openInvitation(p);
            });
        }
        return true;
    }

    /**
     * Needs at least 200,000 max EP. Only then is the scenario baseline set from completed
     * scenarios, and at least three qualified scenarios are required.
     */
    private static boolean eligible(ServerPlayer player) {
        if (EnergyHelper.getMaxEP(player) < 200_000D) return false;
        DomainManager.initializeBanquetScenarioBaseline(player, NpcSponsorManager.completedScenarios(player));
        return DomainManager.completedBanquetQualifiedScenarioCount(player) >= 3;
    }

    /**
     * Shown only to a guest who has neither accepted nor entered; the ACCEPT and DECLINE payloads
     * come back through handleGui.
     */
    public static void openInvitation(ServerPlayer player) {
        Session session = active(player.getServer()); Guest guest = session == null ? null : session.guests.get(player.getUUID());
        if (guest == null || guest.entered || guest.acceptedAt >= 0L) { return; }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "SECRET SCENARIO: CONSTELLATION BANQUET",
                "", "banquet_invitation", List.of(
                        new TensuraListMenu.Entry("CATEGORY", "MAIN", "noop", "minecraft:paper"),
                        new TensuraListMenu.Entry("DIFFICULTY", "F", "noop", "minecraft:paper"),
                        new TensuraListMenu.Entry("TIME LIMIT", "ARRIVAL IN 2 MINUTES", "noop", "minecraft:clock"),
                        new TensuraListMenu.Entry("REWARD", "10,000 Coins", "noop", "minecraft:gold_ingot"),
                        new TensuraListMenu.Entry("ACCEPT", "Attend the Constellation Banquet", "banquet|accept", "minecraft:lime_dye"),
                        new TensuraListMenu.Entry("DECLINE", "Refuse the invitation", "banquet|decline", "minecraft:red_dye")));
    }

    /**
     * Returns true only when a payload was handled successfully. Host topics need the player
     * inside. For example, "banquet|host|offers" passes the topic "offers". A contract closes the
     * menu only when accepted, and unknown payloads return false.
     */
    public static boolean handleGui(ServerPlayer player, String payload) {
        if (payload == null) return false;
        return switch (payload) {
            case "banquet|accept" -> accept(player) > 0;
            case "banquet|decline" -> decline(player) > 0;
            case "banquet|return" -> returnCommand(player) > 0;
            case "banquet|dismiss" -> { player.closeContainer(); yield true; }
            default -> {
                if (payload.startsWith("banquet|host|")) {
                    if (!isInside(player)) yield false;
                    openHostTopic(player, payload.substring("banquet|host|".length())); yield true;
                }
                if (payload.startsWith("banquet|contract|")) {
                    boolean accepted = BanquetContractManager.acceptContract(player, payload.substring("banquet|contract|".length()));
                    if (accepted) player.closeContainer(); yield accepted;
                }
                if (payload.startsWith("banquet|dialogue|")) yield BanquetContractManager.handleDialogue(player, payload);
                yield false;
            }
        };
    }

    /**
     * Ignored for anyone who is not an entered guest standing in the banquet dimension.
     */
    public static void openHostDialogue(ServerPlayer player) {
        if (!isInside(player)) return;
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, "The Banquet Host",
                "The Dokkaebi Host bows. \"Welcome. The Star Stream's legends have gathered here tonight. What would you like to know?\"",
                "banquet_host", List.of(
                        new TensuraListMenu.Entry("Meeting the Constellations", "", "banquet|host|offers", "minecraft:nether_star"),
                        new TensuraListMenu.Entry("Sponsor contracts", "", "banquet|host|contracts", "minecraft:book"),
                        new TensuraListMenu.Entry("Goodbye", "", "banquet|dismiss", "minecraft:barrier")));
    }

    /**
     * "home" goes back to the main host dialogue; an unknown topic opens nothing.
     */
    private static void openHostTopic(ServerPlayer player, String topic) {
        if ("home".equals(topic)) { openHostDialogue(player); return; }
        String response = switch (topic) {
            case "offers" -> "The Host gestures toward the hall. \"Speak directly with a Constellation to begin. Some may decline, some will test your judgment, and others may make a direct offer. Answer carefully.\"";
            case "contracts" -> "The Host taps a ledger. \"A first NPC Sponsor contract is free. Replacing an NPC Sponsor through the Banquet costs 100,000 Coins and 100,000 Probability when your current Sponsor's Favor is below 200. A contract offered after a Constellation scenario has its own proposal chance.\"";
            default -> null;
        };
        if (response == null) return;
        TensuraListMenu.open(player, TensuraListMenu.Kind.DIALOGUE, "The Banquet Host", response, "banquet_host", List.of(
                new TensuraListMenu.Entry("Ask something else", "", "banquet|host|home", "minecraft:book"),
                new TensuraListMenu.Entry("Goodbye", "", "banquet|dismiss", "minecraft:barrier")));
    }

    /**
     * Queued by enter just after the teleport; the return option pays the reward through
     * returnCommand.
     */
    public static void openGuestScreen(ServerPlayer player) {
        if (!isInside(player)) return;
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO, "SECRET SCENARIO: CONSTELLATION BANQUET",
                "", "banquet_guest", List.of(
                        new TensuraListMenu.Entry("CATEGORY", "MAIN", "noop", "minecraft:paper"),
                        new TensuraListMenu.Entry("CLEAR CONDITION", "Attend the Banquet", "noop", "minecraft:paper"),
                        new TensuraListMenu.Entry("REWARD", "10,000 Coins", "noop", "minecraft:gold_ingot"),
                        new TensuraListMenu.Entry("RETURN TO YOUR WORLD", "Complete attendance and claim the reward", "banquet|return", "minecraft:ender_pearl"),
                        new TensuraListMenu.Entry("CONTINUE BANQUET", "Close this window and explore", "banquet|dismiss", "minecraft:nether_star")));
    }

    /**
     * True only for an entered guest of the active session who is still in the banquet dimension;
     * being in the dimension without a record is not enough.
     */
    public static boolean isInside(ServerPlayer player) {
        Session session = player == null ? null : active(player.getServer());
        Guest guest = session == null ? null : session.guests.get(player.getUUID());
        return guest != null && guest.entered && player.level().dimension().equals(DIMENSION);
    }

    /**
     * Fails for non-guests and for guests who have already accepted or entered. A non-forced guest
     * is checked again, and one who no longer qualifies loses the invitation. Otherwise acceptedAt
     * is set to overworld time, which starts the ENTRY_DELAY countdown that tick checks.
     */
    public static int accept(ServerPlayer player) {
        Session session = active(player.getServer()); Guest guest = session == null ? null : session.guests.get(player.getUUID());
        if (guest == null || guest.acceptedAt >= 0L || guest.entered) return 0;
        if (!guest.adminForced && !eligible(player)) {
            session.guests.remove(player.getUUID()); persistSession(player.getServer());
            player.closeContainer(); player.sendSystemMessage(Component.literal("You no longer meet the Banquet invitation requirements.").withStyle(ChatFormatting.RED));
            return 0;
        }
        guest.acceptedAt = player.getServer().overworld().getGameTime(); persistSession(player.getServer()); player.closeContainer();
        if (ScenarioTensuraMenus.chatNotificationsEnabled(player)) {
            player.sendSystemMessage(Component.literal("Banquet invitation accepted; arrival in two minutes.").withStyle(ChatFormatting.GOLD));
        }
        return 1;
    }

    /**
     * Works after accepting too, as long as the guest has not entered; the record is removed
     * either way.
     */
    public static int decline(ServerPlayer player) {
        Session session = active(player.getServer()); Guest guest = session == null ? null : session.guests.get(player.getUUID());
        if (guest == null || guest.entered) return 0;
        session.guests.remove(player.getUUID()); persistSession(player.getServer()); player.closeContainer(); return 1;
    }

    /**
     * Only entered guests inside the dimension can leave this way, and they always get the reward.
     */
    public static int returnCommand(ServerPlayer player) {
        if (!isInside(player)) return 0;
        return returnPlayer(player, true) ? 1 : 0;
    }

    /**
     * Returns entered online guests without the reward and ends the session.
     */
    @Override public int stop(CommandSourceStack source) {
        Session session = active(source.getServer());
        if (session == null) { source.sendFailure(Component.literal("No active Constellation Banquet.")); return 0; }
        finish(source.getServer(), false); source.sendSuccess(() -> Component.literal("Banquet ended; attendees returned. No cancellation rewards."), false); return 1;
    }

    /**
     * When inactive it reports seconds until the next start: for example, 1,210 ticks left gives
     * 60 seconds, and a past deadline shows 0.
     */
    @Override public int status(CommandSourceStack source) {
        Session session = active(source.getServer()); long now = source.getServer().overworld().getGameTime();
        if (session == null) {
            long next = nextAutomaticStart(source.getServer());
            source.sendSuccess(() -> Component.literal("Constellation Banquet: inactive | next automatic start in "
                    + Math.max(0L, (next - now) / 20L) + " seconds."), false);
            return 1;
        }
        int accepted = 0;
        int entered = 0;
        int unanswered = 0;
        // Each guest falls in exactly one bucket: entered, accepted and waiting, or not yet
        // answered.
        for (Guest guest : session.guests.values()) {
            if (guest.entered) entered++;
            else if (guest.acceptedAt >= 0L) accepted++;
            else unanswered++;
        }
        // Copied into final locals so the message lambda can capture them.
        int waiting = accepted;
        int attending = entered;
        int invited = unanswered;
        source.sendSuccess(() -> Component.literal("Constellation Banquet: ACTIVE | invitations " + invited
                + " | waiting " + waiting + " | attending " + attending
                + " | structure " + session.placement.sectionsDone() + '/' + session.placement.totalSections()
                + " sections | placed blocks " + session.placement.blocksPlaced() + " | NPCs "
                + (session.npcsSpawned ? "ready" : "pending")), false);
        return 1;
    }

    /**
     * Placement gets tick(4096) on each server tick until finished. Once it finishes, guests spawn
     * a single time and the generated flag is saved, so later starts skip building. After that the
     * host is checked on every tick.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer(); long now = server.overworld().getGameTime();
        Venue venue = VENUES.get(server);
        if (venue != null) {
            if (!venue.placement.finished()) venue.placement.tick(4096);
            if (venue.placement.finished() && !venue.npcsSpawned) {
                BanquetVenueLoader.spawnGuests(venue.level, venue.placement.markers());
                venue.npcsSpawned = true; VenueData.get(server).markGenerated();
            }
            if (venue.npcsSpawned) BanquetVenueLoader.ensureHost(venue.level);
        }
        Session session = active(server);
        if (session == null) {
            // The deadline moves before begin, so a failing start is retried at the next interval
            // rather than on every tick.
            long next = nextAutomaticStart(server);
            if (now >= next) { advanceAutomaticStart(server, now);
                try { begin(server); } catch (IOException exception) { LOGGER.error("Could not start the automatic Constellation Banquet", exception); } }
            return;
        }
        // Deadlines that pass during a session are skipped, so no new banquet begins the moment
        // this one ends.
        if (now >= nextAutomaticStart(server)) advanceAutomaticStart(server, now);
        // Mirrored from the venue so entry and the host greeting wait for the NPCs.
        session.npcsSpawned = venue != null && venue.npcsSpawned;
        // Loops over a copy because returnPlayer removes guests from the live map. Offline guests
        // are skipped, but their overworld-time timers keep running.
        for (Map.Entry<UUID, Guest> entry : new HashMap<>(session.guests).entrySet()) {
            Guest guest = entry.getValue(); ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey()); if (player == null) continue;
            if (guest.entered) {
                if (now >= guest.leaveAt) returnPlayer(player, true);
                else if (!guest.spoken && session.npcsSpawned && player.distanceToSqr(BanquetVenueLoader.HOST_MARKER.getX() + 0.5, BanquetVenueLoader.HOST_MARKER.getY() + 0.5, BanquetVenueLoader.HOST_MARKER.getZ() + 0.5) <= 30D * 30D) {
                    guest.spoken = true; persistSession(server);
                    player.sendSystemMessage(Component.literal("[Dokkaebi Host] Welcome to the Constellation Banquet! Speak with the gathered Constellations, and choose your contracts wisely.").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            } else if (guest.acceptedAt >= 0L && now - guest.acceptedAt >= ENTRY_DELAY && session.npcsSpawned) enter(player, guest);
        }
        // The comparison is strict, so the session ends on the first tick after 54,000 ticks have
        // passed.
        if (now - session.startedAt > MAX_SESSION_DURATION) finish(server, false);
    }

    /**
     * Does nothing if the dimension is missing or a return tag already exists, so an earlier
     * origin is never overwritten. The entry chunk is loaded before the teleport. The origin
     * dimension, position and rotation are saved first so returnPlayer can restore them.
     */
    private static void enter(ServerPlayer player, Guest guest) {
        ServerLevel level = player.getServer().getLevel(DIMENSION);
        if (level == null || player.getPersistentData().contains(RETURN_TAG)) return;
        level.getChunk(BanquetVenueLoader.ENTRY);
        CompoundTag tag = new CompoundTag();
        tag.putString("Dimension", player.level().dimension().location().toString());
        tag.putDouble("X", player.getX()); tag.putDouble("Y", player.getY()); tag.putDouble("Z", player.getZ());
        tag.putFloat("Yaw", player.getYRot()); tag.putFloat("Pitch", player.getXRot());
        player.getPersistentData().put(RETURN_TAG, tag);
        guest.entered = true; guest.leaveAt = player.getServer().overworld().getGameTime() + VISIT_DURATION;
        persistSession(player.getServer());
        player.teleportTo(level, BanquetVenueLoader.ENTRY.getX() + 0.5D, BanquetVenueLoader.ENTRY.getY(), BanquetVenueLoader.ENTRY.getZ() + 0.5D, Set.of(), player.getYRot(), player.getXRot());
        UnannouncedGuiGate.queue(player, BanquetSessionController::openGuestScreen);
    }

    /**
     * Returns false without a return tag. An unparsable or unloaded origin dimension falls back to
     * the overworld spawn, 3 blocks up, still using the saved rotation. The tag and the guest
     * record are removed before any reward. The message shows the actual balance change, clamped
     * at 0, rather than REWARD.
     */
    private static boolean returnPlayer(ServerPlayer player, boolean reward) {
        if (!player.getPersistentData().contains(RETURN_TAG)) return false;
        CompoundTag tag = player.getPersistentData().getCompound(RETURN_TAG);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Dimension"));
        ServerLevel level = id == null ? null : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        boolean fallback = level == null; if (fallback) level = player.getServer().overworld();
        double x = fallback ? level.getSharedSpawnPos().getX() + 0.5D : tag.getDouble("X");
        double y = fallback ? level.getSharedSpawnPos().getY() + 3D : tag.getDouble("Y");
        double z = fallback ? level.getSharedSpawnPos().getZ() + 0.5D : tag.getDouble("Z");
        player.teleportTo(level, x, y, z, Set.of(), tag.getFloat("Yaw"), tag.getFloat("Pitch"));
        player.getPersistentData().remove(RETURN_TAG);
        Session session = active(player.getServer()); if (session != null) { session.guests.remove(player.getUUID()); persistSession(player.getServer()); }
        if (reward) {
            long before = CoinManager.balance(player); long after = CoinManager.add(player, REWARD);
            player.sendSystemMessage(Component.literal("Banquet completed. Received " + Math.max(0L, after - before) + " Coins.").withStyle(ChatFormatting.GOLD));
        }
        player.closeContainer();
        return true;
    }

    /**
     * Returns only entered guests who are online. Offline entered guests keep their return tag,
     * and onLogin sends them back without a reward once the session is gone. Removing the session
     * before persistSession clears the stored state.
     */
    private static void finish(MinecraftServer server, boolean reward) {
        Session session = active(server); if (session == null) return;
        for (Map.Entry<UUID, Guest> entry : new HashMap<>(session.guests).entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null && entry.getValue().entered) returnPlayer(player, reward);
        }
        SESSIONS.remove(server); persistSession(server);
    }

    /**
     * Sets the baseline on every login. A return tag without an entered record in an active
     * session means the banquet ended or changed while the player was away, so they go back
     * without a reward. Players without a record get an invitation. Unanswered guests with chat
     * notices off get the invitation screen queued again.
     */
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DomainManager.initializeBanquetScenarioBaseline(player, NpcSponsorManager.completedScenarios(player));
        Session session = active(player.getServer()); Guest guest = session == null ? null : session.guests.get(player.getUUID());
        if (player.getPersistentData().contains(RETURN_TAG) && (guest == null || !guest.entered)) { returnPlayer(player, false); return; }
        if (session == null) return;
        if (guest == null) {
            invite(session, player, false);
        } else if (!guest.entered && guest.acceptedAt < 0L && !ScenarioTensuraMenus.chatNotificationsEnabled(player)) {
            UnannouncedGuiGate.queue(player, BanquetSessionController::openInvitation);
        }
    }

    /**
     * Server-side only: stops Endermen from joining the banquet dimension.
     */
    @SubscribeEvent public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity().getType() == EntityType.ENDERMAN
                && event.getLevel().dimension().equals(DIMENSION)) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels any player melee hit where the attacker or the target is in the banquet dimension.
     */
    @SubscribeEvent public static void onPlayerAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer attacker)) return;
        if (attacker.level().dimension().equals(DIMENSION)
                || event.getTarget().level().dimension().equals(DIMENSION)) {
            event.setCanceled(true);
        }
    }

    /**
     * Finds the attacking player from the source entity, the direct entity, or a projectile's
     * owner. Damage with no player behind it is left alone.
     */
    @SubscribeEvent public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        var source = event.getSource();
        Entity direct = source.getDirectEntity();
        Entity sourceEntity = source.getEntity();
        ServerPlayer attacker = sourceEntity instanceof ServerPlayer player ? player
                : direct instanceof ServerPlayer directPlayer ? directPlayer
                : direct instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer owner ? owner
                : null;
        if (attacker != null && (attacker.level().dimension().equals(DIMENSION)
                || event.getEntity().level().dimension().equals(DIMENSION))) {
            event.setCanceled(true);
        }
    }

    /**
     * npcsSpawned starts true for a venue already marked as generated.
     */
    private static final class Venue { final ServerLevel level; final BanquetVenueLoader.Placement placement; boolean npcsSpawned;
        Venue(ServerLevel level, BanquetVenueLoader.Placement placement, boolean generated) { this.level = level; this.placement = placement; npcsSpawned = generated; } }
    /**
     * Stored in the overworld's data storage under FILE. It holds the generated flag and a
     * snapshot tag of the active session.
     */
    private static final class VenueData extends SavedData {
        private static final String FILE = "jeremis_tensura_banquet_venue";
        private static final Factory<VenueData> FACTORY = new Factory<>(VenueData::new, VenueData::load);
        private boolean generated; private CompoundTag session = new CompoundTag();
        static VenueData get(MinecraftServer server) { return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE); }
        /**
         * session() returns a copy, so changing the result leaves the stored state unchanged.
         */
        boolean generated() { return generated; } CompoundTag session() { return session.copy(); }
        void markGenerated() { if (!generated) { generated = true; setDirty(); } }
        /**
         * Replaces the whole stored tag with the current guests and marks the data dirty.
         */
        void saveSession(Session active) {
            CompoundTag nextState = new CompoundTag(); nextState.putBoolean("Active", true); nextState.putLong("StartedAt", active.startedAt);
            ListTag list = new ListTag(); for (Map.Entry<UUID, Guest> entry : active.guests.entrySet()) {
                Guest guest = entry.getValue(); CompoundTag tag = new CompoundTag();
                tag.putUUID("Player", entry.getKey()); tag.putLong("AcceptedAt", guest.acceptedAt); tag.putLong("LeaveAt", guest.leaveAt);
                tag.putBoolean("Entered", guest.entered); tag.putBoolean("Spoken", guest.spoken); tag.putBoolean("AdminForced", guest.adminForced);
                list.add(tag);
            }
            nextState.put("Guests", list); session = nextState; setDirty();
        }
        /**
         * Marks the data dirty only when a session tag was stored.
         */
        void clearSession() { if (!session.isEmpty()) { session = new CompoundTag(); setDirty(); } }
        /**
         * A missing Session tag leaves the empty default.
         */
        private static VenueData load(CompoundTag tag, HolderLookup.Provider registries) { VenueData data = new VenueData(); data.generated = tag.getBoolean("Generated"); if (tag.contains("Session", Tag.TAG_COMPOUND)) data.session = tag.getCompound("Session").copy(); return data; }
        /**
         * Writes a copy, so later changes to the session tag do not touch the tag being saved.
         */
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { tag.putBoolean("Generated", generated); tag.put("Session", session.copy()); return tag; }
    }
    /**
     * Guests are keyed by player UUID. The placement is the venue's own object, and npcsSpawned is
     * copied from the venue on each tick.
     */
    private static final class Session { final long startedAt; final BanquetVenueLoader.Placement placement; final Map<UUID, Guest> guests = new HashMap<>(); boolean npcsSpawned; Session(long startedAt, BanquetVenueLoader.Placement placement) { this.startedAt = startedAt; this.placement = placement; } }
    /**
     * -1 means not yet accepted or entered; acceptedAt of 0 or more marks an accepted invitation.
     */
    private static final class Guest { long acceptedAt = -1L; long leaveAt = -1L; boolean entered; boolean spoken; boolean adminForced; }
}
