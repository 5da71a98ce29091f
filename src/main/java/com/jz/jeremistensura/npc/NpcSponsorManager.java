/*
 * Keeps each player's NPC Constellation sponsorship in their persistent NBT: offer hands drawn as
 * base max EP passes thresholds, accepting or declining a contract, Favor and the rewards it
 * unlocks, and timed personal scenarios. All state lives in one child compound under
 * PLAYER_PERSISTED, which every method reads through data(), edits by key and writes back through
 * save(). tick() runs the flow once per second: a player without a sponsor grows special offers
 * and offer hands, and a sponsored player gets granted abilities restored, scenario progress
 * advanced and reactions sent. Command and menu entry points such as acceptOffer, declineOffer,
 * requestScenario, acceptScenario, onKill and onDeath change the same stored keys between ticks.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.constellation.CosmicStigmaAuthority;
import com.jz.jeremistensura.constellation.FourTigerSuppressionManager;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.ScenarioStatRewardHelper;
import com.jz.jeremistensura.scenario.SponsorScenarioSkillRules;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;
import com.jz.jeremistensura.starstream.NpcStarStreamManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** NPC Constellation Sponsor state, Favor, awakenings, and personal scenarios. */
public final class NpcSponsorManager {
    /**
     * Base max EP needed for the first, second and final offer hands (hand index 0, 1 and 2) in
     * maybeGenerateOfferHand, unless a Severance Seal set a per-player baseline instead.
     */
    public static final double FIRST_HAND_EP = 100_000D;
    public static final double SECOND_HAND_EP = 200_000D;
    public static final double FINAL_HAND_EP = 500_000D;
    /**
     * Base max EP a player must recover after a character reset before tickScenario issues a
     * replacement scenario. armPostResetScenarioRecovery and status print the gap against it.
     */
    public static final double POST_RESET_SCENARIO_MIN_EP = 100_000D;
    /**
     * Returned by historicalThreshold for a player with an active sponsor; a player without one
     * gets 5,000,000 instead.
     */
    public static final double SPONSORED_HISTORICAL_EP = 7_500_000D;
    /**
     * Favor is clamped to this range on every read (favor) and write (setFavor,
     * establishBanquetContract), so a stored value outside it never reaches callers.
     */
    public static final int MIN_FAVOR = -100_000;
    public static final int MAX_FAVOR = 1_000;
    /**
     * 6,000 ticks, which is five minutes at 20 ticks per second. react drops a minor reaction that
     * comes sooner than this after the previous one; major reactions ignore it.
     */
    public static final long REACTION_COOLDOWN = 20L * 300L;
    /**
     * 48,000 ticks (40 minutes) and 3,600 ticks (3 minutes). These equal the 2,400 and 180 seconds
     * that resetScenarioCooldown and resetRequestCooldown pass to SponsorSettings.
     */
    public static final long DEFAULT_SCENARIO_COOLDOWN = 20L * 2_400L;
    public static final long DEFAULT_REQUEST_COOLDOWN = 20L * 180L;
    /**
     * 72,000 ticks, one hour of game time.
     */
    public static final long WORLD_SCENARIO_INTERVAL = 20L * 3_600L;

    /**
     * Play-time limits in ticks for the hand size: 18,000 (15 minutes), 36,000 (30 minutes) and
     * 72,000 (60 minutes). offerCountForElapsedPlaytime returns 5, 4 or 3 offers for an elapsed
     * time at or under each limit and 2 beyond the last.
     */
    private static final int FIVE_OFFER_TIME = 15 * 20 * 60;
    private static final int FOUR_OFFER_TIME = 30 * 20 * 60;
    private static final int THREE_OFFER_TIME = 60 * 20 * 60;

    /**
     * Child compound of the entity's persistent data. Every PD_ key below is stored inside it, not
     * at the root.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    /**
     * A blank or missing value means no contract; rawHasSponsor tests exactly that. The value is
     * an id resolved through NpcConstellation.byIdOrName.
     */
    private static final String PD_SPONSOR = "JeremisNpcSponsor";
    private static final String PD_HAND = "JeremisNpcSponsorHand";
    /**
     * Pending and seen offers are constellation ids joined with ";" and read back through
     * parseSet. The seen set only grows through markOffersTried and is never removed in this
     * class, not even by clearSponsorData, so a shown constellation stays excluded from later
     * draws.
     */
    private static final String PD_PENDING = "JeremisNpcSponsorPendingOffers";
    private static final String PD_SEEN = "JeremisNpcSponsorSeenOffers";
    private static final String PD_EXHAUSTED = "JeremisNpcSponsorExhausted";
    /**
     * Set once the one-time 2.5% Witch roll has happened, and also by forceWitchOffer, so the roll
     * cannot repeat.
     */
    private static final String PD_WITCH_ROLL_RESOLVED = "JeremisWitchSponsorRollResolved";
    private static final String PD_WITCH_SPECIAL_OFFER = "JeremisWitchSponsorSpecialOffer";
    /**
     * One-shot flags for the two special offers. clearSponsorData leaves them in place, so each
     * special offer can only be granted once per player record.
     */
    private static final String PD_MAELSTROM_OFFERED = "JeremisMaelstromSpecialOffer";
    private static final String PD_EMPEROR_OFFERED = "JeremisEmperorSpecialOffer";
    /**
     * Game time and position recorded when the Emperor trial's conditions first hold. Moving more
     * than six blocks from them, or losing a condition, removes the start time.
     */
    private static final String PD_EMPEROR_TRIAL_START = "JeremisEmperorTrialStart";
    private static final String PD_EMPEROR_TRIAL_X = "JeremisEmperorTrialX";
    private static final String PD_EMPEROR_TRIAL_Y = "JeremisEmperorTrialY";
    private static final String PD_EMPEROR_TRIAL_Z = "JeremisEmperorTrialZ";
    private static final String PD_EMPEROR_SWORD = "JeremisEmperorSwordBestowed";
    private static final String PD_OFFER_COUNT = "JeremisNpcSponsorOfferCount";
    /**
     * Value of the PLAY_TIME statistic when the current hand window opened. Elapsed play time
     * since then sets how many offers the next hand contains.
     */
    private static final String PD_HAND_START_PLAYTIME = "JeremisNpcSponsorHandStartPlaytime";
    private static final String PD_FAVOR = "JeremisNpcSponsorFavor";
    private static final String PD_LAST_REACTION = "JeremisNpcSponsorLastReaction";
    private static final String PD_NEXT_SCENARIO = "JeremisNpcSponsorNextScenario";
    private static final String PD_NEXT_SCENARIO_DAY = "JeremisNpcSponsorNextScenarioDay";
    private static final String PD_LAST_REQUEST = "JeremisNpcSponsorLastRequest";
    private static final String PD_LAST_REQUEST_DAY = "JeremisNpcSponsorLastRequestDay";
    /**
     * Highest Favor stage reached: 1 at 500, 2 at 750, 3 at 1000. processFavorUnlocks uses it so
     * each stage's grant happens once.
     */
    private static final String PD_REWARD_STAGE = "JeremisNpcSponsorRewardStage";
    private static final String PD_SCENARIO_SERIAL = "JeremisNpcScenarioSerial";
    private static final String PD_SCENARIO = "JeremisNpcScenario";
    /**
     * Set when health first falls to 20% or below and cleared only above 35%, so one dip gives a
     * single low-HP reaction.
     */
    private static final String PD_LOW_HP_LATCH = "JeremisNpcLowHpLatch";
    /**
     * Baselines for tickProgressReactions: the skill ids already mastered, and the awakening
     * bitmask (1 Demon Lord Seed, 2 Hero Egg, 4 True Demon Lord, 8 True Hero).
     */
    private static final String PD_MASTERED_SKILLS = "JeremisNpcMasteredSkills";
    private static final String PD_AWAKENING_FLAGS = "JeremisNpcAwakeningFlags";
    private static final String PD_COMPLETED_SCENARIOS = "JeremisNpcCompletedScenarios";
    private static final String PD_COMPLETED_NARRATIVE = "JeremisNpcCompletedNarrativeScenarios";
    private static final String PD_COMPLETED_MYTHICAL = "JeremisNpcCompletedMythicalScenarios";
    /**
     * Last Tensura character reset counter seen by reconcileCharacterReset. A higher current value
     * means a reset happened since the last check.
     */
    private static final String PD_SEEN_RESET_COUNTER = "JeremisNpcSponsorSeenResetCounter";
    private static final String PD_POST_RESET_SCENARIO_WAIT = "JeremisNpcSponsorPostResetScenarioWait";
    /**
     * Written by resetWithSeveranceSeal. While the flag is set, offer thresholds are measured from
     * the stored base max EP rather than from the fixed hand constants.
     */
    private static final String PD_SEVERANCE_RESELECTION = "JeremisNpcSponsorSeveranceReselection";
    private static final String PD_SEVERANCE_BASE_EP = "JeremisNpcSponsorSeveranceBaseEP";


    /**
     * Relative weights for drawing a sponsor grade. chooseGrade only sums the weights of grades
     * that still have candidates, so the three values do not need to add up to one.
     */
    private record SponsorGradeOdds(double historical, double narrative, double myth) {
        double forGrade(NpcConstellation.Grade grade) {
            return switch (grade) {
                case HISTORICAL -> historical;
                case NARRATIVE -> narrative;
                case MYTH -> myth;
            };
        }
    }

    /**
     * Standard slots draw 75% Historical, 22.5% Narrative and 2.5% Myth. Pity slots in the second
     * hand shift to 50/45/5, and in the final hand to 50/40/10.
     */
    private static final SponsorGradeOdds STANDARD_SPONSOR_ODDS = new SponsorGradeOdds(0.75D, 0.225D, 0.025D);
    private static final SponsorGradeOdds SECOND_HAND_PITY_ODDS = new SponsorGradeOdds(0.50D, 0.45D, 0.05D);
    private static final SponsorGradeOdds FINAL_HAND_PITY_ODDS = new SponsorGradeOdds(0.50D, 0.40D, 0.10D);
    /**
     * Each suffix is joined as "tensura:<material>_<suffix>" in randomGearId. Ids missing from the
     * item registry or refused by the whitelist are skipped, not failed.
     */
    private static final List<String> SPONSOR_GIFT_GEAR_SUFFIXES = List.of(
            "helmet", "chestplate", "leggings", "boots",
            "sword", "short_sword", "long_sword", "great_sword", "katana", "kodachi", "odachi",
            "tachi", "scythe", "sickle", "spear", "axe", "pickaxe", "shovel", "hoe"
    );

    /**
     * Next world-scenario time per server. The weak keys let an entry go once its server object is
     * otherwise unreachable, and the synchronized wrapper serializes access from different
     * threads.
     */
    private static final Map<MinecraftServer, Long> NEXT_WORLD_SCENARIO = Collections.synchronizedMap(new WeakHashMap<>());

    private NpcSponsorManager() {
    }

