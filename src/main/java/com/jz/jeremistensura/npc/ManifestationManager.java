/*
 * Handles two kinds of Constellation body. A player's Sponsor manifestation is created by manifest
 * once grade requirements are met. Its UUID is stored in the player's PlayerPersisted compound,
 * and tick follows it up each second, while dismiss removes it. External bodies, such as bosses,
 * get a boss bar from PRESENTATIONS, refreshed by tickExternalConstellationPresentation and freed
 * by releaseExternalConstellationPresentation. Only the stored UUID links a player to a body, so
 * find must search every level to resolve it.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.constellation.FourTigerSuppressionManager;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Manifestations of NPC Sponsors and the boss bars of external Constellation bodies. A player's
 * manifestation is kept in PlayerPersisted under MANIFESTATION; it walks beside its Incarnation
 * and strikes whatever last hurt them.
 */
public final class ManifestationManager {
    /**
     * The body is tracked only by this UUID key. Having the key means a manifestation is expected;
     * it does not prove the body is loaded.
     */
    private static final String MANIFESTATION = "JeremisManifestation";
    /**
     * In-memory boss bars keyed by entity UUID and shared across all levels. Entries leave only
     * through releaseExternalConstellationPresentation and are not saved.
     */
    private static final Map<UUID, ServerBossEvent> PRESENTATIONS = new HashMap<>();

    private ManifestationManager() {
    }

    /**
     * What a grade's manifestation requires, and the body and strike it gets.
     */
    private record Requirement(int favor, double probability, int scenarios, int narrative, int mythical,
                               double ep, double health, double spiritualHealth, float damage) {
    }

    /**
     * The switch is exhaustive over Grade. For example, NARRATIVE needs 600 Favor, 50,000
     * Probability, 10 scenarios and 1 Narrative scenario, and gives a 4,000 HP, 7,500 SHP body
     * that strikes for 40.
     */
    private static Requirement requirement(NpcConstellation.Grade grade) {
        return switch (grade) {
            case HISTORICAL -> new Requirement(300, 10_000D, 5, 0, 0, 0D, 2_000D, 5_000D, 20.0F);
            case NARRATIVE -> new Requirement(600, 50_000D, 10, 1, 0, 0D, 4_000D, 7_500D, 40.0F);
            case MYTH -> new Requirement(1_000, 250_000D, 20, 0, 1, 10_000_000D, 10_000D, 15_000D, 90.0F);
        };
    }

