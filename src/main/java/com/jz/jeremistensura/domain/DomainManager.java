package com.jz.jeremistensura.domain;

import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Learnable Domains, Cursed Energy Types, Domain Clashes and the scenario counters they unlock
 * with. Per-player progress lives under PlayerPersisted.
 */
public final class DomainManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String BANQUET_SCENARIO_BASELINE = "JeremisDomainBanquetScenarioBaseline";
    private static boolean initialized;

    private DomainManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(DomainManager::onActivate);
    }

    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()
                || skill.get().getSkill() != ModSkills.EMPTY_DOMAIN.get()) return EventResult.pass();
        throw new UnsupportedOperationException("not written yet");
    }

    public static int status(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int dismiss(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getType(ServerPlayer viewer, ServerPlayer target) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int setType(ServerPlayer player, CursedEnergyType type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int rerollType(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Returns zero or less for an unknown progress key.
     */
    public static int adminAddProgress(ServerPlayer player, String key, double amount) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Returns zero or less when the Domain ("empty" or "advanced") cannot be granted.
     */
    public static int adminGrant(ServerPlayer player, String domain) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int adminRecheck(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isInsideMariana(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Records, once per player, how many scenarios were already completed when the Banquet count
     * was first taken. Later calls leave the stored baseline as it is.
     */
    public static void initializeBanquetScenarioBaseline(ServerPlayer player, int completedScenarios) {
        CompoundTag root = player.getPersistentData();
        CompoundTag data = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        if (data.contains(BANQUET_SCENARIO_BASELINE)) return;
        data.putInt(BANQUET_SCENARIO_BASELINE, Math.max(0, completedScenarios));
        root.put(PLAYER_PERSISTED, data);
    }

    public static int completedBanquetQualifiedScenarioCount(ServerPlayer player) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Called with the lowercased difficulty of every completed NPC Sponsor scenario.
     */
    public static void recordWorldScenarioCompletion(ServerPlayer player, String difficulty) {
        throw new UnsupportedOperationException("not written yet");
    }
}