    /**
     * A scenario is OFFERED until acceptScenario turns it ACTIVE. Only then is its deadline set
     * and its progress counted.
     */
    public enum ScenarioState { OFFERED, ACTIVE }
    /**
     * KILL and BOSS progress is counted in onKill; GAIN_EP, SURVIVE, LOW_HP and TRAVEL progress is
     * counted in tickScenario.
     */
    public enum Objective { KILL, BOSS, GAIN_EP, SURVIVE, LOW_HP, TRAVEL }
    public enum Reward { EP, MP, ITEM, ABILITY }
    /**
     * createScenario picks WEAKNESS for Historical scenarios and EP_LOSS or MP_LOSS at random for
     * the other two difficulties.
     */
    public enum Penalty { WEAKNESS, EP_LOSS, MP_LOSS, COOLDOWN }
    /**
     * level is the grade index passed to HostingConfig for targets, time limits and rewards.
     * display is stored as the scenario's difficulty text, which completeScenario and
     * activeDifficultyLevel later match by substring.
     */
    public enum ScenarioDifficulty {
        HISTORICAL(0, "Historical Scenario"),
        NARRATIVE(1, "Narrative Scenario"),
        MYTHICAL(2, "Mythical Scenario");
        private final int level;
        private final String display;
        ScenarioDifficulty(int level, String display) { this.level = level; this.display = display; }
        public int level() { return level; }
        public String display() { return display; }
        /**
         * Returns empty for null, blank, "auto" and any unknown word alike. requestScenario
         * therefore checks for "auto" itself to tell an automatic choice apart from an invalid
         * one.
         */
        public static Optional<ScenarioDifficulty> parse(String raw) {
            if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("auto")) return Optional.empty();
            return switch (NpcConstellation.normalize(raw)) {
                case "historical", "historical_scenario" -> Optional.of(HISTORICAL);
                case "narrative", "narrative_scenario" -> Optional.of(NARRATIVE);
                case "myth", "mythical", "myth_grade", "mythical_scenario" -> Optional.of(MYTHICAL);
                default -> Optional.empty();
            };
        }
    }


    /**
     * Immutable snapshot of a player's single scenario. Every change builds a new record that
     * saveScenario writes over PD_SCENARIO. deadline stays 0 until acceptance; startingEp and
     * lastX/Y/Z are the baselines for GAIN_EP and TRAVEL; issuedSponsorGrade keeps the sponsor
     * grade at creation for the reward check in grantReward.
     */
    public record NpcScenario(
            int id, ScenarioState state, String title, String difficulty, Objective objective,
            double target, double progress, long deadline, long duration,
            double startingEp, double lastX, double lastY, double lastZ,
            Reward reward, double rewardAmount, String rewardId, Penalty penalty,
            double penaltyAmount, boolean requested, String issuedSponsorGrade
    ) {
        /**
         * Null rewardId and issuedSponsorGrade are written as empty strings, so load reads them
         * back as "" rather than null.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putString("State", state.name());
            tag.putString("Title", title);
            tag.putString("Difficulty", difficulty);
            tag.putString("Objective", objective.name());
            tag.putDouble("Target", target);
            tag.putDouble("Progress", progress);
            tag.putLong("Deadline", deadline);
            tag.putLong("Duration", duration);
            tag.putDouble("StartingEP", startingEp);
            tag.putDouble("LastX", lastX);
            tag.putDouble("LastY", lastY);
            tag.putDouble("LastZ", lastZ);
            tag.putString("Reward", reward.name());
            tag.putDouble("RewardAmount", rewardAmount);
            tag.putString("RewardId", rewardId == null ? "" : rewardId);
            tag.putString("Penalty", penalty.name());
            tag.putDouble("PenaltyAmount", penaltyAmount);
            tag.putBoolean("Requested", requested);
            tag.putString("IssuedSponsorGrade", issuedSponsorGrade == null ? "" : issuedSponsorGrade);
            return tag;
        }

        /**
         * A missing key reads as "" and an unknown name fails Enum.valueOf with
         * IllegalArgumentException. That case returns null, so scenario() treats an unreadable
         * stored scenario as no scenario at all.
         */
        static NpcScenario load(CompoundTag tag) {
            try {
                return new NpcScenario(
                        tag.getInt("Id"),
                        ScenarioState.valueOf(tag.getString("State")),
                        tag.getString("Title"), tag.getString("Difficulty"),
                        Objective.valueOf(tag.getString("Objective")),
                        tag.getDouble("Target"), tag.getDouble("Progress"),
                        tag.getLong("Deadline"), tag.getLong("Duration"),
                        tag.getDouble("StartingEP"),
                        tag.getDouble("LastX"), tag.getDouble("LastY"), tag.getDouble("LastZ"),
                        Reward.valueOf(tag.getString("Reward")), tag.getDouble("RewardAmount"),
                        tag.getString("RewardId"), Penalty.valueOf(tag.getString("Penalty")),
                        tag.getDouble("PenaltyAmount"), tag.getBoolean("Requested"),
                        tag.getString("IssuedSponsorGrade")
                );
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        /**
         * Used on acceptance. Sets the deadline to now plus duration and resets startingEp and the
         * last position to the player's current values, so GAIN_EP and TRAVEL count from
         * acceptance, not from the offer. Progress carries over unchanged.
         */
        NpcScenario withState(ScenarioState value, ServerPlayer player, long now) {
            return new NpcScenario(id, value, title, difficulty, objective, target, progress,
                    now + duration, duration, EnergyHelper.getBaseMaxEP(player),
                    player.getX(), player.getY(), player.getZ(),
                    reward, rewardAmount, rewardId, penalty, penaltyAmount, requested, issuedSponsorGrade);
        }

        /**
         * Keeps the deadline and the EP baseline but always moves the last position to the player.
         * TRAVEL therefore measures only the distance covered since the previous update.
         */
        NpcScenario withProgress(double value, ServerPlayer player) {
            return new NpcScenario(id, state, title, difficulty, objective, target, value,
                    deadline, duration, startingEp, player.getX(), player.getY(), player.getZ(),
                    reward, rewardAmount, rewardId, penalty, penaltyAmount, requested, issuedSponsorGrade);
        }
    }

    /**
     * Creates and attaches an empty PLAYER_PERSISTED compound on first use, so callers never get a
     * missing compound.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) root.put(PLAYER_PERSISTED, new CompoundTag());
        return root.getCompound(PLAYER_PERSISTED);
    }

    /**
     * Writes the compound back under PLAYER_PERSISTED. Every mutating method calls this after
     * editing keys.
     */
    private static void save(ServerPlayer player, CompoundTag tag) {
        player.getPersistentData().put(PLAYER_PERSISTED, tag);
    }

    /**
     * The sponsor system needs a non-null player, the config feature flag and the NPC
     * constellation gamerule all at once.
     */
    public static boolean sponsorSystemEnabled(ServerPlayer player) {
        return player != null && FeatureConfig.npcSponsorsEnabled()
                && player.level().getGameRules().getBoolean(ModGameRules.NPC_CONSTELLATIONS_SPONSER);
    }

    /**
     * hasSponsor and sponsor also return nothing while ReturnerManager reports sponsor benefits as
     * suspended. The raw and stored variants skip both gates and are used where the stored
     * contract matters regardless, such as offer generation and reset handling.
     */
    public static boolean hasSponsor(ServerPlayer player) {
        return sponsorSystemEnabled(player) && !ReturnerManager.sponsorBenefitsSuspended(player) && rawHasSponsor(player);
    }
    public static Optional<NpcConstellation> sponsor(ServerPlayer player) {
        return sponsorSystemEnabled(player) && !ReturnerManager.sponsorBenefitsSuspended(player)
                ? storedSponsor(player) : Optional.empty();
    }

    private static boolean rawHasSponsor(ServerPlayer player) {
        return !data(player).getString(PD_SPONSOR).isBlank();
    }

    /**
     * Resolves the stored id; an id unknown to NpcConstellation gives an empty result.
     */
    private static Optional<NpcConstellation> storedSponsor(ServerPlayer player) {
        return NpcConstellation.byIdOrName(data(player).getString(PD_SPONSOR));
    }
    /**
     * Clamped when read, so a missing key gives 0 and an out-of-range stored number reads as the
     * nearest bound.
     */
    public static int favor(ServerPlayer player) {
        return Math.max(MIN_FAVOR, Math.min(MAX_FAVOR, data(player).getInt(PD_FAVOR)));
    }

    /**
     * Counters are floored at 0 when read, whatever is stored.
     */
    public static int completedScenarios(ServerPlayer player) {
        return Math.max(0, data(player).getInt(PD_COMPLETED_SCENARIOS));
    }

    public static int completedNarrativeScenarios(ServerPlayer player) {
        return Math.max(0, data(player).getInt(PD_COMPLETED_NARRATIVE));
    }

    public static int completedMythicalScenarios(ServerPlayer player) {
        return Math.max(0, data(player).getInt(PD_COMPLETED_MYTHICAL));
    }

    public static long scenarioCooldownTicks(ServerPlayer player) {
        return SponsorSettings.scenarioCooldownTicks(player.getServer());
    }

    public static int scenarioCooldownSeconds(MinecraftServer server) {
        return SponsorSettings.scenarioCooldownSeconds(server);
    }

    public static long requestCooldownTicks(ServerPlayer player) {
        return SponsorSettings.requestCooldownTicks(player.getServer());
    }

    public static int requestCooldownSeconds(MinecraftServer server) {
        return SponsorSettings.requestCooldownSeconds(server);
    }

    /**
     * Stores the new value through SponsorSettings, then moves every online sponsored player with
     * no offered or active scenario to a schedule of now plus the new cooldown. For example 600
     * seconds gives 12,000 ticks, announced as "10 minutes". Players with a scenario keep their
     * schedule; offline players are caught by tickScenario, which pulls in a schedule that is
     * further off than one cooldown.
     */
    public static int setScenarioCooldown(MinecraftServer server, int seconds) {
        int updated = SponsorSettings.setScenarioCooldownSeconds(server, seconds);
        if (server != null) {
            long now = server.overworld().getGameTime();
            long ticks = updated * 20L;
            for (ServerPlayer target : server.getPlayerList().getPlayers()) {
                if (hasSponsor(target) && scenario(target) == null) {
                    CompoundTag tag = data(target);
                    scheduleNextScenarioData(target, tag, now, ticks);
                    save(target, tag);
                    target.sendSystemMessage(Component.literal(
                            "The NPC Sponsor scenario cooldown is now " + formatTicks(ticks) + ".")
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
        }
        return updated;
    }

    /**
     * 2,400 seconds is 40 minutes, the same as DEFAULT_SCENARIO_COOLDOWN.
     */
    public static int resetScenarioCooldown(MinecraftServer server) {
        return setScenarioCooldown(server, 2_400);
    }

    public static int setRequestCooldown(MinecraftServer server, int seconds) {
        return SponsorSettings.setRequestCooldownSeconds(server, seconds);
    }

    public static int resetRequestCooldown(MinecraftServer server) {
        return setRequestCooldown(server, 180);
    }

    /**
     * Any type that does not normalize to a narrative or myth prefix reads the total counter.
     */
    public static int scenarioCount(ServerPlayer player, String type) {
        return switch (normalizeScenarioCounter(type)) {
            case "narrative" -> completedNarrativeScenarios(player);
            case "mythical" -> completedMythicalScenarios(player);
            default -> completedScenarios(player);
        };
    }

    /**
     * In add mode the value is added to the stored raw count; either way the result is floored at
     * 0. Stored 3 with add -5 gives 0. The player is told the new value.
     */
    public static int setScenarioCount(ServerPlayer target, String type, int value, boolean add) {
        String normalized = normalizeScenarioCounter(type);
        String key = switch (normalized) {
            case "narrative" -> PD_COMPLETED_NARRATIVE;
            case "mythical" -> PD_COMPLETED_MYTHICAL;
            default -> PD_COMPLETED_SCENARIOS;
        };
        CompoundTag tag = data(target);
        int updated = add ? tag.getInt(key) + value : value;
        updated = Math.max(0, updated);
        tag.putInt(key, updated);
        save(target, tag);
        target.sendSystemMessage(Component.literal(
                        "Your completed " + normalized + " Constellation scenario count is now " + updated + ".")
                .withStyle(ChatFormatting.YELLOW));
        return updated;
    }

    /**
     * The prefix match accepts forms such as "narrative_scenario", "myth" and "mythical";
     * everything else counts as the total.
     */
    private static String normalizeScenarioCounter(String type) {
        String normalized = NpcConstellation.normalize(type);
        if (normalized.startsWith("narrative")) return "narrative";
        if (normalized.startsWith("myth")) return "mythical";
        return "total";
    }

    /**
     * Does nothing when the config flag is off, though the gamerule is not checked. The old value
     * is read clamped, the new value is clamped and saved, and only then are Favor unlocks
     * checked. A story event carries the size of the change and the new value. Example: 480 set to
     * 510 crosses 500, so processFavorUnlocks grants the first later reward.
     */
    public static void setFavor(ServerPlayer player, int value, boolean announce) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        int old = favor(player);
        int clamped = Math.max(MIN_FAVOR, Math.min(MAX_FAVOR, value));
        CompoundTag tag = data(player);
        tag.putInt(PD_FAVOR, clamped);
        save(player, tag);
        if (announce && old != clamped) {
            player.sendSystemMessage(Component.literal("Sponsor Favor: " + old + " -> " + clamped)
                    .withStyle(clamped >= old ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        processFavorUnlocks(player, old, clamped);
        if (clamped != old) {
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            clamped > old ? StoryEventType.SPONSOR_FAVOR_GAINED : StoryEventType.SPONSOR_FAVOR_LOST, player)
                    .value(Math.abs(clamped - old)).secondaryValue(clamped).build());
        }
    }

    /**
     * Only gains are scaled by the story Favor multiplier, rounded half up; losses pass through
     * unchanged. A gain of 10 at a 1.25 multiplier becomes 12.5, rounded to 13.
     */
    public static void addFavor(ServerPlayer player, int amount, boolean announce) {
        int adjusted = amount > 0
                ? (int) Math.round(amount * StoryEffectManager.sponsorFavorMultiplier(player))
                : amount;
        setFavor(player, favor(player) + adjusted, announce);
    }

    public static double historicalThreshold(ServerPlayer player) {
        return hasSponsor(player) ? SPONSORED_HISTORICAL_EP : 5_000_000D;
    }
    /**
     * Runs on every 20th player tick, so each step below happens once per second. Severance repair
     * runs before the Paid Service gate, and reset reconciliation runs before the enable check, so
     * both stay current while the system is off. Turning the system off drops any scenario.
     * Unsponsored players only grow offers; sponsored players get restores, scenario progress and
     * reactions.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || player.tickCount % 20 != 0) return;
        repairSeveranceOfferState(player);
        if (!PaidServiceManager.isActive(player)) return;
        reconcileCharacterReset(player);
        if (!sponsorSystemEnabled(player)) {
            if (scenario(player) != null) clearScenario(player);
            ManifestationManager.suspendForConfig(player);
            return;
        }
        if (!hasSponsor(player)) {
            maybeGenerateSpecialOffers(player);
            maybeGenerateOfferHand(player);
            return;
        }
        ensureInitialAbilities(player, false);
        ensureUnlockedFavorRewards(player);
        tickScenario(player);
        tickProgressReactions(player);
        tickReactions(player);
        ManifestationManager.tick(player);
    }

    /**
     * The first time a player is seen, only the counter is recorded; if a reset already happened
     * and an old scenario is stored, recovery is armed silently. Later, a higher counter arms
     * recovery with a message for sponsored players, or clears scheduling otherwise. A lower
     * counter returns without storing it, so later resets only count once they pass the stored
     * value.
     */
    private static void reconcileCharacterReset(ServerPlayer player) {
        CompoundTag tag = data(player);
        int current = Math.max(0, TensuraStorages.getPlayerDataFrom(player).getResetCounter());
        boolean initialized = tag.contains(PD_SEEN_RESET_COUNTER, Tag.TAG_INT);
        int previous = initialized ? Math.max(0, tag.getInt(PD_SEEN_RESET_COUNTER)) : current;
        if (!initialized) {
            tag.putInt(PD_SEEN_RESET_COUNTER, current);
            if (current > 0 && rawHasSponsor(player) && scenario(player) != null) {
                armPostResetScenarioRecovery(player, tag, false);
            }
            save(player, tag);
            return;
        }
        if (current <= previous) {
            return;
        }
        tag.putInt(PD_SEEN_RESET_COUNTER, current);
        if (rawHasSponsor(player)) {
            armPostResetScenarioRecovery(player, tag, true);
        } else {
            clearScenarioScheduling(tag);
        }
        save(player, tag);
    }

    /**
     * Removes the scenario and its timers and sets the wait flag, which makes tickScenario hold
     * back any scenario until base max EP is at least 100,000. Example: 64,000 EP gives the
     * message "Recover 36000 more EP".
     */
    private static void armPostResetScenarioRecovery(ServerPlayer player, CompoundTag tag, boolean announce) {
        clearScenarioScheduling(tag);
        tag.putBoolean(PD_POST_RESET_SCENARIO_WAIT, true);
        if (announce) {
            long missing = Math.max(0L, Math.round(POST_RESET_SCENARIO_MIN_EP
                    - EnergyHelper.getBaseMaxEP(player)));
            String suffix = missing > 0L
                    ? " Recover " + missing + " more EP to reach the 100,000 EP safety floor."
                    : " You already meet the 100,000 EP safety floor, so a replacement scenario will be issued shortly.";
            player.sendSystemMessage(Component.literal("Character reset cleared the previous incarnation's Sponsor scenario."
                    + suffix).withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * Clears only the scenario and its timers; the contract, Favor and completion counters stay.
     */
    private static void clearScenarioScheduling(CompoundTag tag) {
        tag.remove(PD_SCENARIO);
        tag.remove(PD_LOW_HP_LATCH);
        tag.remove(PD_NEXT_SCENARIO);
        tag.remove(PD_NEXT_SCENARIO_DAY);
        tag.remove(PD_LAST_REQUEST);
        tag.remove(PD_LAST_REQUEST_DAY);
    }

    /**
     * If a severance baseline exists but the reselection flag is missing and there is no contract,
     * the flag is put back. While reselecting without a sponsor, a stale exhausted flag is dropped
     * for hands below three, and a missing, non-finite or negative baseline is refilled from
     * current base max EP. The compound is saved only when something changed.
     */
    private static void repairSeveranceOfferState(ServerPlayer player) {
        CompoundTag tag = data(player);
        boolean reselection = tag.getBoolean(PD_SEVERANCE_RESELECTION);
        if (!reselection && tag.contains(PD_SEVERANCE_BASE_EP, Tag.TAG_DOUBLE) && !rawHasSponsor(player)) {
            tag.putBoolean(PD_SEVERANCE_RESELECTION, true);
            reselection = true;
            save(player, tag);
        }
        if (!reselection || rawHasSponsor(player)) {
            return;
        }

        boolean changed = false;
        int hand = Math.max(0, tag.getInt(PD_HAND));
        if (hand < 3 && tag.getBoolean(PD_EXHAUSTED)) {
            tag.remove(PD_EXHAUSTED);
            changed = true;
        }
        double baseline = tag.getDouble(PD_SEVERANCE_BASE_EP);
        if (!tag.contains(PD_SEVERANCE_BASE_EP, Tag.TAG_DOUBLE)
                || !Double.isFinite(baseline) || baseline < 0D) {
            double trueEp = EnergyHelper.getBaseMaxEP(player);
            if (Double.isFinite(trueEp) && trueEp >= 0D) {
                tag.putDouble(PD_SEVERANCE_BASE_EP, trueEp);
                changed = true;
            }
        }
        if (changed) {
            save(player, tag);
        }
    }

    /**
     * A hand still pending is rewritten in canonical form and nothing else happens. Stale ids fall
     * through to normal progression. Exhausted with fewer than three hands is treated as stale and
     * cleared. Exhausted players only get the Witch roll, and reaching three hands marks
     * exhaustion. Otherwise a new hand is drawn once base max EP reaches the current hand's
     * threshold.
     */
    private static void maybeGenerateOfferHand(ServerPlayer player) {
        CompoundTag tag = data(player);
        if (rawHasSponsor(player) || RegressorCommand.hasPermanentSponsorRecord(player)) return;
        String pendingRaw = tag.getString(PD_PENDING);
        if (!pendingRaw.isBlank()) {
            List<NpcConstellation> validPending = pendingOffers(player);
            if (validPending.isEmpty()) {
                tag.remove(PD_PENDING);
                save(player, tag);
                // Every pending id was stale; fall through to normal hand progression.
            } else {
                // The canonical string keeps only ids that still resolve, in stored order.
                // Remarking them as seen covers pending ids that never reached the seen set.
                String canonical = validPending.stream().map(NpcConstellation::id).reduce((a, b) -> a + ";" + b).orElse("");
                boolean changed = !canonical.equals(pendingRaw);
                if (markOffersTried(tag, validPending)) {
                    changed = true;
                }
                if (changed) {
                    tag.putString(PD_PENDING, canonical);
                    save(player, tag);
                }
                return;
            }
        }
        int hand = Math.max(0, tag.getInt(PD_HAND));
        if (tag.getBoolean(PD_EXHAUSTED) && hand < 3) {
            tag.remove(PD_EXHAUSTED);
            save(player, tag);
        }

        if (tag.getBoolean(PD_EXHAUSTED)) {
            maybeGenerateWitchOffer(player, tag);
            return;
        }
        if (hand >= 3) {
            tag.putBoolean(PD_EXHAUSTED, true);
            save(player, tag);
            return;
        }


        double ep = EnergyHelper.getBaseMaxEP(player);
        double threshold;
        // Severance thresholds are relative to base max EP at the seal. A seal at 2,000,000 puts
        // the hands at 2,000,000, 2,100,000 and 2,300,000, matching the "another 100,000" then
        // "another 200,000" wording in declineOffer.
        if (tag.getBoolean(PD_SEVERANCE_RESELECTION)) {
            double baseline = Math.max(0D, tag.getDouble(PD_SEVERANCE_BASE_EP));
            threshold = hand == 0 ? baseline : hand == 1 ? baseline + 100_000D : baseline + 300_000D;
        } else {
            threshold = hand == 0 ? FIRST_HAND_EP : hand == 1 ? SECOND_HAND_EP : FINAL_HAND_EP;
        }
        if (ep < threshold) return;

        // The first hand after a seal is fixed at three offers. Any other hand is sized by play
        // time since the window opened. A missing start value reads 0, so the whole play time
        // counts: 20,000 ticks gives 4 offers and anything over 72,000 gives 2.
        int count;
        if (tag.getBoolean(PD_SEVERANCE_RESELECTION) && hand == 0) {
            count = 3;
        } else {
            int playTime = currentPlayTime(player);
            int startedAt = Math.max(0, tag.getInt(PD_HAND_START_PLAYTIME));
            int elapsed = Math.max(0, playTime - startedAt);
            count = offerCountForElapsedPlaytime(elapsed);
        }
        tag.putInt(PD_OFFER_COUNT, count);
        // Seen ids are excluded. If nothing remains to draw, offers are treated as exhausted
        // rather than leaving an empty hand.
        List<NpcConstellation> offers = drawOffers(player, count, hand, parseSet(tag.getString(PD_SEEN)));
        if (offers.isEmpty()) {
            tag.putBoolean(PD_EXHAUSTED, true);
            save(player, tag);
            return;
        }
        markOffersTried(tag, offers);
        String joined = offers.stream()
                .map(NpcConstellation::id)
                .reduce((a, b) -> a + ";" + b)
                .orElse("");
        tag.putString(PD_PENDING, joined);
        save(player, tag);
        notifyNewSponsorHand(player);
    }

    /**
     * Checks the two special offers for players without any sponsor record. Each is granted once,
     * guarded by its flag, and is added to whatever hand is already pending.
     */
    private static void maybeGenerateSpecialOffers(ServerPlayer player) {
        if (rawHasSponsor(player) || RegressorCommand.hasPermanentSponsorRecord(player)) return;
        CompoundTag tag = data(player);

        // Ceaseless Maelstrom: every listed water skill mastered and at least one raid won.
        if (!tag.getBoolean(PD_MAELSTROM_OFFERED) && masteredWaterCanon(player)
                && player.getStats().getValue(Stats.CUSTOM, Stats.RAID_WIN) > 0) {
            appendSpecialOffer(player, tag, NpcConstellation.CEASELESS_MAELSTROM, PD_MAELSTROM_OFFERED,
                    "Every mastered current answers at once. The Ceaseless Maelstrom has offered sponsorship.");
        }

        // Emperor of Heroes: stay awake, at or below 20% HP, targeted by ten or more mobs,
        // within six blocks of the starting point for 400 ticks.
        if (tag.getBoolean(PD_EMPEROR_OFFERED)) {
            return;
        }
        // Counts living mobs within 20 blocks of the player's bounding box whose current target is
        // this player.
        long now = player.level().getGameTime();
        List<Mob> attackers = player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(20.0D), other -> other.isAlive()
                        && other.getTarget() == player);
        // All three conditions must hold on the same check. Any miss removes the start time, so
        // the 400 ticks must pass in one unbroken stretch.
        boolean trial = !player.isSleeping()
                && player.getHealth() <= player.getMaxHealth() * 0.20F && attackers.size() >= 10;
        if (!trial) {
            tag.remove(PD_EMPEROR_TRIAL_START);
            save(player, tag);
            return;
        }
        // The first qualifying check only records the start time and position, so completion is
        // judged on a later second.
        if (!tag.contains(PD_EMPEROR_TRIAL_START, Tag.TAG_LONG)) {
            tag.putLong(PD_EMPEROR_TRIAL_START, now);
            tag.putDouble(PD_EMPEROR_TRIAL_X, player.getX());
            tag.putDouble(PD_EMPEROR_TRIAL_Y, player.getY());
            tag.putDouble(PD_EMPEROR_TRIAL_Z, player.getZ());
            save(player, tag);
            return;
        }
        Vec3 origin = new Vec3(tag.getDouble(PD_EMPEROR_TRIAL_X), tag.getDouble(PD_EMPEROR_TRIAL_Y),
                tag.getDouble(PD_EMPEROR_TRIAL_Z));
        // 36 is six blocks squared, the squared distance from the recorded starting point.
        if (player.position().distanceToSqr(origin) > 36.0D) {
            tag.remove(PD_EMPEROR_TRIAL_START);
            save(player, tag);
            return;
        }
        // 400 ticks is 20 seconds of game time. Because tick runs once per second, the offer
        // appears on the first check at or after that.
        if (now - tag.getLong(PD_EMPEROR_TRIAL_START) >= 400L) {
            appendSpecialOffer(player, tag, NpcConstellation.EMPEROR_OF_HEROES, PD_EMPEROR_OFFERED,
                    "You held the line at death's edge. The Emperor of Heroes has offered sponsorship.");
        }
    }

    /**
     * All five listed skills must be learned and mastered; one that is missing or unmastered fails
     * the test.
     */
    private static boolean masteredWaterCanon(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (String raw : List.of("tensura:water", "tensura:water_cutter", "tensura:acid_rain",
                "tensura:blizzard", "tensura:megiddo")) {
            ResourceLocation id = ResourceLocation.parse(raw);
            Optional<ManasSkillInstance> learned = storage.getSkill(id);
            if (learned.isEmpty() || !learned.get().isMastered(player)) return false;
        }
        return true;
    }

    /**
     * If the constellation was already seen, only the flag is set, so the offer is never retried.
     * Otherwise it is merged into the pending hand without duplicates, the hand is shuffled and
     * marked seen, and the trial start is removed. The hand counter is left alone, so the special
     * offer does not use up one of the three hands.
     */
    private static void appendSpecialOffer(ServerPlayer player, CompoundTag tag,
                                           NpcConstellation constellation, String flag, String message) {
        Set<String> alreadyTried = parseSet(tag.getString(PD_SEEN));
        if (alreadyTried.contains(constellation.id())) {
            tag.putBoolean(flag, true);
            tag.remove(PD_EMPEROR_TRIAL_START);
            save(player, tag);
            return;
        }
        List<String> ids = new ArrayList<>();
        for (NpcConstellation offer : pendingOffers(player)) if (!ids.contains(offer.id())) ids.add(offer.id());
        if (!ids.contains(constellation.id())) ids.add(constellation.id());
        shuffle(player, ids);
        markOffersTried(tag, List.of(constellation));
        tag.putString(PD_PENDING, String.join(";", ids));
        tag.putBoolean(flag, true);
        tag.remove(PD_EMPEROR_TRIAL_START);
        save(player, tag);
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE));
        notifyNewSponsorHand(player);
    }

    /**
     * Replaces the whole pending hand with only the Witch and marks the random roll resolved, so
     * the natural 2.5% check cannot also fire. It refuses if she was ever shown before or if
     * Return by Death is unavailable to this player.
     */
    public static int forceWitchOffer(CommandSourceStack admin, ServerPlayer player) {
        if (player == null) return 0;
        if (!PaidServiceManager.isActive(player)) return fail(admin, "Satella's Sponsor offer is unavailable before the Paid Service begins.");
        if (!FeatureConfig.npcSponsorsEnabled()) return fail(admin, "NPC Sponsors are disabled by server config.");
        if (rawHasSponsor(player) || RegressorCommand.permanentSponsorOf(player).isPresent()) {
            return fail(admin, "That player already has a Sponsor.");
        }
        if (!ReturnByDeathManager.isAuthorityAvailableFor(player)) {
            return fail(admin, "Return by Death is currently owned by another existence in this world.");
        }
        CompoundTag tag = data(player);
        if (parseSet(tag.getString(PD_SEEN)).contains(NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id())) {
            return fail(admin, "That Constellation has already appeared in that player's Sponsor offers.");
        }
        tag.putBoolean(PD_WITCH_ROLL_RESOLVED, true);
        tag.putString(PD_PENDING, NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id());
        tag.putBoolean(PD_WITCH_SPECIAL_OFFER, true);
        markOffersTried(tag, List.of(NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD));
        save(player, tag);
        notifyNewSponsorHand(player);
        return 1;
    }

    /**
     * A one-time roll for players who refused all three hands, have at least 1,000,000 base max EP
     * and may still take Return by Death. The resolved flag is saved before the outcome, so a
     * miss, or an earlier sighting of the Witch, uses up the roll for good.
     */
    private static void maybeGenerateWitchOffer(ServerPlayer player, CompoundTag tag) {
        if (tag.getInt(PD_HAND) < 3
                || tag.getBoolean(PD_WITCH_ROLL_RESOLVED)
                || EnergyHelper.getBaseMaxEP(player) < 1_000_000D
                || rawHasSponsor(player) || RegressorCommand.permanentSponsorOf(player).isPresent()
                || !ReturnByDeathManager.isAuthorityAvailableFor(player)) return;
        tag.putBoolean(PD_WITCH_ROLL_RESOLVED, true);
        if (parseSet(tag.getString(PD_SEEN)).contains(NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id())) {
            save(player, tag);
            return;
        }
        if (player.getRandom().nextDouble() < 0.025D) {
            tag.putString(PD_PENDING, NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id());
            tag.putBoolean(PD_WITCH_SPECIAL_OFFER, true);
            markOffersTried(tag, List.of(NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD));
            save(player, tag);
            notifyNewSponsorHand(player);
        } else {
            save(player, tag);
            player.sendSystemMessage(Component.literal(
                    "For a moment, something beyond the sponsor selection watched you. Then the presence vanished.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }


    private static int currentPlayTime(ServerPlayer player) {
        return Math.max(0, player.getStats().getValue(Stats.CUSTOM, Stats.PLAY_TIME));
    }

    /**
     * Each limit is inclusive: exactly 18,000 ticks still gives five offers.
     */
    private static int offerCountForElapsedPlaytime(int elapsedTicks) {
        if (elapsedTicks <= FIVE_OFFER_TIME) return 5;
        if (elapsedTicks <= FOUR_OFFER_TIME) return 4;
        if (elapsedTicks <= THREE_OFFER_TIME) return 3;
        return 2;
    }

    /**
     * Pity slots: the second hand (index 1) gets one if it has at least three offers; the final
     * hand gets two for three or more offers, or one for exactly two. The slot flags are shuffled,
     * then each slot picks a grade and a weighted constellation. Each pick is removed from the
     * pool, so a hand has no repeats and can end short when candidates run out. Example: final
     * hand of four gives flags [pity, pity, standard, standard] in random order.
     */
    private static List<NpcConstellation> drawOffers(ServerPlayer player, int count, int hand, Set<String> excluded) {
        int pitySlots = hand == 1 && count >= 3 ? 1 : hand == 2 ? (count >= 3 ? 2 : count == 2 ? 1 : 0) : 0;
        List<Boolean> pityBySlot = new ArrayList<>();
        for (int i = 0; i < count; i++) pityBySlot.add(i < pitySlots);
        shuffle(player, pityBySlot);

        List<NpcConstellation> result = new ArrayList<>();
        Set<String> unavailable = new LinkedHashSet<>(excluded);
        for (boolean pity : pityBySlot) {
            SponsorGradeOdds odds = pity
                    ? (hand == 1 ? SECOND_HAND_PITY_ODDS : FINAL_HAND_PITY_ODDS)
                    : STANDARD_SPONSOR_ODDS;
            List<NpcConstellation> available = new ArrayList<>();
            for (NpcConstellation value : NpcConstellation.values()) {
                // Constellations with weight 0 are never drawn here; they reach players only
                // through the special-offer paths.
                if (value.weight() > 0.0D && !unavailable.contains(value.id())) available.add(value);
            }
            if (available.isEmpty()) break;
            NpcConstellation.Grade grade = chooseGrade(player, available, odds);
            List<NpcConstellation> gradePool = available.stream().filter(value -> value.grade() == grade).toList();
            NpcConstellation selected = weightedConstellation(player, gradePool);
            if (selected == null) break;
            result.add(selected);
            unavailable.add(selected.id());
        }
        shuffle(player, result);
        return result;
    }

    /**
     * Weights are renormalized over the grades still available. With no Myth candidates left under
     * standard odds, the roll falls in [0, 0.975): below 0.75 gives Historical, the rest
     * Narrative. The final return covers a roll that rounding leaves at or above the total.
     */
    private static NpcConstellation.Grade chooseGrade(ServerPlayer player, List<NpcConstellation> available,
                                                       SponsorGradeOdds odds) {
        List<NpcConstellation.Grade> grades = new ArrayList<>();
        double total = 0.0D;
        for (NpcConstellation.Grade grade : NpcConstellation.Grade.values()) {
            if (available.stream().anyMatch(value -> value.grade() == grade)) {
                grades.add(grade);
                total += odds.forGrade(grade);
            }
        }
        double roll = player.getRandom().nextDouble() * total;
        for (NpcConstellation.Grade grade : grades) {
            roll -= odds.forGrade(grade);
            if (roll < 0.0D) return grade;
        }
        return grades.get(grades.size() - 1);
    }

    /**
     * Each candidate's weight is multiplied by its star-stream affinity for the player. If every
     * product is 0 the roll stays at 0, never drops below it, and the last candidate is returned.
     */
    private static NpcConstellation weightedConstellation(ServerPlayer player, List<NpcConstellation> pool) {
        if (pool.isEmpty()) return null;
        double total = pool.stream().mapToDouble(candidate -> candidate.weight()
                * NpcStarStreamManager.sponsorAffinity(player, candidate)).sum();
        double roll = player.getRandom().nextDouble() * total;
        for (NpcConstellation candidate : pool) {
            roll -= candidate.weight() * NpcStarStreamManager.sponsorAffinity(player, candidate);
            if (roll < 0.0D) return candidate;
        }
        return pool.get(pool.size() - 1);
    }

    /**
     * Fisher–Yates shuffle in place, using the player's random source so all sponsor draws share
     * one generator.
     */
    private static <T> void shuffle(ServerPlayer player, List<T> values) {
        for (int i = values.size() - 1; i > 0; i--) {
            int other = player.getRandom().nextInt(i + 1);
            T value = values.get(i);
            values.set(i, values.get(other));
            values.set(other, value);
        }
    }

    /**
     * Adds the ids to the seen set and rewrites the stored string only when at least one was new.
     * The return value tells callers whether a save is needed.
     */
    private static boolean markOffersTried(CompoundTag tag, Iterable<NpcConstellation> offers) {
        Set<String> tried = parseSet(tag.getString(PD_SEEN));
        boolean changed = false;
        for (NpcConstellation offer : offers) changed |= tried.add(offer.id());
        if (changed) tag.putString(PD_SEEN, String.join(";", tried));
        return changed;
    }

    public static void notifyNewSponsorHand(ServerPlayer player) {
        if (player == null) return;
        player.sendSystemMessage(Component.literal(
                        "A new Sponsor hand has appeared. Open Sponsors & Constellations to view it.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Returns the number of pending offers, or 0 with a message that separates three refused hands
     * still waiting for the Witch roll (with the EP still missing), a roll already used, and no
     * offers.
     */
    public static int listOffers(ServerPlayer player) {
        if (!FeatureConfig.npcSponsorsEnabled()) return fail(player, "NPC Sponsors are disabled by server config.");
        List<NpcConstellation> offers = pendingOffers(player);
        if (offers.isEmpty()) {
            CompoundTag tag = data(player);
            if (tag.getBoolean(PD_EXHAUSTED) && !tag.getBoolean(PD_WITCH_ROLL_RESOLVED)) {
                long remaining = Math.max(0L, 1_000_000L - Math.round(EnergyHelper.getBaseMaxEP(player)));
                return fail(player, remaining > 0L
                        ? "All three sponsor hands were refused. Reach 1,000,000 EP for the final one-time 2.5% Myth-grade offer check ("
                            + remaining + " EP remaining)."
                        : "All three sponsor hands were refused. The final one-time 2.5% Myth-grade offer check is being resolved.");
            }
            return fail(player, tag.getBoolean(PD_EXHAUSTED)
                    ? "Your final sponsor hand and its one-time Myth-grade check have passed. Only an administrator can reset them."
                    : "You currently have no NPC Sponsor offers.");
        }
        player.sendSystemMessage(Component.literal(
                        "You have " + offers.size() + " Sponsor offer(s). Open Sponsors & Constellations to view them.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return offers.size();
    }

    /**
     * An offer matches by normalized id or by display name ignoring case, the same rule
     * acceptOffer and declineOffer use.
     */
    public static int viewOffer(ServerPlayer player, String raw) {
        if (!FeatureConfig.npcSponsorsEnabled()) return fail(player, "NPC Sponsors are disabled by server config.");
        Optional<NpcConstellation> offer = pendingOffers(player).stream()
                .filter(value -> value.id().equals(NpcConstellation.normalize(raw))
                        || value.displayName().equalsIgnoreCase(raw))
                .findFirst();
        if (offer.isEmpty()) return fail(player, "That constellation is not in your current sponsor hand.");
        player.sendSystemMessage(Component.literal(
                        "That offer is available in Sponsors & Constellations.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * After the checks, the contract id is stored, every offer and severance key is cleared, Favor
     * and reward stage start at 0, and the first scenario is scheduled one full cooldown ahead.
     * Progress baselines are taken after the save, so skills already mastered and awakenings
     * already held do not later count as new Favor gains.
     */
    public static int acceptOffer(ServerPlayer player, String raw) {
        if (FourTigerSuppressionManager.deny(player)) return 0;
        if (!sponsorSystemEnabled(player)) {
            return fail(player, "NPC Constellation Sponsors are disabled by gamerule or server config.");
        }
        if (rawHasSponsor(player)) return fail(player, "Your NPC Sponsor contract is already permanent.");
        if (RegressorCommand.hasPermanentSponsorRecord(player)) {
            return fail(player, "You already have a player constellation Sponsor.");
        }
        Optional<NpcConstellation> selected = pendingOffers(player).stream()
                .filter(value -> value.id().equals(NpcConstellation.normalize(raw))
                        || value.displayName().equalsIgnoreCase(raw))
                .findFirst();
        if (selected.isEmpty()) return fail(player, "That constellation is not in your current sponsor hand.");

        NpcConstellation constellation = selected.get();
        if (constellation == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD
                && !ReturnByDeathManager.isAuthorityAvailableFor(player)) {
            return fail(player, "Return by Death was claimed by another existence before this contract could be accepted.");
        }
        CompoundTag tag = data(player);
        markOffersTried(tag, List.of(constellation));
        tag.putString(PD_SPONSOR, constellation.id());
        CosmicAwakeningManager.markPreviousSponsor(player);
        tag.remove(PD_PENDING);
        tag.remove(PD_SEVERANCE_RESELECTION);
        tag.remove(PD_SEVERANCE_BASE_EP);
        tag.remove(PD_HAND_START_PLAYTIME);
        tag.remove(PD_OFFER_COUNT);
        tag.remove(PD_WITCH_SPECIAL_OFFER);
        tag.putInt(PD_FAVOR, 0);
        tag.putInt(PD_REWARD_STAGE, 0);
        scheduleNextScenarioData(player, tag, player.level().getGameTime(), scenarioCooldownTicks(player));
        save(player, tag);
        initializeProgressBaselines(player);
        ensureInitialAbilities(player, true);
        player.sendSystemMessage(Component.literal("Your permanent contract with the "
                        + constellation.grade().display() + " constellation '"
                        + constellation.displayName() + "' has been established.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(Component.literal("Your natural Historical-grade ascension threshold is now "
                        + "7,500,000 EP.")
                .withStyle(ChatFormatting.DARK_AQUA));
        // A major reaction, so the reaction cooldown cannot hide the greeting.
        react(player, Reaction.GENERAL, true);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_ACCEPTED, player)
                .unique(constellation.id()).text("sponsor", constellation.id()).build());
        StarStreamManager.recordSponsorBreach(player);
        return 1;
    }

    public static boolean acceptBanquetContract(ServerPlayer player, NpcConstellation constellation) {
        return acceptBanquetContract(player, constellation, 0);
    }

    /**
     * Accepts only when the player has no contract at all; otherwise returns false and changes
     * nothing.
     */
    public static boolean acceptBanquetContract(ServerPlayer player, NpcConstellation constellation, int startingFavor) {
        if (!canAcceptBanquetContract(player, constellation, false)) return false;
        establishBanquetContract(player, constellation, startingFavor);
        return true;
    }

    /**
     * With replacing, the player must already have a stored sponsor different from the new one;
     * without it, the player must have none. Either way a player-constellation sponsor record,
     * Four Tiger suppression or a disabled system refuses, and the Witch also needs Return by
     * Death to be available.
     */
    public static boolean canAcceptBanquetContract(ServerPlayer player, NpcConstellation constellation,
                                                   boolean replacing) {
        if (player == null || constellation == null || !sponsorSystemEnabled(player)
                || RegressorCommand.hasPermanentSponsorRecord(player)
                || FourTigerSuppressionManager.deny(player)) return false;
        Optional<NpcConstellation> current = storedSponsor(player);
        if (replacing ? current.isEmpty() || current.get() == constellation : rawHasSponsor(player)) {
            return false;
        }
        return constellation != NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD
                || ReturnByDeathManager.isAuthorityAvailableFor(player);
    }

    /**
     * The previous sponsor's granted abilities are removed and all its data cleared (Favor, stage,
     * counters, scenario) before the new contract is set up, so nothing of the old bond carries
     * over except the starting Favor passed in.
     */
    public static boolean switchBanquetContract(ServerPlayer player, NpcConstellation constellation,
                                                int startingFavor) {
        if (!canAcceptBanquetContract(player, constellation, true)) return false;
        NpcConstellation previous = storedSponsor(player).orElseThrow();
        revokeCurrentSponsorBenefits(player);
        clearSponsorData(player);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_BROKEN, player)
                .unique(previous.id()).text("sponsor", previous.id()).build());
        establishBanquetContract(player, constellation, startingFavor);
        return true;
    }

    /**
     * Like acceptOffer, but Favor starts at the given value, clamped, the accepted constellation
     * is not added to the seen set, and no threshold message or greeting reaction is sent.
     */
    private static void establishBanquetContract(ServerPlayer player, NpcConstellation constellation,
                                                 int startingFavor) {
        CompoundTag tag = data(player);
        tag.putString(PD_SPONSOR, constellation.id());
        CosmicAwakeningManager.markPreviousSponsor(player);
        tag.remove(PD_PENDING);
        tag.remove(PD_SEVERANCE_RESELECTION);
        tag.remove(PD_SEVERANCE_BASE_EP);
        tag.remove(PD_HAND_START_PLAYTIME);
        tag.remove(PD_OFFER_COUNT);
        tag.remove(PD_WITCH_SPECIAL_OFFER);
        tag.putInt(PD_FAVOR, Math.max(MIN_FAVOR, Math.min(MAX_FAVOR, startingFavor)));
        tag.putInt(PD_REWARD_STAGE, 0);
        scheduleNextScenarioData(player, tag, player.level().getGameTime(),
                scenarioCooldownTicks(player));
        save(player, tag);
        initializeProgressBaselines(player);
        ensureInitialAbilities(player, true);
        player.sendSystemMessage(Component.literal("The Constellation " + constellation.displayName()
                        + " accepted your permanent Banquet contract.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_ACCEPTED, player)
                .unique(constellation.id()).text("sponsor", constellation.id()).build());
        StarStreamManager.recordSponsorBreach(player);
    }

    /**
     * Declining the Witch's special offer removes the whole pending hand without advancing the
     * hand counter. Any other decline removes one offer; when the last is gone the hand counter
     * rises, the play-time window restarts, and the third refusal marks exhaustion. Afterwards the
     * next hand is tried at once, so a player already past the next threshold sees it immediately.
     */
    public static int declineOffer(ServerPlayer player, String raw) {
        if (!FeatureConfig.npcSponsorsEnabled()) return fail(player, "NPC Sponsors are disabled by server config.");
        List<NpcConstellation> offers = pendingOffers(player);
        Optional<NpcConstellation> selected = offers.stream()
                .filter(value -> value.id().equals(NpcConstellation.normalize(raw))
                        || value.displayName().equalsIgnoreCase(raw))
                .findFirst();
        if (selected.isEmpty()) return fail(player, "That constellation is not in your current sponsor hand.");
        // pendingOffers builds a new list, so this removal only edits the local copy that is
        // written back below.
        offers.remove(selected.get());
        CompoundTag tag = data(player);
        markOffersTried(tag, List.of(selected.get()));
        if (selected.get() == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD
                && tag.getBoolean(PD_WITCH_SPECIAL_OFFER)) {
            tag.remove(PD_PENDING);
            tag.remove(PD_WITCH_SPECIAL_OFFER);
            save(player, tag);
            player.sendSystemMessage(Component.literal(
                            "You refused the Witch Who Consumed Half the World. Her hand will not return in this life.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SPONSOR_REJECTED, player)
                    .unique(selected.get().id()).text("sponsor", selected.get().id()).build());
            return 1;
        }
        tag.putString(PD_PENDING, offers.stream().map(NpcConstellation::id).reduce((a, b) -> a + ";" + b).orElse(""));
        player.sendSystemMessage(Component.literal("You declined " + selected.get().displayName() + "'s offer.")
                .withStyle(ChatFormatting.GRAY));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SPONSOR_REJECTED, player)
                .unique(selected.get().id()).text("sponsor", selected.get().id()).build());
        if (offers.isEmpty()) {
            int nextHand = tag.getInt(PD_HAND) + 1;
            tag.putInt(PD_HAND, nextHand);
            tag.remove(PD_OFFER_COUNT);
            tag.putInt(PD_HAND_START_PLAYTIME, currentPlayTime(player));
            if (nextHand >= 3) {
                tag.putBoolean(PD_EXHAUSTED, true);
                StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SPONSOR_REJECTED, player)
                        .unique("all_three_hands").flag("all_three_hands", true).build());
            } else if (tag.getBoolean(PD_SEVERANCE_RESELECTION)) {
                // Severance replacement hands need 100,000 more EP for the second hand and 200,000
                // more for the third, which matches the baseline offsets of +100,000 and +300,000.
                long needed = nextHand == 1 ? 100_000L : 200_000L;
                player.sendSystemMessage(Component.literal("Gain another " + needed + " EP for the next replacement hand. Reaching it within 15 active minutes gives the maximum five offers.")
                        .withStyle(ChatFormatting.YELLOW));
            } else {
                double next = nextHand == 1 ? SECOND_HAND_EP : FINAL_HAND_EP;
                player.sendSystemMessage(Component.literal("A new sponsor hand may appear when you reach "
                                + Math.round(next) + " EP. Reaching it within 15 active minutes gives the maximum five offers.")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
        save(player, tag);
        if (offers.isEmpty() && !tag.getBoolean(PD_EXHAUSTED)) maybeGenerateOfferHand(player);
        return 1;
    }

    /**
     * Names match the raw id or display name ignoring case, without normalization. All sponsor
     * data is cleared first, so Favor, stage and counters restart from missing keys. Unlike
     * acceptOffer this does not check the enable flags or the seen set.
     */
    public static int adminAssign(CommandSourceStack admin, ServerPlayer target, String name) {
        Optional<NpcConstellation> npc = Arrays.stream(NpcConstellation.values())
                .filter(value -> value.id().equalsIgnoreCase(name)
                        || value.displayName().equalsIgnoreCase(name))
                .findFirst();
        if (npc.isEmpty()) return fail(admin, "Unknown NPC Constellation: " + name);
        if (RegressorCommand.hasPermanentSponsorRecord(target)) {
            return fail(admin, "Remove the player Sponsor contract before assigning an NPC Sponsor.");
        }
        if (npc.get() == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD
                && !ReturnByDeathManager.isAuthorityAvailableFor(target)) {
            return fail(admin, "Return by Death is already claimed.");
        }
        clearSponsorData(target);
        CompoundTag tag = data(target);
        tag.putString(PD_SPONSOR, npc.get().id());
        CosmicAwakeningManager.markPreviousSponsor(target);
        scheduleNextScenarioData(target, tag, target.level().getGameTime(), scenarioCooldownTicks(target));
        save(target, tag);
        initializeProgressBaselines(target);
        ensureInitialAbilities(target, true);
        target.sendSystemMessage(Component.literal(
                "Your Sponsor is now " + npc.get().displayName() + "."));
        return 1;
    }

    /**
     * Grants the union of the constellation's initial, later and Stigma abilities. The
     * "Constellation Kit" source lets grantAbilityByQuery bypass the Four Tiger block. Any granted
     * id whose path starts with "stigma_" is then authorized through CosmicStigmaAuthority.
     */
    public static int adminKit(CommandSourceStack admin, ServerPlayer target, String name) {
        if (!CosmicAwakeningManager.isAwakened(target)) {
            return fail(admin, "ConstellationKit requires an awakened Constellation or Demon King.");
        }
        Optional<NpcConstellation> npc = Arrays.stream(NpcConstellation.values())
                .filter(value -> value.id().equalsIgnoreCase(name)
                        || value.displayName().equalsIgnoreCase(name))
                .findFirst();
        if (npc.isEmpty()) return fail(admin, "Unknown NPC Constellation: " + name);
        LinkedHashSet<String> abilities = new LinkedHashSet<>(npc.get().initialAbilities());
        abilities.addAll(npc.get().laterRewards());
        abilities.addAll(stigmaIds(npc.get()));
        for (String ability : abilities) {
            grantAbilityByQuery(target, ability, "Constellation Kit", true);
            resolveAbility(ability).ifPresent(id -> {
                if (id.getPath().startsWith("stigma_")
                        && SkillAPI.getSkillsFrom(target).getSkill(id).isPresent()) {
                    CosmicStigmaAuthority.authorize(target, id);
                }
            });
        }
        return 1;
    }

    /**
     * Clears contract and offer data but keeps the seen set and abilities already granted, as the
     * message states.
     */
    public static int reset(ServerPlayer target) {
        clearSponsorData(target);
        target.sendSystemMessage(Component.literal(
                        "Your NPC Sponsor selection and contract data were reset by an administrator. "
                                + "Previously shown Sponsor options remain unavailable; previously granted abilities were not removed.")
                .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Works only if there is a contract, a hand in progress, exhaustion or a pending hand. The
     * cost is 5% of current EP: 1,000,000 EP costs 50,000 and leaves 950,000. The severance
     * baseline is base max EP, not current EP. Hand progression restarts at 0 with a fixed
     * three-offer first hand, and maybeGenerateOfferHand then draws it once base max EP is at or
     * above that baseline.
     */
    public static boolean resetWithSeveranceSeal(ServerPlayer target) {
        CompoundTag current = data(target);
        Optional<NpcConstellation> severedSponsor = storedSponsor(target);
        boolean hasSelection = rawHasSponsor(target) || current.getInt(PD_HAND) > 0
                || current.getBoolean(PD_EXHAUSTED) || !current.getString(PD_PENDING).isBlank();
        if (!hasSelection) {
            target.sendSystemMessage(Component.literal(
                    "You have no NPC Sponsor contract or exhausted Sponsor selection to reset.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        double epBefore = Math.max(0D, existence.getEP());
        double baseEpAtSeverance = Math.max(0D, EnergyHelper.getBaseMaxEP(target));
        double epCost = epBefore * 0.05D;
        // Magicule is set to 0 before the bond is broken and again after the effect changes below,
        // so the seal ends with empty magicule.
        existence.setMagicule(0D);
        existence.markDirty();

        revokeCurrentSponsorBenefits(target);
        clearSponsorData(target);
        severedSponsor.ifPresent(value -> StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.CONTRACT_BROKEN, target)
                .unique(value.id()).text("sponsor", value.id()).build()));
        double epAfter = Math.max(0D, epBefore - epCost);
        existence.setEP(epAfter);
        existence.markDirty();
        CompoundTag resetTag = data(target);
        resetTag.putBoolean(PD_SEVERANCE_RESELECTION, true);
        resetTag.putDouble(PD_SEVERANCE_BASE_EP, baseEpAtSeverance);
        resetTag.putInt(PD_HAND, 0);
        resetTag.putInt(PD_OFFER_COUNT, 3);
        resetTag.putInt(PD_HAND_START_PLAYTIME, currentPlayTime(target));
        resetTag.remove(PD_EXHAUSTED);
        resetTag.remove(PD_PENDING);
        save(target, resetTag);
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION));
        // Regeneration for 20 ticks at amplifier 255, not ambient, without particles, with its
        // icon shown.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION), 20, 255, false, false, true));
        existence.setMagicule(0D);
        existence.markDirty();

        target.sendSystemMessage(Component.literal(
                        "The Sponsor Severance Seal ended your NPC Sponsor bond and restarted offer progression at a cost of "
                                + Math.round(epCost) + " EP. Previously shown Constellations remain unavailable. "
                                + "A fresh three-Constellation hand is being drawn now; gain another 100,000 EP for the second hand "
                                + "and another 200,000 EP for the final hand. Later hand sizes depend on active time: five offers at 15 minutes or faster.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        maybeGenerateOfferHand(target);
        return true;
    }

    /**
     * Keys not listed stay: the seen offers, the Maelstrom, Emperor and sword flags, and the reset
     * counter. Clearing therefore never makes an offered constellation or a special offer
     * available again.
     */
    private static void clearSponsorData(ServerPlayer target) {
        ManifestationManager.clearForReset(target);
        // Clears contract, offer, Favor and scenario data; previously bestowed
        // abilities are not removed here.
        CompoundTag tag = data(target);
        for (String key : List.of(PD_SPONSOR, PD_HAND, PD_PENDING, PD_EXHAUSTED, PD_OFFER_COUNT,
                PD_HAND_START_PLAYTIME, PD_FAVOR, PD_LAST_REACTION, PD_NEXT_SCENARIO, PD_NEXT_SCENARIO_DAY,
                PD_LAST_REQUEST, PD_LAST_REQUEST_DAY, PD_REWARD_STAGE, PD_SCENARIO_SERIAL, PD_SCENARIO,
                PD_LOW_HP_LATCH, PD_MASTERED_SKILLS, PD_AWAKENING_FLAGS, PD_COMPLETED_SCENARIOS,
                PD_COMPLETED_NARRATIVE, PD_COMPLETED_MYTHICAL, PD_SEVERANCE_RESELECTION,
                PD_SEVERANCE_BASE_EP, PD_WITCH_ROLL_RESOLVED, PD_WITCH_SPECIAL_OFFER,
                PD_POST_RESET_SCENARIO_WAIT)) {
            tag.remove(key);
        }
        save(target, tag);
    }

    /**
     * Forgets every skill in the current sponsor's initial, later and Stigma lists that the player
     * holds, including one the player got some other way. Storage is marked dirty only if
     * something was removed.
     */
    private static void revokeCurrentSponsorBenefits(ServerPlayer target) {
        Optional<NpcConstellation> currentSponsor = storedSponsor(target);
        if (currentSponsor.isEmpty()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        LinkedHashSet<String> rewards = new LinkedHashSet<>();
        rewards.addAll(currentSponsor.get().initialAbilities());
        rewards.addAll(currentSponsor.get().laterRewards());
        rewards.addAll(stigmaIds(currentSponsor.get()));
        boolean changed = false;
        for (String reward : rewards) {
            Optional<ResourceLocation> id = resolveAbility(reward);
            if (id.isPresent() && storage.getSkill(id.get()).isPresent()) {
                storage.forgetSkill(id.get());
                changed = true;
            }
        }
        if (changed) storage.markDirty();
    }

    /**
     * Empty while the system is disabled. Ids that no longer resolve are skipped, and the caller
     * gets a new mutable list.
     */
    public static List<NpcConstellation> pendingOffers(ServerPlayer player) {
        if (!sponsorSystemEnabled(player)) return List.of();
        List<NpcConstellation> result = new ArrayList<>();
        for (String id : parseSet(data(player).getString(PD_PENDING))) {
            NpcConstellation.byIdOrName(id).ifPresent(result::add);
        }
        return result;
    }

    public static CompletableFuture<Suggestions> suggestPending(ServerPlayer player, SuggestionsBuilder builder) {
        for (NpcConstellation offer : pendingOffers(player)) builder.suggest(offer.id(), Component.literal(offer.displayName()));
        return builder.buildFuture();
    }

    /**
     * Suggestions follow the typed prefix: "item:" lists whitelisted non-air items only when the
     * item-request gamerule is on; "skill:" lists registered skills allowed by the Unique and
     * Ultimate gamerules; otherwise the top-level keywords are offered.
     */
    public static CompletableFuture<Suggestions> suggestRewards(ServerPlayer player, SuggestionsBuilder builder) {
        if (!hasSponsor(player)) return builder.buildFuture();
        String remaining = builder.getRemainingLowerCase();
        if (remaining.startsWith("item:")) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) {
                return builder.buildFuture();
            }
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item == null || item == BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))) continue;
                if (!ConstellationItemWhitelist.isAllowed(id)) continue;
                String suggestion = "item:" + id;
                if (suggestion.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(suggestion);
            }
            return builder.buildFuture();
        }
        if (remaining.startsWith("skill:")) {
            for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                if (skill == null || !requestRuleAllows(player, skill)) continue;
                String suggestion = "skill:" + id;
                if (suggestion.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(suggestion);
            }
            return builder.buildFuture();
        }
        for (String suggestion : List.of("ep", "mp", "skill:")) {
            if (suggestion.startsWith(remaining)) builder.suggest(suggestion);
        }
        if (player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)
                && "item:".startsWith(remaining)) builder.suggest("item:");
        return builder.buildFuture();
    }

    /**
     * Records what the player has already achieved when a contract starts, so
     * tickProgressReactions only rewards mastery and awakenings gained afterwards.
     */
    private static void initializeProgressBaselines(ServerPlayer player) {
        Set<String> mastered = new LinkedHashSet<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkillId() != null && instance.isMastered(player)) mastered.add(instance.getSkillId().toString());
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        int flags = (existence.isDemonLordSeed() ? 1 : 0) | (existence.isHeroEgg() ? 2 : 0)
                | (existence.isTrueDemonLord() ? 4 : 0) | (existence.isTrueHero() ? 8 : 0);
        CompoundTag tag = data(player);
        tag.putString(PD_MASTERED_SKILLS, String.join(";", mastered));
        tag.putInt(PD_AWAKENING_FLAGS, flags);
        save(player, tag);
    }

    /**
     * From tick, notifyMissing is false, so a missing ability does not send an error every second;
     * on contract start it is reported once.
     */
    private static void ensureInitialAbilities(ServerPlayer player, boolean notifyMissing) {
        Optional<NpcConstellation> sponsor = sponsor(player);
        if (sponsor.isEmpty()) return;
        for (String ability : sponsor.get().initialAbilities()) {
            grantAbilityByQuery(player, ability, notifyMissing ? "NPC Sponsor Contract" : "NPC Sponsor Contract Restore", notifyMissing);
        }
    }

    private static boolean grantAbilityByQuery(ServerPlayer player, String query, String source) {
        return grantAbilityByQuery(player, query, source, true);
    }

    /**
     * Returns false while Four Tiger suppression blocks grants (unless the source is the kit),
     * when the query does not resolve, when the skill is already held as a non-temporary skill, or
     * when the registry lacks it. A temporary copy therefore does not stop a permanent grant.
     */
    private static boolean grantAbilityByQuery(ServerPlayer player, String query, String source, boolean notifyMissing) {
        if (FourTigerSuppressionManager.blocked(player)
                && !"Constellation Kit".equals(source)) return false;
        Optional<ResourceLocation> id = resolveAbility(query);
        if (id.isEmpty()) {
            if (notifyMissing) {
                player.sendSystemMessage(Component.literal(
                                "Your Sponsor attempted to bestow '" + query + "', but that exact namespaced ability could not be found in the installed Tensura version.")
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(id.get()).filter(instance -> !instance.isTemporarySkill()).isPresent()) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id.get());
        if (skill == null) return false;
        boolean learned = SponsorAbilityGrantHelper.grantPermanent(player, id.get());
        if (learned) {
            player.sendSystemMessage(Component.literal(
                            "Your Sponsor bestowed " + skill.getName().getString())
                    .withStyle(ChatFormatting.AQUA));
        }
        return learned;
    }


    public static Optional<ResourceLocation> resolveAbility(String query) {
        return SponsorAbilityGrantHelper.resolve(query);
    }

    /**
     * Acts only for a sponsored player whose Favor rose. The stage is read once, so a jump from 0
     * to 1000 runs all three unlocks in one call. Stage 1 grants the first later reward; stage 2
     * only announces requests; stage 3 grants the last later reward (every later reward from index
     * 1 for the Maelstrom), the Stigmas, and His Sword for the Emperor.
     */
    private static void processFavorUnlocks(ServerPlayer player, int oldFavor, int newFavor) {
        if (!hasSponsor(player) || newFavor <= oldFavor) return;
        CompoundTag tag = data(player);
        int stage = tag.getInt(PD_REWARD_STAGE);
        if (newFavor >= 500 && stage < 1) {
            grantLaterReward(player, 0);
            tag.putInt(PD_REWARD_STAGE, 1);
            save(player, tag);
        }
        if (newFavor >= 750 && stage < 2) {
            player.sendSystemMessage(Component.literal(
                            "Your Favor reached 750. Sponsor intervention requests are now available.")
                    .withStyle(ChatFormatting.GOLD));
            tag.putInt(PD_REWARD_STAGE, 2);
            save(player, tag);
        }
        if (newFavor >= 1000 && stage < 3) {
            Optional<NpcConstellation> npc = sponsor(player);
            if (npc.isPresent() && !npc.get().laterRewards().isEmpty()) {
                if (npc.get() == NpcConstellation.CEASELESS_MAELSTROM) {
                    for (int i = 1; i < npc.get().laterRewards().size(); i++) grantLaterReward(player, i);
                } else grantLaterReward(player, npc.get().laterRewards().size() - 1);
            }
            grantStigmas(player, true);
            if (npc.orElse(null) == NpcConstellation.EMPEROR_OF_HEROES) grantEmperorsSword(player);
            tag.putInt(PD_REWARD_STAGE, 3);
            save(player, tag);
        }
    }

    /**
     * The index is clamped into the reward list, so an out-of-range index grants the nearest end.
     */
    private static void grantLaterReward(ServerPlayer player, int index) {
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty() || npc.get().laterRewards().isEmpty()) return;
        int safe = Math.max(0, Math.min(index, npc.get().laterRewards().size() - 1));
        String reward = npc.get().laterRewards().get(safe);
        if (grantAbilityByQuery(player, reward, "NPC Sponsor Favor Reward")) {
            player.sendSystemMessage(Component.literal("Your Sponsor's Favor has manifested as a new ability reward.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * Runs every second and quietly grants again anything a reached stage or the current Favor
     * entitles the player to, such as abilities lost since. It checks stage or Favor, so either
     * alone is enough. Stage 2 has no ability, so there is nothing to restore for it.
     */
    private static void ensureUnlockedFavorRewards(ServerPlayer player) {
        CompoundTag tag = data(player);
        int stage = tag.getInt(PD_REWARD_STAGE);
        int currentFavor = favor(player);
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return;
        if ((stage >= 1 || currentFavor >= 500) && !npc.get().laterRewards().isEmpty()) {
            grantAbilityByQuery(player, npc.get().laterRewards().get(0), "NPC Sponsor Favor Reward Restore", false);
        }
        if (stage >= 3 || currentFavor >= 1000) {
            if (!npc.get().laterRewards().isEmpty()) {
                int first = npc.get() == NpcConstellation.CEASELESS_MAELSTROM ? 1 : npc.get().laterRewards().size() - 1;
                for (int i = first; i < npc.get().laterRewards().size(); i++) {
                    grantAbilityByQuery(player, npc.get().laterRewards().get(i), "NPC Sponsor Final Reward Restore", false);
                }
            }
            grantStigmas(player, false);
            if (npc.get() == NpcConstellation.EMPEROR_OF_HEROES) grantEmperorsSword(player);
        }
    }

    /**
     * Bestowed once, and skipped while one is already in the inventory. With a full inventory, it
     * is dropped at the player instead.
     */
    private static void grantEmperorsSword(ServerPlayer player) {
        if (FourTigerSuppressionManager.blocked(player)) return;
        CompoundTag tag = data(player);
        // The stored flag blocks a second bestowal even after the sword is gone, and a sword
        // already in the inventory is never duplicated.
        if (tag.getBoolean(PD_EMPEROR_SWORD) || player.getInventory().contains(new ItemStack(ModItems.HIS_SWORD.get()))) return;
        ItemStack sword = new ItemStack(ModItems.HIS_SWORD.get());
        if (!player.getInventory().add(sword)) player.drop(sword, false);
        tag.putBoolean(PD_EMPEROR_SWORD, true);
        save(player, tag);
        player.sendSystemMessage(Component.literal("The Emperor of Heroes bestowed His Sword.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Grants are silent; with announce, one summary line says whether any Stigma was new or all
     * were already held.
     */
    private static void grantStigmas(ServerPlayer player, boolean announce) {
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return;
        boolean granted = false;
        for (String id : stigmaIds(npc.get())) granted |= grantAbilityByQuery(player, id, "NPC Sponsor Stigma", false);
        if (announce) {
            if (granted) {
                player.sendSystemMessage(Component.literal("Your Sponsor's Stigma has awakened.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else if (!stigmaIds(npc.get()).isEmpty()) {
                player.sendSystemMessage(Component.literal("You already possess every Stigma your Sponsor can bestow.")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Constellations not listed have no Stigma, so grantStigmas and revocation skip them.
     */
    public static List<String> stigmaIds(NpcConstellation constellation) {
        return switch (constellation) {
            case GUAM_DIVINE_DOCTOR -> List.of("jeremis_tensura:stigma_thousand_spirits_poison");
            case DEFENSE_MASTER -> List.of("jeremis_tensura:stigma_armed_zone");
            case GORYEOS_FIRST_SWORD -> List.of("jeremis_tensura:stigma_combat_record");
            case MASS_PRODUCTION_MAKER -> List.of("jeremis_tensura:stigma_industrial_replication");
            case QUEEN_OF_THE_DARKEST_SPRING -> List.of("jeremis_tensura:stigma_authority_of_the_underworld");
            case DEMON_LIKE_JUDGE_OF_FIRE -> List.of("jeremis_tensura:stigma_flames_of_judgment");
            case ABYSSAL_BLACK_FLAME_DRAGON -> List.of("jeremis_tensura:stigma_abyssal_dragon_flame");
            case SUPREME_GOD_OF_LIGHT -> List.of("jeremis_tensura:stigma_divine_radiance");
            case PRISONER_OF_THE_GOLDEN_HEADBAND -> List.of("jeremis_tensura:stigma_unrestrained_heaven");
            case FATHER_OF_THE_RICH_NIGHT -> List.of(
                    "jeremis_tensura:stigma_soul_tithe",
                    "jeremis_tensura:stigma_treasury_beneath_the_night");
            case SCRIBE_OF_HEAVEN -> List.of(
                    "jeremis_tensura:stigma_celestial_annotation",
                    "jeremis_tensura:stigma_recorded_weakness");
            case LIGHTNING_THRONE -> List.of(
                    "jeremis_tensura:stigma_storm_crown",
                    "jeremis_tensura:stigma_thunderous_decree");
            case MOST_ANCIENT_LIBERATOR -> List.of(
                    "jeremis_tensura:stigma_broken_shackles",
                    "jeremis_tensura:stigma_heaven_defying_body");
            case CEASELESS_MAELSTROM -> List.of(
                    "jeremis_tensura:endless_maelstrom",
                    "jeremis_tensura:fragmented_megiddo");
            default -> List.of();
        };
    }

    /**
     * Without an active sponsor this shows the offer status instead. Otherwise it prints the
     * contract, Favor, counters, timers and the post-reset gate, then opens the scenario card if
     * one exists.
     */
    public static int status(ServerPlayer player) {
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return listOffers(player);
        player.sendSystemMessage(Component.literal("NPC Sponsor: " + npc.get().displayName())
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Sponsor grade: " + npc.get().grade().display()));
        player.sendSystemMessage(Component.literal("Favor: " + favor(player) + " / " + MAX_FAVOR));
        player.sendSystemMessage(Component.literal("Completed scenarios: "
                + completedScenarios(player) + " total, "
                + completedNarrativeScenarios(player) + " Narrative, "
                + completedMythicalScenarios(player) + " Mythical."));
        long automaticTicks = scenarioCooldownTicks(player);
        player.sendSystemMessage(Component.literal(
                "Automatic scenario interval: " + formatTicks(automaticTicks)
                        + ". Sleeping does not skip this server-time timer."));
        CompoundTag sponsorData = data(player);
        if (sponsorData.getBoolean(PD_POST_RESET_SCENARIO_WAIT)) {
            long missing = Math.max(0L, Math.round(POST_RESET_SCENARIO_MIN_EP
                    - EnergyHelper.getBaseMaxEP(player)));
            player.sendSystemMessage(Component.literal(missing > 0L
                            ? "Post-reset safety gate: recover " + missing + " more EP (100,000 EP required)."
                            : "Post-reset safety gate: READY — the replacement scenario is being issued.")
                    .withStyle(missing > 0L ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        }
        player.sendSystemMessage(Component.literal("Manual request cooldown: "
                + formatTicks(requestCooldownTicks(player)) + " or until the next Minecraft day."));
        player.sendSystemMessage(Component.literal("Preferences: "
                        + String.join(", ", npc.get().preferences()))
                .withStyle(ChatFormatting.GRAY));
        NpcScenario scenario = scenario(player);
        if (scenario != null) openScenarioCard(player, scenario);
        return 1;
    }


    public static int requestScenario(ServerPlayer player, String requestedReward) {
        return requestScenario(player, "auto", requestedReward);
    }

    /**
     * A request is allowed once the cooldown has passed or the Minecraft day has changed since the
     * last request (day = day time / 24,000). Example: 3,600-tick cooldown, last request at
     * 10,000, now 12,000 on the same day: refused with 1,600 ticks shown as "1m 20s". A missing
     * day key counts as today, so only the time rule applies then.
     */
    public static int requestScenario(ServerPlayer player, String rawDifficulty, String requestedReward) {
        if (!FeatureConfig.npcSponsorsEnabled() || !FeatureConfig.personalScenariosEnabled()) {
            return fail(player, "NPC Sponsor scenarios are disabled by server config.");
        }
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return fail(player, "You do not have an NPC Sponsor.");
        if (scenario(player) != null) return fail(player, "You already have an offered or active Sponsor scenario.");
        long now = player.level().getGameTime();
        long currentDay = Math.floorDiv(player.level().getDayTime(), 24_000L);
        CompoundTag requestData = data(player);
        long last = requestData.getLong(PD_LAST_REQUEST);
        long lastDay = requestData.contains(PD_LAST_REQUEST_DAY)
                ? requestData.getLong(PD_LAST_REQUEST_DAY) : currentDay;
        long cooldown = requestCooldownTicks(player);
        boolean timeReady = last <= 0L || now - last >= cooldown;
        boolean newDay = last <= 0L || currentDay > lastDay;
        if (!timeReady && !newDay) {
            return fail(player, "Your next Sponsor scenario request is available in "
                    + formatTicks(cooldown - (now - last)) + " or after sleeping into the next Minecraft day.");
        }
        Optional<ScenarioDifficulty> parsed = ScenarioDifficulty.parse(rawDifficulty);
        // Only a non-blank, non-"auto" value that fails to parse is an error; "auto" and blank
        // fall back to Historical below.
        if (rawDifficulty != null && !rawDifficulty.isBlank() && !rawDifficulty.equalsIgnoreCase("auto") && parsed.isEmpty()) {
            return fail(player, "Choose historical, narrative, or mythical difficulty.");
        }
        ScenarioDifficulty difficulty = parsed.orElse(ScenarioDifficulty.HISTORICAL);
        if (!canReceiveDifficulty(player, npc.get(), difficulty)) {
            return fail(player, difficulty.display()
                    + " is not available for your Sponsor grade or current EP.");
        }
        String normalized = requestedReward == null ? "" : requestedReward.trim();
        // A rejected reward costs a failure reaction, then the checks below pick the most specific
        // reason: skill tier, item gamerule, item validity, Unique or Ultimate gamerule, unknown
        // skill, and finally the sponsor's theme.
        if (!normalized.isBlank() && !rewardFitsSponsor(player, npc.get(), normalized)) {
            react(player, Reaction.FAILURE, true);
            Optional<ResourceLocation> requestedAbility = resolveAbility(
                    normalized.toLowerCase(Locale.ROOT).startsWith("skill:")
                            ? normalized.substring(6) : normalized);
            if (requestedAbility.isPresent() && !SponsorScenarioSkillRules.npcAllows(npc.get(), requestedAbility.get())) {
                return fail(player, "NPC Sponsor scenarios can reward Skills only from Mythical-grade Constellations, and only non-Unique, non-Ultimate base Tensura Skills.");
            }
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (lower.startsWith("item:") && !player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) {
                return fail(player, "Exact Sponsor item requests are disabled by /gamerule sponsorItemRequests false.");
            }
            if (lower.startsWith("item:")) return fail(player,
                    "That item does not exist, is blocked by config/constellation_item_whitelist.toml, or your Favor is below 0.");
            if (lower.startsWith("skill:")) {
                Optional<ResourceLocation> requestedSkill = resolveAbility(normalized.substring(6));
                if (requestedSkill.isPresent()) {
                    ManasSkill requested = SkillAPI.getSkillRegistry().get(requestedSkill.get());
                    if (!requestRuleAllows(player, requested)) {
                        String tier = isUltimate(requested) ? "Ultimate" : "Unique";
                        String rule = isUltimate(requested) ? "sponsorUltimateSkillRequests" : "sponsorUniqueSkillRequests";
                        return fail(player, tier + " Sponsor skill requests are disabled. An admin can enable /gamerule " + rule + " true.");
                    }
                }
                return fail(player, "That Skill is not registered or your Favor is below 0.");
            }
            return fail(player, "Your Sponsor rejected that reward because it does not fit their theme, grade, or your current Favor.");
        }
        // The request time and day are recorded only after every check passes, so a rejected
        // request does not start the cooldown.
        CompoundTag tag = data(player);
        tag.putLong(PD_LAST_REQUEST, now);
        tag.putLong(PD_LAST_REQUEST_DAY, currentDay);
        save(player, tag);
        createScenario(player, normalized, true, difficulty, false);
        return 1;
    }

    /**
     * Admin path: blank or "normal" means Historical, no request cooldown applies, and the
     * scenario is marked unrequested with a random reward. "auto" does not parse and is refused.
     */
    public static int giveScenario(ServerPlayer target, String rawDifficulty) {
        if (!FeatureConfig.npcSponsorsEnabled() || !FeatureConfig.personalScenariosEnabled()) {
            return fail(target, "NPC Sponsor scenarios are disabled by server config.");
        }
        Optional<NpcConstellation> npc = sponsor(target);
        if (npc.isEmpty()) return fail(target, "You do not have an NPC Sponsor.");
        if (scenario(target) != null) return fail(target, "You already have an offered or active Sponsor scenario.");
        String requested = rawDifficulty == null || rawDifficulty.isBlank()
                || rawDifficulty.equalsIgnoreCase("normal") ? "historical" : rawDifficulty;
        Optional<ScenarioDifficulty> parsed = ScenarioDifficulty.parse(requested);
        if (parsed.isEmpty()) return fail(target, "Choose normal, historical, narrative, or mythical difficulty.");
        if (!canReceiveDifficulty(target, npc.get(), parsed.get())) {
            return fail(target, parsed.get().display()
                    + " is not available for your Sponsor grade or current EP.");
        }
        createScenario(target, "", false, parsed.get(), false);
        return 1;
    }

    /**
     * "ep" and "mp" need Favor at or above 0. "item:" needs the gamerule, a registered non-air
     * item on the whitelist, and Favor at or above 0. "skill:" needs a resolvable skill the NPC
     * rules and gamerules allow. A bare name must be one of the sponsor's later rewards: index 0
     * needs 500 Favor, the last 1000, any middle one 750. With three rewards, index 1 needs 750.
     */
    private static boolean rewardFitsSponsor(ServerPlayer player, NpcConstellation npc, String reward) {
        if (reward == null || reward.isBlank()) return true;
        String trimmed = reward.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.equals("ep") || lower.equals("mp")) return favor(player) >= 0;
        if (lower.startsWith("item:")) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) return false;
            ResourceLocation id = ResourceLocation.tryParse(trimmed.substring(5).trim().toLowerCase(Locale.ROOT));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return false;
            Item item = BuiltInRegistries.ITEM.get(id);
            return favor(player) >= 0 && item != null
                    && item != BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))
                    && ConstellationItemWhitelist.isAllowed(id);
        }
        if (lower.startsWith("skill:")) {
            Optional<ResourceLocation> id = resolveAbility(trimmed.substring(6));
            if (id.isEmpty()) return false;
            ManasSkill ability = SkillAPI.getSkillRegistry().get(id.get());
            if (ability == null) return false;
            if (!SponsorScenarioSkillRules.npcAllows(npc, id.get())) return false;
            if (!requestRuleAllows(player, ability)) return false;
            return favor(player) >= 0;
        }
        String normalized = NpcConstellation.normalize(trimmed);
        int index = -1;
        for (int i = 0; i < npc.laterRewards().size(); i++) {
            if (NpcConstellation.normalize(npc.laterRewards().get(i)).equals(normalized)) { index = i; break; }
        }
        if (index < 0) return false;
        Optional<ResourceLocation> id = resolveAbility(trimmed);
        if (id.isEmpty() || !SponsorScenarioSkillRules.npcAllows(npc, id.get())) return false;
        ManasSkill ability = SkillAPI.getSkillRegistry().get(id.get());
        if (!requestRuleAllows(player, ability)) return false;
        int neededFavor = index == 0 ? 500 : (index == npc.laterRewards().size() - 1 ? 1000 : 750);
        return favor(player) >= neededFavor;
    }

    /**
     * True only for a Tensura Skill typed Unique or Ultimate; any other ManasSkill gives false.
     */
    private static boolean isUniqueOrUltimate(ManasSkill ability) {
        if (ability instanceof Skill skill) {
            return skill.getType() == Skill.SkillType.UNIQUE || skill.getType() == Skill.SkillType.ULTIMATE;
        }
        return false;
    }

    private static boolean isUltimate(ManasSkill ability) {
        return ability instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    /**
     * Unique and Ultimate Tensura skills each depend on their own gamerule; all other skills are
     * allowed.
     */
    private static boolean requestRuleAllows(ServerPlayer player, ManasSkill ability) {
        if (ability instanceof Skill skill) {
            if (skill.getType() == Skill.SkillType.UNIQUE) {
                return player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_UNIQUE_SKILL_REQUESTS);
            }
            if (skill.getType() == Skill.SkillType.ULTIMATE) {
                return player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ULTIMATE_SKILL_REQUESTS);
            }
        }
        return true;
    }

    /**
     * A gift requires the configured Favor and uses it only after a valid gift was rolled.
     * Secondary, intervention and stigma only check a Favor level and consume none. Intervention
     * fully heals and refills magicule.
     */
    public static int requestFavor(ServerPlayer player, String request) {
        if (FourTigerSuppressionManager.deny(player)) return 0;
        if (!hasSponsor(player)) return fail(player, "You do not have an NPC Sponsor.");
        String value = request == null ? "status" : request.toLowerCase(Locale.ROOT);
        return switch (value) {
            case "status" -> status(player);
            case "message" -> {
                react(player, Reaction.GENERAL, true);
                yield 1;
            }
            case "gift" -> {
                int favorCost = HostingConfig.giftFavorCost();
                if (favor(player) < favorCost) yield fail(player, "A gift request requires " + favorCost + " Favor.");
                ItemStack gift = rollSponsorGift(player);
                if (gift.isEmpty()) {
                    yield fail(player, "Your Sponsor could not prepare a valid gift. No Favor was consumed.");
                }
                addFavor(player, -favorCost, true);
                ItemStack delivered = gift.copy();
                if (!player.getInventory().add(delivered)) player.drop(delivered, false);
                player.sendSystemMessage(Component.literal("Your Sponsor gifted you ")
                        .append(gift.getHoverName()).append(Component.literal(". The request consumed "
                                + favorCost + " Favor."))
                        .withStyle(ChatFormatting.GOLD));
                react(player, Reaction.VICTORY, true);
                yield 1;
            }
            case "secondary" -> {
                if (favor(player) < 500) yield fail(player, "A secondary ability request requires 500 Favor.");
                grantLaterReward(player, 0);
                yield 1;
            }
            case "intervention" -> {
                if (favor(player) < 750) yield fail(player, "Sponsor intervention requires 750 Favor.");
                player.heal(player.getMaxHealth());
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setMagicule(EnergyHelper.getMaxMagicule(player));
                existence.markDirty();
                react(player, Reaction.VICTORY, true);
                yield 1;
            }
            case "stigma" -> {
                if (favor(player) < 1000) yield fail(player, "The final Stigma requires 1000 Favor.");
                Optional<NpcConstellation> npc = sponsor(player);
                if (npc.isPresent() && !npc.get().laterRewards().isEmpty()) {
                    grantLaterReward(player, npc.get().laterRewards().size() - 1);
                }
                grantStigmas(player, true);
                yield 1;
            }
            default -> fail(player, "Choose status, message, gift, secondary, intervention, or stigma.");
        };
    }

    private static void createScenario(ServerPlayer player, String requestedReward, boolean requested) {
        createScenario(player, requestedReward, requested, ScenarioDifficulty.HISTORICAL, false);
    }

    /**
     * The grade index drives objective target, time limit and reward amounts from HostingConfig. A
     * requested reward is parsed by prefix. Without a request, weights decide, and below 500 Favor
     * the ability weight moves to items. Example: weights 40/30/20/10 at Favor 200 become
     * 40/30/30/0; a roll of 75 drops by 40 to 35, by 30 to 5, and 5 < 30 picks ITEM. Item and
     * ability picks are then checked again and fall back to EP.
     */
    private static void createScenario(ServerPlayer player, String requestedReward, boolean requested,
                                       ScenarioDifficulty difficultyChoice, boolean worldwide) {
        NpcConstellation npc = sponsor(player).orElseThrow();
        int grade = difficultyChoice.level();
        Objective objective = pickObjective(player, npc);
        double target = HostingConfig.npcObjectiveTarget(objective, grade);
        long duration = HostingConfig.npcTimeLimitTicks(grade);
        String difficulty = difficultyChoice.display();
        String title = (worldwide ? "World Scenario: " : "") + scenarioTitle(npc, objective);

        Reward reward;
        double rewardAmount;
        String rewardId = "";
        List<ResourceLocation> skillPool = SponsorScenarioSkillRules.npcRewardPool(player, npc);
        if (requestedReward != null && !requestedReward.isBlank()) {
            String normalized = requestedReward.trim();
            if (normalized.equalsIgnoreCase("ep")) {
                reward = Reward.EP; rewardAmount = HostingConfig.npcRewardAmount("ep", grade, true);
            } else if (normalized.equalsIgnoreCase("mp")) {
                reward = Reward.MP; rewardAmount = HostingConfig.npcRewardAmount("mp", grade, true);
            } else if (normalized.regionMatches(true, 0, "item:", 0, 5)) {
                reward = Reward.ITEM; rewardAmount = HostingConfig.npcRewardAmount("item", grade, true);
                rewardId = normalized.substring(5).trim().toLowerCase(Locale.ROOT);
            } else if (normalized.regionMatches(true, 0, "skill:", 0, 6)) {
                reward = Reward.ABILITY; rewardAmount = 1D;
                String skillQuery = normalized.substring(6).trim();
                rewardId = resolveAbility(skillQuery).map(ResourceLocation::toString).orElse(skillQuery);
            } else {
                reward = Reward.ABILITY; rewardAmount = 1D;
                rewardId = resolveAbility(normalized).map(ResourceLocation::toString).orElse(normalized);
            }
        } else {
            int epWeight = HostingConfig.npcRewardWeight("ep");
            int mpWeight = HostingConfig.npcRewardWeight("mp");
            int itemWeight = HostingConfig.npcRewardWeight("item");
            int abilityWeight = skillPool.isEmpty() ? 0 : HostingConfig.npcRewardWeight("ability");
            if (favor(player) < 500) { itemWeight += abilityWeight; }
            int eligibleAbilityWeight = favor(player) >= 500 ? abilityWeight : 0;
            int totalWeight = epWeight + mpWeight + itemWeight + eligibleAbilityWeight;
            if (totalWeight <= 0) {
                reward = Reward.EP; rewardAmount = HostingConfig.npcRewardAmount("ep", grade, false);
            } else {
                // Roll and weights are integers drawn from [0, total), so each reward's chance is
                // its weight over the total.
                int roll = player.getRandom().nextInt(totalWeight);
                if (roll < epWeight) {
                    reward = Reward.EP; rewardAmount = HostingConfig.npcRewardAmount("ep", grade, false);
                } else if ((roll -= epWeight) < mpWeight) {
                    reward = Reward.MP; rewardAmount = HostingConfig.npcRewardAmount("mp", grade, false);
                } else if ((roll -= mpWeight) < itemWeight) {
                    reward = Reward.ITEM; rewardAmount = HostingConfig.npcRewardAmount("item", grade, false);
                    rewardId = HostingConfig.npcItemRewardId();
                } else if (!skillPool.isEmpty()) {
                    reward = Reward.ABILITY; rewardAmount = 1D;
                    rewardId = skillPool.get(player.getRandom().nextInt(skillPool.size())).toString();
                } else {
                    reward = Reward.EP; rewardAmount = HostingConfig.npcRewardAmount("ep", grade, false);
                }
            }
        }
        // The item must parse, be registered and pass the whitelist; otherwise the scenario
        // switches to EP, sized with the requested flag.
        if (reward == Reward.ITEM) {
            ResourceLocation configuredItem = ResourceLocation.tryParse(rewardId);
            if (configuredItem == null || !BuiltInRegistries.ITEM.containsKey(configuredItem)
                    || !ConstellationItemWhitelist.isAllowed(configuredItem)) {
                player.sendSystemMessage(Component.literal("The configured item reward '" + rewardId
                                + "' is invalid or blocked by constellation_item_whitelist.toml; this scenario will reward EP instead.")
                        .withStyle(ChatFormatting.YELLOW));
                reward = Reward.EP; rewardAmount = HostingConfig.npcRewardAmount("ep", grade, requested);
                rewardId = "";
            } else {
                rewardId = configuredItem.toString();
            }
        } else if (reward == Reward.ABILITY) {
            Optional<ResourceLocation> exactAbility = resolveAbility(rewardId);
            if (exactAbility.isEmpty() || !SponsorScenarioSkillRules.npcAllows(npc, exactAbility.orElse(null))) {
                player.sendSystemMessage(Component.literal("The Sponsor Skill reward '" + rewardId + "' is not permitted for this Constellation grade or skill tier; this scenario will reward EP instead.")
                        .withStyle(ChatFormatting.YELLOW));
                reward = Reward.EP; rewardAmount = HostingConfig.npcRewardAmount("ep", grade, requested);
                rewardId = "";
            } else {
                rewardId = exactAbility.get().toString();
            }
        }
        // Historical failures give Weakness for 12,000 ticks (10 minutes); Narrative and Mythical
        // take 50,000 or 200,000 EP or magicule, chosen by coin flip.
        Penalty penalty = grade == 0 ? Penalty.WEAKNESS : (player.getRandom().nextBoolean() ? Penalty.EP_LOSS : Penalty.MP_LOSS);
        double penaltyAmount = grade == 0 ? 12_000D : grade == 1 ? 50_000D : 200_000D;

        CompoundTag tag = data(player);
        // Scenario ids come from a per-player serial. clearSponsorData removes it, so numbering
        // restarts with a new contract.
        int id = tag.getInt(PD_SCENARIO_SERIAL) + 1;
        tag.putInt(PD_SCENARIO_SERIAL, id);
        NpcScenario scenario = new NpcScenario(id, ScenarioState.OFFERED, title, difficulty, objective, target,
                0D, 0L, duration, EnergyHelper.getBaseMaxEP(player), player.getX(), player.getY(), player.getZ(),
                reward, rewardAmount, rewardId, penalty, penaltyAmount, requested, npc.grade().name());
        tag.put(PD_SCENARIO, scenario.save());
        save(player, tag);
        sendScenarioOffer(player, scenario);
    }

    /**
     * Historical is always allowed; Narrative needs a Narrative or Myth sponsor; Mythical needs a
     * Myth sponsor and at least 10,000,000 base max EP.
     */
    private static boolean canReceiveDifficulty(ServerPlayer player, NpcConstellation npc,
                                                ScenarioDifficulty difficulty) {
        if (difficulty == ScenarioDifficulty.HISTORICAL) return true;
        if (difficulty == ScenarioDifficulty.NARRATIVE) {
            return npc.grade() == NpcConstellation.Grade.NARRATIVE
                    || npc.grade() == NpcConstellation.Grade.MYTH;
        }
        return npc.grade() == NpcConstellation.Grade.MYTH
                && EnergyHelper.getBaseMaxEP(player) >= 10_000_000D;
    }


    /**
     * Blank or "auto" lets WorldScenarioManager choose; anything else is passed through as the
     * difficulty to start.
     */
    public static int triggerWorldwideScenarios(MinecraftServer server, String rawDifficulty) {
        if (!FeatureConfig.npcSponsorsEnabled()) return 0;
        if (!FeatureConfig.worldScenariosEnabled()) return 0;
        if (server == null) return 0;
        if (rawDifficulty == null || rawDifficulty.isBlank() || rawDifficulty.equalsIgnoreCase("auto")) {
            return WorldScenarioManager.startAutomatic(server);
        }
        return WorldScenarioManager.start(server, rawDifficulty);
    }


    private static Objective pickObjective(ServerPlayer player, NpcConstellation npc) {
        // The switch has no default, so every NpcConstellation constant must appear in it; adding
        // a constellation needs a case here.
        Objective[] preferred = switch (npc) {
            case GUAM_DIVINE_DOCTOR, DEFENSE_MASTER, SLEEPING_LADY_OF_THE_BROCADE ->
                    new Objective[]{Objective.SURVIVE, Objective.LOW_HP, Objective.TRAVEL};
            case GORYEOS_FIRST_SWORD, DEMON_LIKE_JUDGE_OF_FIRE, ABYSSAL_BLACK_FLAME_DRAGON,
                    FATHER_OF_THE_RICH_NIGHT, LIGHTNING_THRONE, MOST_ANCIENT_LIBERATOR, WITCH_WHO_CONSUMED_HALF_THE_WORLD,
                    SECRETIVE_PLOTTER, EMPEROR_OF_HEROES ->
                    new Objective[]{Objective.KILL, Objective.BOSS, Objective.LOW_HP};
            case MASS_PRODUCTION_MAKER, SCRIBE_OF_HEAVEN, OPIYQRS_DOG_TERRY ->
                    new Objective[]{Objective.GAIN_EP, Objective.TRAVEL, Objective.SURVIVE};
            case QUEEN_OF_THE_DARKEST_SPRING, SUPREME_GOD_OF_LIGHT, BALD_GENERAL_OF_JUSTICE, DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES ->
                    new Objective[]{Objective.KILL, Objective.SURVIVE, Objective.BOSS};
            case PRISONER_OF_THE_GOLDEN_HEADBAND -> new Objective[]{Objective.TRAVEL, Objective.BOSS, Objective.KILL};
            case CEASELESS_MAELSTROM -> new Objective[]{Objective.BOSS, Objective.SURVIVE, Objective.TRAVEL};
        };

        // Only objectives enabled in the config are used. A random enabled
        // preferred objective is picked; if none is enabled, any enabled objective.
        Set<Objective> enabled = HostingConfig.enabledNpcObjectives();
        List<Objective> allowed = Arrays.stream(preferred)
                .filter(enabled::contains)
                .toList();
        // HostingConfig.enabledNpcObjectives must not be empty here, since nextInt(0) throws.
        if (allowed.isEmpty()) allowed = new ArrayList<>(enabled);
        return allowed.get(player.getRandom().nextInt(allowed.size()));
    }

    /**
     * Four constellations always use their own title, whatever the objective.
     */
    private static String scenarioTitle(NpcConstellation npc, Objective objective) {
        String base = switch (objective) {
            case KILL -> "Trial of Conquest";
            case BOSS -> "A Worthy Adversary";
            case GAIN_EP -> "Growth of the Incarnation";
            case SURVIVE -> "Endure the Gaze";
            case LOW_HP -> "At Death's Threshold";
            case TRAVEL -> "Path Beyond the Horizon";
        };
        if (npc == NpcConstellation.DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES) return "Loyalty in the Flames";
        if (npc == NpcConstellation.OPIYQRS_DOG_TERRY) return "To pet a dog";
        if (npc == NpcConstellation.MOST_ANCIENT_LIBERATOR) return "Shatter Every Restraint";
        if (npc == NpcConstellation.SCRIBE_OF_HEAVEN) return "A Chapter Worth Recording";
        return base;
    }

    /**
     * The menu opens later, so the callback loads the stored scenario again and shows it only if
     * its id still matches. A scenario cleared or replaced in between is not shown.
     */
    private static void sendScenarioOffer(ServerPlayer player, NpcScenario scenario) {
        ScenarioTensuraMenus.queueOpen(player, current -> {
            NpcScenario live = scenario(current);
            if (live != null && live.id == scenario.id) openScenarioCard(current, live);
        });
    }

    public static int viewScenario(ServerPlayer player) {
        NpcScenario scenario = scenario(player);
        if (scenario == null) return fail(player, "You have no offered or active NPC Sponsor scenario.");
        openScenarioCard(player, scenario);
        return 1;
    }

    /**
     * Time is shown in whole minutes at 1,200 ticks each, at least 1: 36,000 ticks shows "30m".
     * Offered scenarios get Accept and Decline entries; active ones get Cancel and Return.
     */
    private static void openScenarioCard(ServerPlayer player, NpcScenario scenario) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(scenarioInfo("Category", "Sponsor"));
        entries.add(scenarioInfo("Sponsor", sponsor(player).map(NpcConstellation::displayName).orElse("Unknown")));
        entries.add(scenarioInfo("Requirement", objectiveDescription(scenario)));
        entries.add(scenarioInfo("Time", Math.max(1L, scenario.duration / 1200L) + "m"));
        entries.add(scenarioInfo("Reward", rewardDescription(scenario)));
        entries.add(scenarioInfo("Failure", penaltyDescription(scenario)));
        entries.add(scenarioInfo("Progress", Math.round(scenario.progress) + " / " + Math.round(scenario.target)));
        if (scenario.state == ScenarioState.OFFERED) {
            entries.add(new TensuraListMenu.Entry("ACCEPT", "", "npc_scenario_accept", "minecraft:lime_dye"));
            entries.add(new TensuraListMenu.Entry("DECLINE", "", "npc_scenario_decline", "minecraft:red_dye"));
        } else {
            entries.add(new TensuraListMenu.Entry("CANCEL SCENARIO", "Forfeit this scenario without reward or penalty.",
                    "npc_scenario_cancel", "minecraft:red_dye"));
            entries.add(new TensuraListMenu.Entry("RETURN", "", "hub|sponsor_menu", "minecraft:arrow"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                scenario.title + " - " + scenario.difficulty, "",
                "npc_sponsor_scenario", entries);
    }

    private static TensuraListMenu.Entry scenarioInfo(String label, String value) {
        return new TensuraListMenu.Entry(label, value, "noop", "minecraft:paper");
    }

    /**
     * Moves an offered scenario to ACTIVE; withState sets the deadline and the EP and position
     * baselines at this moment.
     */
    public static int acceptScenario(ServerPlayer player) {
        NpcScenario scenario = scenario(player);
        if (scenario == null || scenario.state != ScenarioState.OFFERED) {
            return fail(player, "You have no offered scenario to accept.");
        }
        long now = player.level().getGameTime();
        NpcScenario active = scenario.withState(ScenarioState.ACTIVE, player, now);
        saveScenario(player, active);
        react(player, Reaction.GENERAL, true);
        return 1;
    }

    /**
     * Declining an offer costs 5 Favor and starts a full cooldown before the next automatic
     * scenario.
     */
    public static int declineScenario(ServerPlayer player) {
        NpcScenario scenario = scenario(player);
        if (scenario == null || scenario.state != ScenarioState.OFFERED) {
            return fail(player, "You have no offered scenario to decline.");
        }
        clearScenario(player);
        addFavor(player, -5, true);
        scheduleNextScenario(player);
        react(player, Reaction.FAILURE, true);
        return 1;
    }

    /**
     * With no scenario, the post-reset gate must clear first, then the schedule applies: a missing
     * schedule starts a full cooldown, and one further off than a cooldown is pulled in. With an
     * active scenario, finished progress completes it, and passing the deadline plus the story
     * grace period fails it. Because this runs once per second, SURVIVE and LOW_HP count seconds.
     */
    private static void tickScenario(ServerPlayer player) {
        long now = player.level().getGameTime();
        NpcScenario scenario = scenario(player);
        if (scenario == null) {
            CompoundTag scheduleData = data(player);
            if (scheduleData.getBoolean(PD_POST_RESET_SCENARIO_WAIT)) {
                double ep = EnergyHelper.getBaseMaxEP(player);
                // Waits until base max EP reaches 100,000, then drops the flag and any timers and
                // issues a replacement scenario at once.
                if (ep < POST_RESET_SCENARIO_MIN_EP) return;
                scheduleData.remove(PD_POST_RESET_SCENARIO_WAIT);
                clearScenarioScheduling(scheduleData);
                save(player, scheduleData);
                createScenario(player, "", false);
                return;
            }
            long next = scheduleData.getLong(PD_NEXT_SCENARIO);
            long cooldown = scenarioCooldownTicks(player);
            if (next <= 0L) {
                // No schedule yet: start one full cooldown from now.
                scheduleNextScenario(player);
                return;
            }
            // Happens when the cooldown was shortened after scheduling: 30,000 ticks left under a
            // new 12,000-tick cooldown moves the schedule to now plus 12,000.
            if (next - now > cooldown) {
                scheduleNextScenarioData(player, scheduleData, now, cooldown);
                next = scheduleData.getLong(PD_NEXT_SCENARIO);
                save(player, scheduleData);
            }
            if (now >= next) createScenario(player, "", false);
            return;
        }
        if (scenario.state != ScenarioState.ACTIVE) return;
        if (scenario.progress >= scenario.target) {
            completeScenario(player, scenario);
            return;
        }
        // The grace period is in seconds, converted at 20 ticks each.
        if (now >= scenario.deadline + StoryEffectManager.scenarioFailureGraceSeconds(player) * 20L) {
            failScenario(player, scenario);
            return;
        }
        double progress = scenario.progress;
        switch (scenario.objective) {
            case GAIN_EP -> progress = Math.max(0D, EnergyHelper.getBaseMaxEP(player) - scenario.startingEp);
            case SURVIVE -> progress++;
            case LOW_HP -> {
                if (player.getHealth() <= player.getMaxHealth() * 0.2F) progress++;
                else progress = 0D;
            }
            case TRAVEL -> {
                Vec3 previous = new Vec3(scenario.lastX, scenario.lastY, scenario.lastZ);
                // Each one-second step adds at most 100 blocks, so a teleport or a large jump adds
                // no more than that.
                progress += Math.min(100D, previous.distanceTo(player.position()));
            }
            default -> {
            }
        }
        // TRAVEL is always saved so the last-position snapshot moves even when this step added
        // nothing.
        if (progress != scenario.progress || scenario.objective == Objective.TRAVEL) {
            scenario = scenario.withProgress(progress, player);
            saveScenario(player, scenario);
        }
        if (progress >= scenario.target) completeScenario(player, scenario);
    }

    /**
     * KILL counts any kill; BOSS counts only kills that isBoss accepts. Favor and reactions follow
     * even without a scenario: +10 for killing a player, +5 and a victory reaction for a boss,
     * otherwise a 1-in-100 combat reaction.
     */
    public static void onKill(ServerPlayer player, LivingEntity victim) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        if (!hasSponsor(player)) return;
        NpcScenario scenario = scenario(player);
        if (scenario != null && scenario.state == ScenarioState.ACTIVE) {
            boolean counts = scenario.objective == Objective.KILL
                    || scenario.objective == Objective.BOSS && isBoss(victim);
            if (counts) {
                NpcScenario updated = scenario.withProgress(scenario.progress + 1D, player);
                saveScenario(player, updated);
                if (updated.progress >= updated.target) completeScenario(player, updated);
            }
        }
        if (victim instanceof ServerPlayer) addFavor(player, 10, false);
        if (isBoss(victim)) {
            addFavor(player, 5, false);
            react(player, Reaction.VICTORY, true);
        } else if (player.getRandom().nextInt(100) == 0) {
            react(player, Reaction.COMBAT, false);
        }
    }

    /**
     * Only an active scenario fails on death; an offered one stays.
     */
    public static void onDeath(ServerPlayer player) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        NpcScenario scenario = scenario(player);
        if (scenario != null && scenario.state == ScenarioState.ACTIVE) failScenario(player, scenario);
    }

    /**
     * Cancelling an offered or active scenario changes no Favor and restarts the automatic
     * cooldown.
     */
    public static int cancelScenarioByPlayer(ServerPlayer player) {
        if (player == null || !FeatureConfig.npcSponsorsEnabled()) return 0;
        NpcScenario current = scenario(player);
        if (current == null) return 0;
        clearScenario(player);
        scheduleNextScenario(player);
        player.sendSystemMessage(Component.literal(
                        "Your Sponsor scenario was cancelled. No reward or penalty was granted.")
                .withStyle(ChatFormatting.YELLOW));
        return 1;
    }


    /**
     * Besides the two vanilla bosses, any entity with 200 or more maximum health counts.
     */
    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof EnderDragon || entity instanceof WitherBoss || entity.getMaxHealth() >= 200F;
    }

    /**
     * If Four Tiger suppression blocks, it returns without clearing, so tickScenario tries again
     * next second. Counters rise by difficulty text; Probability and the Favor range use the
     * current sponsor's grade; the reward is paid and health, magicule and aura refilled. Favor
     * gain is uniform over [min, max]: 20 to 40 means nextInt(21) gives 20 to 40. Clearing and
     * rescheduling come last.
     */
    private static void completeScenario(ServerPlayer player, NpcScenario scenario) {
        if (FourTigerSuppressionManager.blocked(player)) return;
        CompoundTag progressTag = data(player);
        progressTag.putInt(PD_COMPLETED_SCENARIOS, progressTag.getInt(PD_COMPLETED_SCENARIOS) + 1);
        String difficulty = scenario.difficulty == null
                ? "" : scenario.difficulty.toLowerCase(Locale.ROOT);
        if (difficulty.contains("narrative")) {
            progressTag.putInt(PD_COMPLETED_NARRATIVE,
                    progressTag.getInt(PD_COMPLETED_NARRATIVE) + 1);
        }
        if (difficulty.contains("myth")) {
            progressTag.putInt(PD_COMPLETED_MYTHICAL,
                    progressTag.getInt(PD_COMPLETED_MYTHICAL) + 1);
        }
        save(player, progressTag);
        DomainManager.recordWorldScenarioCompletion(player, difficulty);
        int sponsorGrade = sponsor(player).map(value -> switch (value.grade()) {
            case HISTORICAL -> 0;
            case NARRATIVE -> 1;
            case MYTH -> 2;
        }).orElse(0);
        int probabilityReward = HostingConfig.npcProbabilityReward(sponsorGrade);
        ConstellationData.addProbability(player, probabilityReward);
        grantReward(player, scenario);
        NebulaManager.onScenarioCompleted(player, scenario.difficulty, true);
        fullyRestoreAfterScenario(player);
        int favorMin = HostingConfig.npcFavorGainMin(sponsorGrade);
        int favorMax = Math.max(favorMin, HostingConfig.npcFavorGainMax(sponsorGrade));
        int favorGain = favorMin + player.getRandom().nextInt(favorMax - favorMin + 1);
        addFavor(player, favorGain, true);
        ScenarioTensuraMenus.queueResult(player, true, scenario.title,
                scenario.difficulty, objectiveDescription(scenario),
                Math.round(scenario.progress) + " / " + Math.round(scenario.target),
                rewardDescription(scenario) + " + " + probabilityReward + " Probability",
                penaltyDescription(scenario));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, player)
                .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                        "npc_scenario/" + scenario.id))
                .grade(scenario.difficulty)
                .unique("npc:" + scenario.id)
                .flag("above_grade", StoryManager.isTwoGradesAboveNormal(player, scenario.difficulty))
                .flag("sponsor_scenario", true)
                .build());
        clearScenario(player);
        scheduleNextScenario(player);
        react(player, Reaction.VICTORY, true);
    }

    /**
     * The penalty comes first, then a Favor loss drawn uniformly from the configured range for the
     * sponsor's grade, then the result card and story event, then clearing and a full cooldown.
     */
    private static void failScenario(ServerPlayer player, NpcScenario scenario) {
        applyPenalty(player, scenario);
        int sponsorGrade = sponsor(player).map(value -> switch (value.grade()) {
            case HISTORICAL -> 0;
            case NARRATIVE -> 1;
            case MYTH -> 2;
        }).orElse(0);
        int lossMin = HostingConfig.npcFavorLossMin(sponsorGrade);
        int lossMax = Math.max(lossMin, HostingConfig.npcFavorLossMax(sponsorGrade));
        int loss = lossMin + player.getRandom().nextInt(lossMax - lossMin + 1);
        addFavor(player, -loss, true);
        ScenarioTensuraMenus.queueResult(player, false, scenario.title,
                scenario.difficulty, objectiveDescription(scenario),
                Math.round(scenario.progress) + " / " + Math.round(scenario.target),
                rewardDescription(scenario), penaltyDescription(scenario));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_FAILED, player)
                .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                        "npc_scenario/" + scenario.id))
                .grade(scenario.difficulty)
                .unique("npc:" + scenario.id)
                .flag("sponsor_scenario", true)
                .build());
        clearScenario(player);
        scheduleNextScenario(player);
        react(player, Reaction.FAILURE, true);
    }

    /**
     * Every amount is multiplied by the story reward multiplier. Item counts are rounded up and at
     * least 1. An ability reward is checked against the grade stored at issue time and the current
     * sponsor; if refused or not grantable, a standard EP reward is paid instead.
     */
    private static void grantReward(ServerPlayer player, NpcScenario scenario) {
        double storyScale = StoryEffectManager.scenarioRewardMultiplier(player);
        switch (scenario.reward) {
            case EP ->
                {
                    if (!ScenarioStatRewardHelper.addScenarioExistencePoints(
                            player, Math.max(0D, scenario.rewardAmount * storyScale))) {
                        player.sendSystemMessage(Component.literal(
                                        "Couldn't apply the EP reward. Please report this.")
                                .withStyle(ChatFormatting.RED));
                    }
                }
            case MP ->
                {
                    ScenarioStatRewardHelper.addToMaximum(
                            player, "magicule", Math.max(0D, scenario.rewardAmount * storyScale));
                }
            case ITEM ->
            {
                ResourceLocation id = ResourceLocation.tryParse(scenario.rewardId);
                Item item = id == null || !BuiltInRegistries.ITEM.containsKey(id) ? null : BuiltInRegistries.ITEM.get(id);
                if (item != null) {
                    giveItem(player, item, Math.max(1, (int) Math.ceil(scenario.rewardAmount * storyScale)));
                }
            }
            case ABILITY ->
                {
                    NpcConstellation current = sponsor(player).orElse(null);
                    ResourceLocation id = ResourceLocation.tryParse(scenario.rewardId);
                    if (!SponsorScenarioSkillRules.npcAllowsIssued(scenario.issuedSponsorGrade(), current, id)) {
                        giveReplacementEpReward(player, scenario, storyScale,
                                "The Sponsor Skill reward was restricted; a standard EP reward was paid instead.");
                        return;
                    }
                    if (!grantAbilityByQuery(player, scenario.rewardId, "NPC Sponsor Scenario Reward")) {
                        giveReplacementEpReward(player, scenario, storyScale,
                                "The Sponsor Skill could not be granted; a standard EP reward was paid instead.");
                    }
                }
        }
    }

    /**
     * The difficulty is read back from the stored display text; if it does not parse, the
     * Historical level sizes the replacement EP.
     */
    private static void giveReplacementEpReward(ServerPlayer player, NpcScenario scenario,
                                                double storyScale, String message) {
        int level = ScenarioDifficulty.parse(scenario.difficulty)
                .orElse(ScenarioDifficulty.HISTORICAL).level();
        double amount = HostingConfig.npcRewardAmount("ep", level, false);
        if (ScenarioStatRewardHelper.addScenarioExistencePoints(
                player, Math.max(0D, amount * storyScale))) {
            player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.YELLOW));
        } else {
            player.sendSystemMessage(Component.literal("The replacement EP reward could not be applied. Please report this to an administrator.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    private static void fullyRestoreAfterScenario(ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
    }

    /**
     * WEAKNESS uses the penalty amount as a duration in ticks with amplifier 1 (level II). EP and
     * magicule losses stop at 0.
     */
    private static void applyPenalty(ServerPlayer player, NpcScenario scenario) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        switch (scenario.penalty) {
            case WEAKNESS -> player.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS, (int) scenario.penaltyAmount, 1));
            case EP_LOSS -> { existence.setEP(Math.max(0D, existence.getEP() - scenario.penaltyAmount)); existence.markDirty(); }
            case MP_LOSS -> { existence.setMagicule(Math.max(0D, existence.getMagicule() - scenario.penaltyAmount)); existence.markDirty(); }
            case COOLDOWN -> {
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                    instance.setCoolDowns((int) scenario.penaltyAmount);
                }
                SkillAPI.getSkillsFrom(player).markDirty();
            }
        }
    }

    /**
     * SURVIVE and LOW_HP targets count one-second steps, so dividing by 60 gives minutes: 600
     * shows "10 minutes".
     */
    private static String objectiveDescription(NpcScenario scenario) {
        return switch (scenario.objective) {
            case KILL -> "Defeat " + Math.round(scenario.target) + " entities.";
            case BOSS -> "Defeat a boss or an entity with at least 200 maximum health.";
            case GAIN_EP -> "Gain " + Math.round(scenario.target) + " EP.";
            case SURVIVE -> "Remain alive for " + Math.round(scenario.target / 60D) + " minutes.";
            case LOW_HP -> "Remain below 20% HP for " + Math.round(scenario.target / 60D) + " minutes in a row without dying.";
            case TRAVEL -> "Travel " + Math.round(scenario.target) + " blocks.";
        };
    }

    private static String rewardDescription(NpcScenario scenario) {
        return switch (scenario.reward) {
            case EP -> Math.round(scenario.rewardAmount) + " EP";
            case MP -> Math.round(scenario.rewardAmount) + " maximum MP";
            case ITEM -> Math.round(scenario.rewardAmount) + "x " + scenario.rewardId;
            case ABILITY -> "the ability " + scenario.rewardId;
        };
    }

    private static String penaltyDescription(NpcScenario scenario) {
        return switch (scenario.penalty) {
            case WEAKNESS -> "Weakness II for " + Math.round(scenario.penaltyAmount / 1200D) + " minutes";
            case EP_LOSS -> Math.round(scenario.penaltyAmount) + " EP loss";
            case MP_LOSS -> Math.round(scenario.penaltyAmount) + " MP loss";
            case COOLDOWN -> "all abilities placed on a long cooldown";
        };
    }

    public static boolean hasScenario(ServerPlayer player) {
        return scenario(player) != null;
    }

    public static boolean isActiveScenario(ServerPlayer player) {
        NpcScenario current = scenario(player);
        return current != null && current.state == ScenarioState.ACTIVE;
    }

    /**
     * Returns -1 without an active scenario or for an unknown difficulty text; myth is checked
     * before narrative and historical.
     */
    public static int activeDifficultyLevel(ServerPlayer player) {
        NpcScenario current = scenario(player);
        if (current == null || current.state != ScenarioState.ACTIVE) return -1;
        String value = current.difficulty == null ? "" : current.difficulty.toLowerCase(Locale.ROOT);
        if (value.contains("myth")) return 9;
        if (value.contains("narrative")) return 8;
        if (value.contains("historical")) return 7;
        return -1;
    }

    /**
     * Returns null when no scenario is stored or the stored one cannot be read.
     */
    private static NpcScenario scenario(ServerPlayer player) {
        CompoundTag tag = data(player);
        if (!tag.contains(PD_SCENARIO, Tag.TAG_COMPOUND)) return null;
        return NpcScenario.load(tag.getCompound(PD_SCENARIO));
    }

    private static void saveScenario(ServerPlayer player, NpcScenario scenario) {
        CompoundTag tag = data(player);
        tag.put(PD_SCENARIO, scenario.save());
        save(player, tag);
    }

    private static void clearScenario(ServerPlayer player) {
        CompoundTag tag = data(player);
        tag.remove(PD_SCENARIO);
        save(player, tag);
    }

    private static void scheduleNextScenario(ServerPlayer player) {
        CompoundTag tag = data(player);
        scheduleNextScenarioData(player, tag, player.level().getGameTime(), scenarioCooldownTicks(player));
        save(player, tag);
    }

    /**
     * The cooldown is at least one tick, so a scenario can never come due at the very tick it was
     * scheduled. Removing the day key leaves game time as the only schedule.
     */
    private static void scheduleNextScenarioData(ServerPlayer player, CompoundTag tag, long now,
                                                 long cooldownTicks) {
        long clampedCooldown = Math.max(1L, cooldownTicks);
        tag.putLong(PD_NEXT_SCENARIO, now + clampedCooldown);
        tag.remove(PD_NEXT_SCENARIO_DAY);
    }

    /**
     * Rounds up to whole seconds with a minimum of one: 48,000 ticks gives "40 minutes", 1,210
     * ticks gives "1m 1s", and 0 gives "1 seconds".
     */
    private static String formatTicks(long ticks) {
        long totalSeconds = Math.max(1L, (ticks + 19L) / 20L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) return seconds + " seconds";
        if (seconds == 0L) return minutes + (minutes == 1L ? " minute" : " minutes");
        return minutes + "m " + seconds + "s";
    }

    public enum Reaction { GENERAL, COMBAT, LOW_HP, VICTORY, FAILURE }

    /**
     * Every skill mastered since the baseline gives +3 Favor (+10 with the Scribe of Heaven) and a
     * victory reaction. Awakening bits gained give +10 once per change; losing bits only updates
     * the stored mask.
     */
    private static void tickProgressReactions(ServerPlayer player) {
        CompoundTag tag = data(player);
        Set<String> mastered = parseSet(tag.getString(PD_MASTERED_SKILLS));
        boolean changed = false;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkillId() != null && instance.isMastered(player) && mastered.add(instance.getSkillId().toString())) {
                changed = true;
                addFavor(player, sponsor(player).orElseThrow() == NpcConstellation.SCRIBE_OF_HEAVEN ? 10 : 3, false);
                react(player, Reaction.VICTORY, true);
            }
        }
        if (changed) {
            // The compound is read again because addFavor and react saved to it during the loop.
            tag = data(player);
            tag.putString(PD_MASTERED_SKILLS, String.join(";", mastered));
            save(player, tag);
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        int flags = (existence.isDemonLordSeed() ? 1 : 0) | (existence.isHeroEgg() ? 2 : 0)
                | (existence.isTrueDemonLord() ? 4 : 0) | (existence.isTrueHero() ? 8 : 0);
        int oldFlags = data(player).getInt(PD_AWAKENING_FLAGS);
        if (flags != oldFlags) {
            CompoundTag updated = data(player);
            updated.putInt(PD_AWAKENING_FLAGS, flags);
            save(player, updated);
            if ((flags & ~oldFlags) != 0) {
                addFavor(player, 10, false);
                react(player, Reaction.VICTORY, true);
            }
        }
    }

    /**
     * The latch sets at 20% health or below and clears only above 35%, so hovering near 20% cannot
     * repeat the reaction.
     */
    private static void tickReactions(ServerPlayer player) {
        CompoundTag tag = data(player);
        boolean low = player.getHealth() <= player.getMaxHealth() * 0.2F;
        boolean latched = tag.getBoolean(PD_LOW_HP_LATCH);
        if (low && !latched) {
            tag.putBoolean(PD_LOW_HP_LATCH, true);
            save(player, tag);
            react(player, Reaction.LOW_HP, false);
        } else if (!low && latched && player.getHealth() > player.getMaxHealth() * 0.35F) {
            tag.putBoolean(PD_LOW_HP_LATCH, false);
            save(player, tag);
        }
    }

    /**
     * A major reaction always sends and resets the timer; a minor one is dropped within
     * REACTION_COOLDOWN of the previous reaction. A message is picked at random from the sponsor's
     * list for that reaction, and an empty list sends nothing.
     */
    public static void react(ServerPlayer player, Reaction reaction, boolean major) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return;
        long now = player.level().getGameTime();
        CompoundTag tag = data(player);
        long last = tag.getLong(PD_LAST_REACTION);
        if (!major && now - last < REACTION_COOLDOWN) return;
        List<String> options = switch (reaction) {
            case GENERAL -> npc.get().messages().general();
            case COMBAT -> npc.get().messages().combat();
            case LOW_HP -> npc.get().messages().lowHp();
            case VICTORY -> npc.get().messages().victory();
            case FAILURE -> npc.get().messages().failure();
        };
        if (options.isEmpty()) return;
        String message = options.get(player.getRandom().nextInt(options.size()));
        player.sendSystemMessage(Component.literal("The constellation '" + npc.get().displayName()
                        + "' " + message)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tag.putLong(PD_LAST_REACTION, now);
        save(player, tag);
    }

    /**
     * Picks a material by configured integer weights, then a random valid gear piece of it.
     * Returns EMPTY when all weights are zero or nothing valid exists, so requestFavor can refuse
     * without charging Favor.
     */
    private static ItemStack rollSponsorGift(ServerPlayer player) {
        int low = HostingConfig.giftWeight("low_magisteel");
        int high = HostingConfig.giftWeight("high_magisteel");
        int mithril = HostingConfig.giftWeight("mithril");
        int orichalcum = HostingConfig.giftWeight("orichalcum");
        int total = low + high + mithril + orichalcum;
        if (total <= 0) return ItemStack.EMPTY;
        int roll = player.getRandom().nextInt(total);
        String material;
        if (roll < low) material = "low_magisteel";
        else if ((roll -= low) < high) material = "high_magisteel";
        else if ((roll -= high) < mithril) material = "mithril";
        else material = "orichalcum";
        ResourceLocation id = randomGearId(player, material);
        if (id == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item);
    }

    /**
     * Keeps only ids that are registered, are not air and pass the whitelist, and returns null
     * when none remain.
     */
    private static ResourceLocation randomGearId(ServerPlayer player, String material) {
        List<ResourceLocation> valid = new ArrayList<>();
        for (String suffix : SPONSOR_GIFT_GEAR_SUFFIXES) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura", material + "_" + suffix);
            Item item = BuiltInRegistries.ITEM.get(id);
            if (BuiltInRegistries.ITEM.containsKey(id) && item != null
                    && item != BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))
                    && ConstellationItemWhitelist.isAllowed(id)) valid.add(id);
        }
        if (valid.isEmpty()) return null;
        return valid.get(player.getRandom().nextInt(valid.size()));
    }

    /**
     * Splits the count into stacks of the item's default maximum size and drops any stack that
     * does not fit: 100 with a stack size of 64 gives 64 and then 36.
     */
    private static void giveItem(ServerPlayer player, Item item, int count) {
        if (item == null) return;
        int remaining = count;
        while (remaining > 0) {
            ItemStack stack = new ItemStack(item, Math.min(item.getDefaultMaxStackSize(), remaining));
            remaining -= stack.getCount();
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /**
     * Splits on ";", skips blank pieces, drops duplicates and keeps first-seen order, so drawn
     * offer order survives saving and loading.
     */
    private static Set<String> parseSet(String raw) {
        Set<String> result = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) return result;
        for (String value : raw.split(";")) if (!value.isBlank()) result.add(value);
        return result;
    }

    /**
     * Returns 0 so command handlers can return it directly as a failed result.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * An admin command's failure goes to the admin who ran it.
     */
    private static int fail(CommandSourceStack admin, String message) {
        admin.sendFailure(Component.literal(message));
        return 0;
    }
}