    /**
     * /jeremistensura sponsor manifest: with the grade's Favor, Probability, scenario counts and
     * EP met, the Sponsor's body appears beside the player and the Probability is spent. Otherwise
     * the player is told everything that is missing.
     */
    public static int manifest(ServerPlayer player) {
        // The checks run in order: suppression, having a sponsor, then an existing body. Each
        // failure returns before any requirement is read.
        if (FourTigerSuppressionManager.deny(player)) return 0;
        Optional<NpcConstellation> sponsor = NpcSponsorManager.sponsor(player);
        if (sponsor.isEmpty()) return fail(player, "You do not have an NPC Sponsor.");
        // find resolves the stored UUID only among entities loaded in some level.
        if (find(player) != null) return fail(player, "Your Sponsor is already manifested.");
        Requirement need = requirement(sponsor.get().grade());
        // Every shortfall is collected so one message lists all of them; Probability and EP are
        // rounded only for display.
        List<String> missing = new ArrayList<>();
        int favor = NpcSponsorManager.favor(player);
        double probability = ConstellationData.probability(player);
        if (favor < need.favor()) missing.add(need.favor() + " Favor (you have " + favor + ")");
        if (probability < need.probability()) {
            missing.add(Math.round(need.probability()) + " Probability (you have " + Math.round(probability) + ")");
        }
        if (NpcSponsorManager.completedScenarios(player) < need.scenarios()) {
            missing.add(need.scenarios() + " completed scenarios (you have " + NpcSponsorManager.completedScenarios(player) + ")");
        }
        // When the grade's requirement is 0, these checks pass for any count of 0 or more.
        if (NpcSponsorManager.completedNarrativeScenarios(player) < need.narrative()) missing.add(need.narrative() + " Narrative scenario");
        if (NpcSponsorManager.completedMythicalScenarios(player) < need.mythical()) missing.add(need.mythical() + " Mythical scenario");
        // Only MYTH sets a non-zero EP need (10,000,000); the other grades pass with any
        // non-negative base max EP.
        if (EnergyHelper.getBaseMaxEP(player) < need.ep()) missing.add(Math.round(need.ep()) + " EP");
        if (!missing.isEmpty()) {
            return fail(player, "Your Sponsor cannot manifest yet. Missing: " + String.join(", ", missing) + ".");
        }
        // create may return null; this is checked before anything is changed, so a failure spends
        // nothing.
        ConstellationManifestationEntity body = ModEntities.CONSTELLATION_MANIFESTATION.get().create(player.serverLevel());
        if (body == null) return fail(player, "Your Sponsor's manifestation could not take form here.");
        // SECRETIVE_PLOTTER replaces its Myth body values of 10,000 HP and 15,000 SHP with 50,000
        // and 75,000; its strike damage stays at the Myth value.
        boolean plotter = sponsor.get() == NpcConstellation.SECRETIVE_PLOTTER;
        double health = plotter ? 50_000D : need.health();
        double spiritualHealth = plotter ? 75_000D : need.spiritualHealth();
        body.setConstellationId(sponsor.get().id());
        // Placed two blocks along +X from the player, facing the player's yaw with zero pitch.
        body.moveTo(player.getX() + 2.0D, player.getY(), player.getZ(), player.getYRot(), 0.0F);
        body.setCustomName(Component.literal("Manifestation: " + sponsor.get().displayName()));
        body.setCustomNameVisible(true);
        // Marks the mob as persistent so natural despawning does not remove it.
        body.setPersistenceRequired();
        // Max health is raised before setHealth, because setHealth clamps to the current maximum
        // and would otherwise leave the body at its default health.
        setAttribute(body, Attributes.MAX_HEALTH, health);
        setAttribute(body, TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritualHealth);
        body.setHealth(body.getMaxHealth());
        // A failed spawn returns before any Probability is spent or any UUID is stored.
        if (!player.serverLevel().addFreshEntity(body)) return fail(player, "Your Sponsor's manifestation could not take form here.");
        ConstellationDefenseHelper.applyGradeSpiritualDefense(body, sponsor.get().grade());
        IExistence existence = TensuraStorages.getExistenceFrom(body);
        // Spiritual health is written to the existence storage as well as the attribute, and
        // markDirty flags that storage as changed.
        existence.setSpiritualHealth(spiritualHealth);
        existence.markDirty();
        // Spent only after a successful spawn: a Narrative manifestation takes a player from
        // 60,000 to 10,000 Probability.
        ConstellationData.addProbability(player, -need.probability());
        // From here on, tick, find and dismiss reach the body through this UUID.
        persisted(player).putUUID(MANIFESTATION, body.getUUID());
        player.sendSystemMessage(Component.literal("The constellation '" + sponsor.get().displayName() + "' has manifested beside you ("
                + body.getUUID() + "), spending " + Math.round(need.probability()) + " Probability.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Command-style result: 1 on success, and 0 from every fail path.
        return 1;
    }

    /**
     * Runs every second while the player has a Sponsor. A manifestation that died or was lost is
     * forgotten; a living one walks back to its Incarnation and strikes what last hurt them.
     */
    public static void tick(ServerPlayer player) {
        // With no stored UUID there is no manifestation, so neither lookup nor message happens.
        if (!persisted(player).hasUUID(MANIFESTATION)) return;
        ConstellationManifestationEntity body = find(player);
        // A null result also covers a body that is not loaded in any level: the key is removed and
        // the player is told it faded.
        if (body == null || !body.isAlive()) {
            dismiss(player);
            player.sendSystemMessage(Component.literal("Your Sponsor's manifestation has faded.").withStyle(ChatFormatting.GRAY));
            return;
        }
        // In another dimension the body is left alone but kept, and following resumes once both
        // share a level.
        if (body.level() != player.level()) return;
        LivingEntity enemy = player.getLastHurtByMob();
        // The enemy must be alive, in the body's level, within 16 blocks and not the body itself.
        // Otherwise the body drops its target and returns toward the player.
        if (enemy != null && enemy != body && enemy.isAlive() && enemy.level() == body.level() && body.distanceToSqr(enemy) <= 16.0D * 16.0D) {
            body.setTarget(enemy);
            // Beyond 4 blocks the body walks at speed 1.25. Within 4 blocks it strikes once per
            // call for its grade's damage, so a Myth body deals 90, and an unknown id falls back
            // to Historical's 20.
            if (body.distanceToSqr(enemy) > 4.0D * 4.0D) body.getNavigation().moveTo(enemy, 1.25D);
            else ConstellationDamageHelper.deal(body, enemy, requirement(NpcConstellation.byIdOrName(body.getConstellationId())
                    .map(NpcConstellation::grade).orElse(NpcConstellation.Grade.HISTORICAL)).damage(), true);
            return;
        }
        body.setTarget(null);
        // With no enemy, the body follows the player at speed 1.0 once it is more than 6 blocks
        // away.
        if (body.distanceToSqr(player) > 6.0D * 6.0D) body.getNavigation().moveTo(player, 1.0D);
    }

    /**
     * Runs every second while NPC Sponsors are switched off: the manifestation withdraws.
     */
    public static void suspendForConfig(ServerPlayer player) {
        // Players without a stored body get no message.
        if (!persisted(player).hasUUID(MANIFESTATION)) return;
        dismiss(player);
        player.sendSystemMessage(Component.literal("NPC Sponsors are disabled; your Sponsor's manifestation withdrew.")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * The Sponsor data is being cleared: the manifestation goes with it.
     */
    public static void clearForReset(ServerPlayer player) {
        // With nothing stored this only removes the absent key.
        dismiss(player);
    }

    /**
     * An external Constellation body (a Subway or scenario boss) takes its constellation and its
     * boss bar.
     */
    public static void prepareExternalConstellation(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        entity.setConstellationId(constellation.id());
        tickExternalConstellationPresentation(entity, constellation.id());
    }

    /**
     * Keeps the body's boss bar current and shown to the players within 64 blocks; a dead body's
     * bar is released.
     */
    public static void tickExternalConstellationPresentation(ConstellationManifestationEntity entity, String constellationId) {
        // Boss bars exist only on the server, so client-side entities return here.
        if (entity.level().isClientSide()) return;
        if (!entity.isAlive()) {
            releaseExternalConstellationPresentation(entity.getUUID(), entity.getServer());
            return;
        }
        // The bar is created on the first call for an entity and then reused; its name and
        // progress are rewritten on each call.
        ServerBossEvent bar = PRESENTATIONS.computeIfAbsent(entity.getUUID(), ignored ->
                new ServerBossEvent(Component.empty(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS));
        bar.setName(entity.getCustomName() != null ? entity.getCustomName()
                : Component.literal(NpcConstellation.byIdOrName(constellationId).map(NpcConstellation::displayName).orElse("Constellation")));
        // Clamped to [0, 1]: 3,000 of 4,000 HP gives 0.75, and a max health of 0 or less gives 0.
        bar.setProgress(entity.getMaxHealth() > 0.0F ? Math.max(0.0F, Math.min(1.0F, entity.getHealth() / entity.getMaxHealth())) : 0.0F);
        // The viewer list is rebuilt on each call, so a player who moves beyond 64 blocks (4,096
        // squared) loses the bar on the next call.
        bar.removeAllPlayers();
        for (ServerPlayer player : ((ServerLevel) entity.level()).players()) {
            if (player.distanceToSqr(entity) <= 64.0D * 64.0D) bar.addPlayer(player);
        }
    }

    /**
     * Drops the map entry and hides the bar from all viewers; an id with no bar is a no-op.
     */
    public static void releaseExternalConstellationPresentation(UUID entityId, MinecraftServer server) {
        ServerBossEvent bar = PRESENTATIONS.remove(entityId);
        if (bar == null) return;
        bar.removeAllPlayers();
        bar.setVisible(false);
    }

    /**
     * Each level is searched with the stored UUID; an entity of another type with that UUID gives
     * null.
     */
    private static ConstellationManifestationEntity find(ServerPlayer player) {
        CompoundTag persisted = persisted(player);
        if (!persisted.hasUUID(MANIFESTATION)) return null;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(persisted.getUUID(MANIFESTATION));
            if (entity instanceof ConstellationManifestationEntity body) return body;
        }
        return null;
    }

    /**
     * Discards the body and frees any boss bar it had, if the body is found. The key is always
     * removed, even when the body cannot be found.
     */
    private static void dismiss(ServerPlayer player) {
        ConstellationManifestationEntity body = find(player);
        if (body != null) {
            releaseExternalConstellationPresentation(body.getUUID(), player.getServer());
            body.discard();
        }
        persisted(player).remove(MANIFESTATION);
    }

    /**
     * The PlayerPersisted compound is created when missing. The returned compound lives inside the
     * player's persistent data, so writes to it are kept.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) root.put("PlayerPersisted", new CompoundTag());
        return root.getCompound("PlayerPersisted");
    }

    /**
     * An attribute the entity lacks is skipped without error.
     */
    private static void setAttribute(LivingEntity living, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = living.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Sends the reason in red and returns 0, so callers can write return fail(...).
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
