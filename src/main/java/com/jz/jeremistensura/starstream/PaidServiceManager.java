package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.ProofOfValueManager;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

public final class PaidServiceManager {
    /**
     * At 20 ticks per second, as assumed by status(), this is 600 seconds, which is ten minutes of
     * enabled countdown.
     */
    public static final long AUTO_START_TICKS = 12000L;
    private static final Set<String> DORMANT_SKILLS = Set.of("reader", "the_oldest_dream", "regressor",
            "return_by_death", "story_collection");
    private static final String DENIAL_TICK = "JeremisPaidServiceLastDenial";
    private static final String PAID_SERVICE_NOTIFIED = "JeremisPaidServiceNotified";
    private static boolean initialized;

    private PaidServiceManager() {
    }

    public static void init() {
        // Guards against registering the skill event handlers more than once.
        if (initialized) {
            return;
        }
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(PaidServiceManager::onActivateSkill);
        SkillEvents.TOGGLE_SKILL.register(PaidServiceManager::onToggleSkill);
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) ->
                allowsSkill(instance, entity) ? EventResult.pass() : EventResult.interruptFalse());
    }

    public static boolean isActive(MinecraftServer server) {
        return server != null && PaidServiceData.get(server).active();
    }

    public static boolean isActive(ServerPlayer player) {
        return player != null && isActive(player.getServer());
    }

    /** Advances the automatic-start countdown, or notifies eligible players once the service is active. */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        PaidServiceData data = PaidServiceData.get(server);
        if (data.active()) {
            // While the service is active, players are re-checked once every 20 game ticks. This
            // reaches players who meet the Proof of Value requirements after the start.
            if (server.overworld().getGameTime() % 20L == 0L) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    notifyEligiblePlayer(player);
                }
            }
            return;
        }
        if (!server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE)) {
            return;
        }
        // The countdown advances only while the auto game rule is on. Turning the rule off pauses
        // the count without resetting it.
        data.advance(1L);
        if (data.enabledCountdownTicks() >= AUTO_START_TICKS) {
            start(server, false, null);
        }
    }

    public static int startCommand(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        if (!start(server, true, source)) {
            source.sendSuccess(() -> Component.literal("The Paid Service has already begun.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        return 1;
    }

    /** Activates the shared gate once and offers Proof of Value to all online players. */
    public static boolean start(MinecraftServer server, boolean manual, CommandSourceStack source) {
        if (server == null) {
            return false;
        }
        PaidServiceData data = PaidServiceData.get(server);
        // data.start() returns false when the service is already active, so notifications and
        // Proof of Value offers run only on the first start.
        if (!data.start()) {
            return false;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            notifyEligiblePlayer(player);
        }
        // Players are notified before Proof of Value is offered.
        ProofOfValueManager.offerAll(server);
        if (manual && source != null) {
            source.sendSuccess(() -> Component.literal("The administrator began the Paid Service.")
                    .withStyle(ChatFormatting.AQUA), true);
        }
        return true;
    }

    /** Notifies and re-offers Proof of Value to joining players once active; otherwise reminds operators when auto-start is paused. */
    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        if (isActive(player)) {
            notifyEligiblePlayer(player);
            ProofOfValueManager.offer(player);
            return;
        }
        boolean automatic = player.getServer().getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE);
        // The reminder is sent only to players with permission level 2 or higher.
        if (!automatic && player.hasPermissions(2)) {
            player.sendSystemMessage(Component.literal(
                    "[Star Stream] Automatic Paid Service activation is paused. Use /jeremistensura admin StartPaidService when ready.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    private static void notifyEligiblePlayer(ServerPlayer player) {
        if (player == null || !isActive(player) || !ProofOfValueManager.requirementsMet(player)) {
            return;
        }
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains("PlayerPersisted", Tag.TAG_COMPOUND)
                ? root.getCompound("PlayerPersisted").copy()
                : new CompoundTag();
        // The flag lives in a copy of PlayerPersisted, and the copy is written back into the root
        // tag, so each player is announced to only once.
        if (persisted.getBoolean(PAID_SERVICE_NOTIFIED)) {
            return;
        }
        persisted.putBoolean(PAID_SERVICE_NOTIFIED, true);
        root.put("PlayerPersisted", persisted);

        Component second = Component.literal("All players must participate in the scenarios.")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        player.sendSystemMessage(Component.literal("[Star Stream] The Paid Service has begun.")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Title timings, in ticks, are 10 to fade in, 100 to stay and 20 to fade out.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(
                10, 100, 20));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal("PAID SERVICE").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(second));
        player.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.MASTER, 0.75F, 0.85F);
    }

    public static boolean requireActive(ServerPlayer player, String feature) {
        if (isActive(player)) {
            return true;
        }
        // A null or blank feature name falls back to a generic label.
        deny(player, (feature == null || feature.isBlank() ? "That Star Stream feature" : feature)
                + " is unavailable before the Paid Service begins.");
        return false;
    }

    /** Blocks Star Stream commands until the Paid Service begins; returns true when the command was denied. */
    public static boolean censorCommand(ServerPlayer player, String rawCommand) {
        if (player == null || isActive(player) || rawCommand == null) {
            return false;
        }
        String raw = rawCommand.trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }
        // The trailing space requires a subcommand. A bare "jeremistensura" is never censored.
        if (!raw.startsWith("jeremistensura ")) {
            return false;
        }
        String child = raw.substring("jeremistensura ".length()).trim();
        // The start and status admin commands stay usable while dormant so that operators can
        // begin or inspect the service.
        if (child.equals("admin startpaidservice") || child.startsWith("admin startpaidservice ")) {
            return false;
        }
        if (child.equals("admin paidservicestatus") || child.startsWith("admin paidservicestatus ")) {
            return false;
        }
        // Matching is by prefix on the lowercased, trimmed text, so any subcommand beginning with
        // one of these words is blocked.
        boolean blocked = child.startsWith("scenario")
                || child.startsWith("worldscenario")
                || child.startsWith("shop")
                || child.startsWith("sponsor")
                || child.startsWith("constellation")
                || child.startsWith("projection")
                || child.startsWith("reader")
                || child.startsWith("oldest")
                || child.startsWith("story")
                || child.startsWith("debug story")
                || child.startsWith("regression")
                || child.startsWith("contract")
                || child.startsWith("sponsor-summon")
                || child.startsWith("dokkaebi")
                || child.startsWith("obtain reader")
                || child.startsWith("obtain oldest")
                || child.startsWith("obtain the_oldest_dream")
                || child.startsWith("obtain regressor")
                || child.startsWith("admin scenario")
                || child.startsWith("admin offer")
                || child.startsWith("admin incarnation");
        if (!blocked) {
            return false;
        }
        deny(player, "The Star Stream is dormant until the Paid Service begins.");
        return true;
    }

    public static int status(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        PaidServiceData data = PaidServiceData.get(server);
        if (data.active()) {
            source.sendSuccess(() -> Component.literal("Paid Service: ACTIVE").withStyle(ChatFormatting.GREEN), false);
            return 1;
        }
        boolean automatic = server.getGameRules().getBoolean(ModGameRules.AUTO_PAID_SERVICE);
        long remaining = Math.max(0L, AUTO_START_TICKS - data.enabledCountdownTicks());
        // Rounds the remaining ticks up to whole seconds, so any partial second still shows as 1s.
        // For example, 12000 ticks left gives 600 s and displays "10m 0s", while 1 tick left gives
        // "0m 1s".
        long seconds = (remaining + 19L) / 20L;
        source.sendSuccess(() -> Component.literal("Paid Service: WAITING | autoPaidService=" + automatic
                + " | countdown=" + (seconds / 60L) + "m " + (seconds % 60L) + "s")
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    private static EventResult onActivateSkill(Changeable<ManasSkillInstance> selected, LivingEntity entity,
                                                int heldTicks, int mode) {
        if (selected == null || selected.isEmpty() || allowsSkill(selected.get(), entity)) {
            return EventResult.pass();
        }
        // Only the first held tick sends a message. The activation itself is still interrupted on
        // every tick.
        if (entity instanceof ServerPlayer player && heldTicks == 0) {
            deny(player, "That authority is dormant until the Paid Service begins.");
        }
        return EventResult.interruptFalse();
    }

    private static EventResult onToggleSkill(Changeable<ManasSkillInstance> selected, LivingEntity entity) {
        // A skill that is already toggled still passes, so players can toggle dormant skills off
        // while the service is inactive.
        if (selected == null || selected.isEmpty() || allowsSkill(selected.get(), entity) || selected.get().isToggled()) {
            return EventResult.pass();
        }
        if (entity instanceof ServerPlayer player) {
            deny(player, "That authority is dormant until the Paid Service begins.");
        }
        return EventResult.interruptFalse();
    }

    private static boolean allowsSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Client-side checks always pass, and the gate is decided on the server.
        if (instance == null || entity == null || entity.level().isClientSide()) {
            return true;
        }
        MinecraftServer server = entity.level().getServer();
        if (isActive(server)) {
            return true;
        }
        ResourceLocation id = instance.getSkillId();
        // Only this mod's namespace is gated. Skills from other mods are never blocked here.
        if (id == null || !id.getNamespace().equals("jeremis_tensura")) {
            return true;
        }
        String path = id.getPath();
        return !DORMANT_SKILLS.contains(path)
                && !path.startsWith("stigma_")
                && !path.startsWith("dokkaebi_");
    }

    private static void deny(ServerPlayer player, String message) {
        if (player == null) {
            return;
        }
        long now = player.level().getGameTime();
        long previous = player.getPersistentData().getLong(DENIAL_TICK);
        // Throttles denial messages to one per 20 ticks per player. A missing tag reads as 0 and
        // never suppresses a message.
        if (previous > 0L && now - previous < 20L) {
            return;
        }
        player.getPersistentData().putLong(DENIAL_TICK, now);
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }
}
