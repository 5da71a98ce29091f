/*
 * Tracks each player's Domain state in PlayerPersisted: Cursed Energy Type, progress counters,
 * S-grade scenario count, Banquet baseline and the advanced-Domain flag. Domains that are open
 * right now live in an in-memory map keyed by caster UUID, so they are gone after a restart.
 * Activating Empty Domain adds an entry, and dismiss removes it, credits the active seconds and
 * applies Domain Burnout. Scenario completions and admin commands update counters through
 * addProgress, then call unlock to learn any Domain whose thresholds are now met. Command methods
 * return 1 on success and 0 on refusal. init must run once to register the skill listener.
 */
package com.jz.jeremistensura.domain;

import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModEffects;
import com.jz.jeremistensura.registry.ModSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Learnable Domains, Cursed Energy Types, Domain Clashes and the scenario counters they unlock
 * with. Per-player progress lives under PlayerPersisted.
 */
public final class DomainManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * This holds the completed-scenario count at the moment the Banquet count first started, so
     * that earlier completions are not counted.
     */
    private static final String BANQUET_SCENARIO_BASELINE = "JeremisDomainBanquetScenarioBaseline";
    /** Read by the Empty Domain checklist of /jeremistensura obtain. */
    private static final String S_PLUS_SCENARIOS = "JeremisDomainSPlusScenarioCompletions";
    /**
     * This is stored as the enum name, such as "STORM", and read back with CursedEnergyType.parse.
     */
    private static final String TYPE = "JeremisCursedEnergyType";
    /**
     * This is a compound of double counters keyed by the names in PROGRESS_TYPES. The S-grade
     * count is the one exception and is kept separately.
     */
    private static final String PROGRESS = "JeremisDomainProgress";
    private static final String ADVANCED = "JeremisAdvancedDomain";
    /** The keys that admin progress accepts, as "admin domain progress add" suggests them. */
    private static final Set<String> PROGRESS_TYPES = Set.of(
            "training", "s_plus_scenarios", "survived_other_seconds", "empty_uses", "empty_active_seconds",
            "advanced_uses", "clash_wins", "blazing_damage", "blazing_kills", "umbral_dark_seconds",
            "umbral_kills", "storm_damage", "storm_travel", "crimson_low_hp_survivals", "crimson_healing",
            "reflected_attacks", "reflection_kills", "gravity_damage", "gravity_kills", "spiritual_damage",
            "spiritual_kills");
    private static final double EMPTY_EP = 250_000D;
    private static final int EMPTY_SCENARIOS = 5;
    private static final double ADVANCED_TRAINING = 100D;
    /**
     * The burnout lasts 1200 ticks, which is 60 seconds.
     */
    private static final int BURNOUT_TICKS = 20 * 60;
    /**
     * Comparisons use the squared radius, so a player counts as inside when the squared distance
     * is at most 576.
     */
    private static final double RADIUS = 24D;
    private static final String EMPTY = "Empty Domain";
    private static final String MARIANA = "Mariana Descent";
    /** The Domains open now, by caster. */
    private static final Map<UUID, OpenDomain> OPEN = new HashMap<>();
    private static boolean initialized;

    private DomainManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // The flag stops a second registration. Otherwise every activation would be handled twice.
        SkillEvents.ACTIVATE_SKILL.register(DomainManager::onActivate);
    }

    /**
     * This only handles Empty Domain on the server for a player. Every other skill, the client
     * side and non-player entities pass through unchanged.
     */
    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity entity, int keyNumber, int mode) {
        if (skill == null || skill.isEmpty() || entity.level().isClientSide()
                || skill.get().getSkill() != ModSkills.EMPTY_DOMAIN.get()) return EventResult.pass();
        if (!(entity instanceof ServerPlayer player)) return EventResult.pass();
        // A caster holds at most one open Domain. A second activation is refused until dismiss
        // removes the first.
        if (OPEN.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.literal("Your Domain is already open.").withStyle(ChatFormatting.RED));
        } else if (player.getActiveEffects().stream().anyMatch(effect -> effect.getEffect().value() == ModEffects.DOMAIN_BURNOUT.get())) {
            player.sendSystemMessage(Component.literal("Domain Burnout: your Domain cannot open yet.").withStyle(ChatFormatting.RED));
        } else {
            // The centre and dimension are fixed at the caster's position when the Domain opens,
            // and openedAt is later used to credit active seconds.
            OPEN.put(player.getUUID(), new OpenDomain(EMPTY, player.level().dimension(), player.position(), player.level().getGameTime()));
            addProgress(player, "empty_uses", 1.0D);
            player.sendSystemMessage(Component.literal("Empty Domain opened.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // This result is returned in every branch for Empty Domain, whether the Domain opened or
        // was refused.
        return EventResult.interruptFalse();
    }

    /**
     * This reads the Cursed Energy Type through type(), so a player without one is given a random
     * type as a side effect of viewing the status.
     */
    public static int status(ServerPlayer player) {
        CompoundTag data = data(player);
        CursedEnergyType type = type(player);
        player.sendSystemMessage(Component.literal("Domains").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("Cursed Energy Type: " + display(type)).withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal(hasEmpty(player) ? "Empty Domain: learned"
                : "Empty Domain: locked (S-grade or higher scenarios " + data.getInt(S_PLUS_SCENARIOS) + "/" + EMPTY_SCENARIOS
                + ", EP " + Math.round(EnergyHelper.getMaxEP(player)) + "/" + Math.round(EMPTY_EP) + ")").withStyle(ChatFormatting.GRAY));
        // The training count is rounded for display. For example, 42.6 of 100 shows as "43/100".
        player.sendSystemMessage(Component.literal("Advanced Domain: " + (type == CursedEnergyType.NEUTRAL ? "not available to Neutral"
                : data.getBoolean(ADVANCED) ? "learned" : "locked (master Empty Domain, " + Math.round(progress(data, "training"))
                + "/" + Math.round(ADVANCED_TRAINING) + " training, survive another Domain)")).withStyle(ChatFormatting.GRAY));
        OpenDomain open = OPEN.get(player.getUUID());
        player.sendSystemMessage(Component.literal("Open Domain: " + (open == null ? "none" : open.kind())).withStyle(ChatFormatting.GRAY));
        return 1;
    }

    public static int dismiss(ServerPlayer player) {
        // Removing the entry before any checks means a later activation can open a new Domain once
        // the burnout ends.
        OpenDomain open = OPEN.remove(player.getUUID());
        if (open == null) {
            player.sendSystemMessage(Component.literal("You have no open Domain.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // The open time is credited in seconds. A Domain opened at tick 1000 and closed at tick
        // 1600 adds 30. A negative difference, such as after the game clock changed, counts as 0.
        addProgress(player, "empty_active_seconds", Math.max(0L, player.level().getGameTime() - open.openedAt()) / 20.0D);
        player.addEffect(new MobEffectInstance(ModEffects.DOMAIN_BURNOUT, BURNOUT_TICKS, 0));
        player.sendSystemMessage(Component.literal(open.kind() + " closed. Domain Burnout sets in.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Reading another player's type can roll and store a type for that player if they have none
     * yet.
     */
    public static int getType(ServerPlayer viewer, ServerPlayer target) {
        viewer.sendSystemMessage(Component.literal(target.getGameProfile().getName() + "'s Cursed Energy Type: "
                + display(type(target))).withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * This overwrites the type without checks, and leaves the advanced-Domain flag and progress as
     * they were.
     */
    public static int setType(ServerPlayer player, CursedEnergyType type) {
        data(player).putString(TYPE, type.name());
        player.sendSystemMessage(Component.literal("Your Cursed Energy Type is now " + display(type) + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int rerollType(ServerPlayer player) {
        CursedEnergyType current = type(player);
        // The current type is left out, so the reroll always changes the type and chooses evenly
        // among the other seven.
        CursedEnergyType[] others = Arrays.stream(CursedEnergyType.values()).filter(type -> type != current).toArray(CursedEnergyType[]::new);
        return setType(player, others[player.getRandom().nextInt(others.length)]);
    }

    /**
     * Returns zero or less for an unknown progress key.
     */
    public static int adminAddProgress(ServerPlayer player, String key, double amount) {
        // Only keys in PROGRESS_TYPES are accepted. Amounts may be negative, and
        // "s_plus_scenarios" is cut to a whole number, so 2.7 adds 2.
        if (!PROGRESS_TYPES.contains(key)) return 0;
        addProgress(player, key, amount);
        // unlock runs after every admin change, so reaching a threshold grants the Domain right
        // away.
        unlock(player);
        return 1;
    }

    /**
     * Returns zero or less when the Domain ("empty" or "advanced") cannot be granted.
     */
    public static int adminGrant(ServerPlayer player, String domain) {
        if (domain.equals("empty")) {
            // The result is checked afterwards instead of being assumed. It is 1 if the skill is
            // now present, including when the player already had it.
            SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.EMPTY_DOMAIN.get().createDefaultInstance(), Component.literal("Domain grant"));
            return hasEmpty(player) ? 1 : 0;
        }
        // Any other name, or a Neutral player, is refused. This check can roll a type for a player
        // who has none, and a Neutral roll means a refusal.
        if (!domain.equals("advanced") || type(player) == CursedEnergyType.NEUTRAL) return 0;
        data(player).putBoolean(ADVANCED, true);
        return 1;
    }

    public static int adminRecheck(ServerPlayer player) {
        unlock(player);
        return status(player);
    }

    public static boolean isInsideMariana(ServerPlayer player) {
        // Only open Domains of the Mariana Descent kind count. The player must be in the same
        // dimension and within 24 blocks of that Domain's centre.
        return OPEN.values().stream().anyMatch(open -> open.kind().equals(MARIANA) && open.dimension() == player.level().dimension()
                && open.center().distanceToSqr(player.position()) <= RADIUS * RADIUS);
    }

    /**
     * Records, once per player, how many scenarios were already completed when the Banquet count
     * was first taken. Later calls leave the stored baseline as it is.
     */
    public static void initializeBanquetScenarioBaseline(ServerPlayer player, int completedScenarios) {
        CompoundTag data = data(player);
        // Checking contains keeps the first baseline, even when the stored value is 0.
        if (data.contains(BANQUET_SCENARIO_BASELINE)) return;
        // A negative count is stored as 0.
        data.putInt(BANQUET_SCENARIO_BASELINE, Math.max(0, completedScenarios));
    }

    /** The scenarios completed since the baseline was taken. */
    public static int completedBanquetQualifiedScenarioCount(ServerPlayer player) {
        // With a baseline of 4 and 9 completions now, the count is 5. The result is never below 0.
        return Math.max(0, NpcSponsorManager.completedScenarios(player) - data(player).getInt(BANQUET_SCENARIO_BASELINE));
    }

    /**
     * Called with the lowercased difficulty of every completed NPC Sponsor scenario. S grade and
     * above count toward Empty Domain.
     */
    public static void recordWorldScenarioCompletion(ServerPlayer player, String difficulty) {
        // The whole string must match. "s" or "s-grade" passes because "s" is followed by a word
        // boundary, and so does anything containing "historical", "narrative" or "myth". "ss" and
        // "a" do not pass.
        if (!difficulty.matches("s\\b.*|.*(historical|narrative|myth).*")) return;
        addProgress(player, "s_plus_scenarios", 1.0D);
        unlock(player);
    }

    /**
     * Learns the Domains whose rules the player now meets: Empty Domain at 250,000 EP and five
     * S-grade or higher scenarios; the advanced Domain of a non-Neutral type after Empty Domain
     * mastery, Domain Training and surviving inside another Domain.
     */
    private static void unlock(ServerPlayer player) {
        CompoundTag data = data(player);
        // Both thresholds are read fresh on each call, so an EP gain is only noticed the next time
        // unlock runs.
        if (!hasEmpty(player) && EnergyHelper.getMaxEP(player) >= EMPTY_EP && data.getInt(S_PLUS_SCENARIOS) >= EMPTY_SCENARIOS) {
            adminGrant(player, "empty");
            player.sendSystemMessage(Component.literal("You learned Empty Domain.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // This runs after the Empty Domain grant above, so a skill learned in the same call is
        // already visible here.
        boolean mastered = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.EMPTY_DOMAIN.get()).map(skill -> skill.isMastered(player)).orElse(false);
        // The flag is checked first so that the grant and its message happen only once. adminGrant
        // returns 0 for a Neutral type, so Neutral players never get the message.
        if (!data.getBoolean(ADVANCED) && mastered && progress(data, "training") >= ADVANCED_TRAINING
                && progress(data, "survived_other_seconds") > 0.0D && adminGrant(player, "advanced") > 0) {
            player.sendSystemMessage(Component.literal("You learned your " + display(type(player)) + " advanced Domain.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static boolean hasEmpty(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.EMPTY_DOMAIN.get()).isPresent();
    }

    /** The player's Cursed Energy Type; a player without one receives a random type now. */
    private static CursedEnergyType type(ServerPlayer player) {
        CompoundTag data = data(player);
        // The rolled type is written at once, so later calls return the same type. The roll can
        // also come out Neutral.
        return CursedEnergyType.parse(data.getString(TYPE)).orElseGet(() -> {
            CursedEnergyType rolled = CursedEnergyType.values()[player.getRandom().nextInt(CursedEnergyType.values().length)];
            data.putString(TYPE, rolled.name());
            return rolled;
        });
    }

    private static String display(CursedEnergyType type) {
        // Only the first letter stays upper case, so "GRAVITATIONAL" is shown as "Gravitational".
        return type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT);
    }

    /** S-grade scenario completions keep the counter that the Empty Domain checklist reads. */
    private static void addProgress(ServerPlayer player, String key, double amount) {
        CompoundTag data = data(player);
        // This counter is stored as an int outside the progress compound, because status and
        // unlock read it with getInt.
        if (key.equals("s_plus_scenarios")) {
            data.putInt(S_PLUS_SCENARIOS, data.getInt(S_PLUS_SCENARIOS) + (int) amount);
            return;
        }
        // getCompound returns a detached empty compound when the key is absent, and the put below
        // attaches it. A missing counter starts from 0.
        CompoundTag progress = data.getCompound(PROGRESS);
        progress.putDouble(key, progress.getDouble(key) + amount);
        data.put(PROGRESS, progress);
    }

    private static double progress(CompoundTag data, String key) {
        // A missing counter reads 0.
        return data.getCompound(PROGRESS).getDouble(key);
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // A value under PlayerPersisted that is not a compound is replaced with an empty compound.
        // The live compound is returned, so writes go directly into the player's data.
        if (!root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }

    /**
     * The kind holds the display name, and isInsideMariana compares it against that constant.
     */
    private record OpenDomain(String kind, ResourceKey<Level> dimension, Vec3 center, long openedAt) {
    }
}
