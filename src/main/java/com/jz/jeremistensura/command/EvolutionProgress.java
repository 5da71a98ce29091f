/*
 * Answers a player's question about how close they are to a skill evolution, or whether they own a
 * skill. It does this by turning a typed skill name into a call to one checker, and that checker
 * prints a coloured chat checklist. show normalizes the name and dispatches it. Most checkers
 * first call alreadyEvolved, which stops early with a one-line report when any result skill is
 * already owned. Otherwise the checker builds Requirement rows with req and progress and hands
 * them to report, which prints each row and folds them into one int status code. Everything is
 * static and stateless; each call reads the player's skill storage, existence data, energy and
 * persistent NBT afresh.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.CollectorSkill;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.SlaughterSkillManager;
import com.jz.jeremistensura.skill.StabSkill;
import com.jz.jeremistensura.skill.SwordRepetitionSkill;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class EvolutionProgress {
    /**
     * Status codes returned by show and the checkers. Non-negative values mean a checklist was
     * printed: AVAILABLE when every row is complete, INCOMPLETE otherwise. UNKNOWN means the name
     * matched nothing, or no result skill is owned yet, which is what alreadyEvolved signals to
     * its callers.
     */
    private static final int AVAILABLE = 1;
    private static final int INCOMPLETE = 0;
    private static final int UNKNOWN = -1;
    /**
     * Returned directly for the final-stage names handled in show, without sending any chat
     * message.
     */
    private static final int ALREADY_EVOLVED = -2;

    private EvolutionProgress() {
    }

    /**
     * Entry point. A raw id in the tensura namespace is looked up as a registry id, except for
     * murderer, survivor and observer, which have their own checkers. Every other input is matched
     * by its normalized path against the hand-written evolution lines. A name whose result or
     * intermediate skill is listed in a case still lands on that line's checker. Unmatched names
     * fall back to a registry lookup under jeremis_tensura, so "other:bar" normalizes to "bar" and
     * is looked up as jeremis_tensura:bar.
     */
    public static int show(ServerPlayer player, String rawName) {
        String name = normalize(rawName);
        // This path uses the raw text only trimmed and lowercased, without normalize's hyphen and
        // space rewriting. So "tensura:Some Skill" keeps its space when it is parsed as an id.
        if (rawName != null && rawName.trim().toLowerCase(Locale.ROOT).startsWith("tensura:")
                && !name.equals("murderer") && !name.equals("survivor") && !name.equals("observer")) {
            return registeredSkillStatus(player, rawName.trim().toLowerCase(Locale.ROOT));
        }
        return switch (name) {
            case "survivor" -> survivorToAdaptor(player);
            case "adaptor", "sword_divergent_sila_divine_general_of_adaption" -> adaptorToDivineGeneral(player);
            case "manslaughter", "murderer", "sandalphon", "sandalphon_lord_of_slaughter" ->
                    manslaughterToSandalphon(player);
            case "sword_repetition", "sword_perfection" -> swordRepetitionToPerfection(player);
            case "empty_domain" -> emptyDomainUnlock(player);
            case "observer" -> observerToReader(player);
            case "collector" -> collectorMilestone(player);
            case "false_mirage", "prideful_mirrage" -> falseMirageLine(player, name);
            case "sovereign_of_the_false_crown", "sovereign" -> prideToSovereign(player);
            // The long form of the Chronos name is collapsed to "chronos" because worldLine only
            // distinguishes "chronos" from anything else.
            case "the_world", "chronos", "chronos_lord_of_stopped_time" -> worldLine(player, name.equals("chronos_lord_of_stopped_time") ? "chronos" : name);
            case "the_world_over_heaven", "the_world_over_heaven_king_of_temporal_dominion" -> chronosToOverHeaven(player);
            case "heavenly_acceleration", "made_in_heaven", "made_in_heaven_lord_of_acceleration" ->
                    accelerationLine(player, name.equals("made_in_heaven_lord_of_acceleration") ? "made_in_heaven" : name);
            case "new_heaven", "new_heaven_king_of_universal_acceleration" -> madeInHeavenToNewHeaven(player);
            case "stab", "world_after_the_fall" -> stabToWorldAfterFall(player);
            case "beast_tamer", "disaster_of_floods" -> beastTamerToFloods(player);
            case "returner", "disaster_of_questions" -> returnerToQuestions(player);
            case "evil_kitchen", "shrine_of_the_fallen", "shrine_of_the_fallen_king" -> kitchenToShrine(player);
            case "equivalent_exchange", "janus", "janus_lord_of_exchange" -> exchangeToJanus(player);
            case "divine_blessing", "od_laguna", "od_laguna_lord_of_divine_protection" -> blessingToOdLaguna(player);
            case "deadly_sentencing", "divine_law", "judgement_lord_of_divine_law" -> deadlyToDivine(player);
            case "judgement", "last_judgement", "last_judgement_lord_of_consequence" -> judgementToLast(player);
            case "rulebook", "the_law", "the_law_lord_of_commandments" -> rulebookToLaw(player);
            case "restless_gambler", "jackpot_fever", "jackpot_fever_lord_of_fortune" -> gamblerToJackpot(player);
            case "avatar" -> nonEvolvingSkill(player, ModSkills.AVATAR.get(), "Avatar");
            case "possessed" -> nonEvolvingSkill(player, ModSkills.POSSESSED.get(), "Possessed (reincarnation Unique)");
            case "demon_king_transformation" -> demonKingTransformationStatus(player);
            // These names are treated as already at the end of their line, so nothing is checked
            // or printed.
            case "reader", "oldest", "the_oldest_dream" -> ALREADY_EVOLVED;
            default -> registeredSkillStatus(player, name);
        };
    }

    /**
     * Has no alreadyEvolved step. It reports both whether the player is a Demon King and whether
     * the intrinsic skill is owned, so a player who has not awakened but owns the skill sees one
     * red and one green row.
     */
    private static int demonKingTransformationStatus(ServerPlayer player) {
        boolean awakened = CosmicAwakeningManager.isDemonKing(player);
        Optional<ManasSkillInstance> owned = skill(player, ModSkills.DEMON_KING_TRANSFORMATION.get());
        return report(player, "Demon King Transformation — Intrinsic acquisition",
                req("Awaken as a Demon King", awakened, awakened ? "complete" : "not awakened"),
                req("Intrinsic skill automatically learned", owned.isPresent(), present(owned)));
    }

    /**
     * alreadyEvolved checks both Adaptor and its later evolution, so owning either stage counts as
     * done for this step.
     */
    private static int survivorToAdaptor(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Survivor → Adaptor",
                ModSkills.ADAPTOR.get(), ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
        // alreadyEvolved returns AVAILABLE (1) after printing when an evolution is found, and
        // UNKNOWN (-1) otherwise. The >= 0 test therefore means "report already sent".
        if (complete >= 0) {
            return complete;
        }
        // Survivor comes from the base Tensura unique skills, not this mod's registry, so it is
        // fetched straight from the player's skill storage.
        Optional<ManasSkillInstance> source = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.SURVIVOR.get());
        return report(player, "Survivor → Adaptor",
                req("Possess Survivor", source.isPresent(), present(source)),
                req("Master Survivor", mastered(source, player), mastery(source)));
    }

    private static int manslaughterToSandalphon(ServerPlayer player) {
        int complete = alreadyEvolved(player,
                "Manslaughter + Murderer → Sandalphon, Lord of Slaughter",
                ModSkills.SANDALPHON_LORD_OF_SLAUGHTER.get());
        if (complete >= 0) {
            return complete;
        }
        // Runs before the Murderer lookup so that anything this call grants for mastered
        // Manslaughter appears in this same report, not on the next query.
        SlaughterSkillManager.ensureMurdererOnMastery(player);
        Optional<ManasSkillInstance> manslaughter = skill(player, ModSkills.MANSLAUGHTER.get());
        ManasSkill murdererSkill = SkillAPI.getSkillRegistry().get(SlaughterSkillManager.MURDERER_ID);
        // Murderer is resolved by id at call time. If the registry has no such entry, the Optional
        // stays empty and both Murderer rows show as incomplete.
        Optional<ManasSkillInstance> murderer = murdererSkill == null ? Optional.empty()
                : SkillAPI.getSkillsFrom(player).getSkill(murdererSkill);
        boolean trueDemonLord = TensuraStorages.getExistenceFrom(player).isTrueDemonLord();
        boolean demonKing = CosmicAwakeningManager.isDemonKing(player);
        return report(player, "Manslaughter + Murderer → Sandalphon, Lord of Slaughter",
                req("Possess permanent Manslaughter", manslaughter.isPresent() && !manslaughter.get().isTemporarySkill(), present(manslaughter)),
                req("Master Manslaughter (automatically grants Murderer)", mastered(manslaughter, player), mastery(manslaughter)),
                req("Possess permanent Tensura Murderer", murderer.isPresent() && !murderer.get().isTemporarySkill(), present(murderer)),
                req("Master Murderer", mastered(murderer, player), mastery(murderer)),
                req("Become a True Demon Lord OR a Demon King", trueDemonLord || demonKing,
                        trueDemonLord ? "True Demon Lord" : demonKing ? "Demon King" : "neither"));
    }

    private static int adaptorToDivineGeneral(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Adaptor → Sword Divergent Sila, Divine General of Adaption",
                ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.ADAPTOR.get());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        return report(player, "Adaptor → Sword Divergent Sila, Divine General of Adaption",
                req("Possess Adaptor", source.isPresent(), present(source)),
                req("Master Adaptor", mastered(source, player), mastery(source)),
                progress("Reach 2,000,000 EP", EnergyHelper.getMaxEP(player), 2_000_000D),
                req("Become a True Demon Lord", existence.isTrueDemonLord(),
                        existence.isTrueDemonLord() ? "complete" : "incomplete"));
    }

    private static int swordRepetitionToPerfection(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Sword Repetition → Sword Perfection",
                ModSkills.SWORD_PERFECTION.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.SWORD_REPETITION.get());
        return report(player, "Sword Repetition → Sword Perfection",
                progress("Swing a sword 1,000 times to obtain Sword Repetition",
                        SwordRepetitionSkill.swordUses(player), 1_000.0D),
                req("Possess Sword Repetition", source.isPresent(), present(source)),
                req("Master Sword Repetition", mastered(source, player), mastery(source)));
    }

    private static int emptyDomainUnlock(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Empty Domain — learning progress", ModSkills.EMPTY_DOMAIN.get());
        if (complete >= 0) {
            return complete;
        }
        CompoundTag root = player.getPersistentData();
        // The counter lives in a nested PlayerPersisted compound. When that compound is missing, a
        // fresh empty tag is used, so getInt yields 0 and the row reads 0/5.
        CompoundTag data = root.contains("PlayerPersisted") ? root.getCompound("PlayerPersisted") : new CompoundTag();
        int scenarios = data.getInt("JeremisDomainSPlusScenarioCompletions");
        return report(player, "Empty Domain — learning progress",
                progress("Complete five S-grade or higher scenarios", scenarios, 5.0D),
                progress("Reach 250,000 EP", EnergyHelper.getMaxEP(player), 250_000D));
    }

    private static int observerToReader(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Observer → Reader", ModSkills.READER.get(), ModSkills.THE_OLDEST_DREAM.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.OBSERVER.get());
        // Counts distinct item registry ids, so two enchanted diamond swords add 1, not 2.
        int enchanted = distinctEnchantedTypes(player);
        return report(player, "Observer → Reader",
                req("Possess Observer", source.isPresent(), present(source)),
                req("Master Observer", mastered(source, player), mastery(source)),
                req("Carry 5 distinct enchanted item types", enchanted >= 5, enchanted + "/5"));
    }

    /**
     * Prints a full checklist, but always returns INCOMPLETE, even when every row is green and
     * report's summary says the evolution can be committed.
     */
    private static int collectorMilestone(ServerPlayer player) {
        Optional<ManasSkillInstance> source = skill(player, ModSkills.COLLECTOR.get());
        // A missing Collector instance counts as 0 collected abilities.
        int obtained = source.map(CollectorSkill::getObtainedCount).orElse(0);
        report(player, "Collector progression (no evolution registered)",
                req("Possess Collector", source.isPresent(), present(source)),
                req("Master Collector", mastered(source, player), mastery(source)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(player), 1_500_000D),
                progress("Collect 25 abilities", obtained, 25.0D));
        player.sendSystemMessage(Component.literal("Collector tracks this groundwork, but it has no registered evolution in this version.")
                .withStyle(ChatFormatting.YELLOW));
        return INCOMPLETE;
    }

    /**
     * name is either "false_mirage" or "prideful_mirrage". The Prideful branch hands over to
     * prideToSovereign only when the player actually owns Prideful Mirrage. Otherwise it falls
     * through to the first-stage False Mirage checklist, since that is the step the player still
     * has to take.
     */
    private static int falseMirageLine(ServerPlayer player, String name) {
        if (name.equals("prideful_mirrage")) {
            int complete = alreadyEvolved(player, "Prideful Mirrage → Sovereign of the False Crown",
                    ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get());
            if (complete >= 0) {
                return complete;
            }
            if (skill(player, ModSkills.PRIDEFUL_MIRRAGE.get()).isPresent()) {
                // prideToSovereign repeats the Sovereign ownership check. It has just been shown
                // to fail, so control reaches its full checklist.
                return prideToSovereign(player);
            }
        } else {
            // Owning either later stage marks this first step as done.
            int complete = alreadyEvolved(player, "False Mirage → Prideful Mirrage",
                    ModSkills.PRIDEFUL_MIRRAGE.get(), ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get());
            if (complete >= 0) {
                return complete;
            }
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.FALSE_MIRAGE.get());
        return report(player, "False Mirage → Prideful Mirrage",
                req("Possess False Mirage", source.isPresent(), present(source)),
                req("Master False Mirage", mastered(source, player), mastery(source)));
    }

    private static int prideToSovereign(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Prideful Mirrage → Sovereign of the False Crown",
                ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.PRIDEFUL_MIRRAGE.get());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Either awakening satisfies the single row shown below.
        boolean awakened = existence.isTrueHero() || existence.isTrueDemonLord();
        // With no Prideful Mirrage instance the count is 0, giving "0/3".
        int naturalTwenties = source.map(PridefulMirrageSkill::getNaturalTwentyCount).orElse(0);
        return report(player, "Prideful Mirrage → Sovereign of the False Crown",
                req("Possess Prideful Mirrage", source.isPresent(), present(source)),
                req("Master Prideful Mirrage", mastered(source, player), mastery(source)),
                req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Roll three natural 20s", naturalTwenties, 3.0D));
    }

    /**
     * Mirrors falseMirageLine: "chronos" goes to the second-stage checklist only when Chronos is
     * owned, and every other case reports The World → Chronos.
     */
    private static int worldLine(ServerPlayer player, String name) {
        if (name.equals("chronos")) {
            int complete = alreadyEvolved(player, "Chronos → The World Over Heaven, King of Temporal Dominion",
                    ModSkills.THE_WORLD_OVER_HEAVEN.get());
            if (complete >= 0) {
                return complete;
            }
            if (skill(player, ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()).isPresent()) {
                return chronosToOverHeaven(player);
            }
        } else {
            int complete = alreadyEvolved(player, "The World → Chronos, Lord of Stopped Time",
                    ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(), ModSkills.THE_WORLD_OVER_HEAVEN.get());
            if (complete >= 0) {
                return complete;
            }
        }
        // The first stage needs awakening and 2,000,000 EP. The second stage, in
        // chronosToOverHeaven, drops awakening and raises EP to 8,000,000.
        return basicAwakened(player, "The World → Chronos, Lord of Stopped Time",
                ModSkills.THE_WORLD.get(), 2_000_000D, true);
    }

    private static int chronosToOverHeaven(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Chronos → The World Over Heaven, King of Temporal Dominion",
                ModSkills.THE_WORLD_OVER_HEAVEN.get());
        if (complete >= 0) {
            return complete;
        }
        return basicAwakened(player, "Chronos → The World Over Heaven, King of Temporal Dominion",
                ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(), 8_000_000D, false);
    }

    /**
     * The same two-stage shape as worldLine, applied to the acceleration line.
     */
    private static int accelerationLine(ServerPlayer player, String name) {
        if (name.equals("made_in_heaven")) {
            int complete = alreadyEvolved(player,
                    "Made in Heaven → New Heaven, King of Universal Acceleration",
                    ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
            if (complete >= 0) {
                return complete;
            }
            if (skill(player, ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()).isPresent()) {
                return madeInHeavenToNewHeaven(player);
            }
        } else {
            int complete = alreadyEvolved(player,
                    "Heavenly Acceleration → Made in Heaven, Lord of Acceleration",
                    ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(),
                    ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
            if (complete >= 0) {
                return complete;
            }
        }
        // The first stage needs awakening and 2,000,000 EP.
        return basicAwakened(player, "Heavenly Acceleration → Made in Heaven, Lord of Acceleration",
                ModSkills.HEAVENLY_ACCELERATION.get(), 2_000_000D, true);
    }

    private static int madeInHeavenToNewHeaven(ServerPlayer player) {
        int complete = alreadyEvolved(player,
                "Made in Heaven → New Heaven, King of Universal Acceleration",
                ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
        if (complete >= 0) {
            return complete;
        }
        // The second stage skips the awakening row and needs 8,000,000 EP.
        return basicAwakened(player, "Made in Heaven → New Heaven, King of Universal Acceleration",
                ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(), 8_000_000D, false);
    }

    private static int stabToWorldAfterFall(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Stab → The World After the Fall", ModSkills.WORLD_AFTER_THE_FALL.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.STAB.get());
        // value is null when Stab is not owned, and every Stab counter row below then reads 0.
        ManasSkillInstance value = source.orElse(null);
        return report(player, "Stab → The World After the Fall",
                req("Possess Stab", source.isPresent(), present(source)),
                req("Master Stab", mastered(source, player), mastery(source)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(player), 1_500_000D),
                progress("Use Weak Stab 50 times", value == null ? 0 : StabSkill.getWeakUses(value), 50.0D),
                progress("Land 25 Weak Stab hits", value == null ? 0 : StabSkill.getWeakHits(value), 25.0D),
                progress("Land 50 normal Stab hits", value == null ? 0 : StabSkill.getNormalHits(value), 50.0D),
                progress("Defeat 100 entities with Stab", value == null ? 0 : StabSkill.getKills(value), 100.0D),
                progress("Reach 20 stacks twenty times", value == null ? 0 : StabSkill.getTwentyStacksReached(value), 20.0D),
                progress("Land 50 glow-state hits", value == null ? 0 : StabSkill.getGlowHits(value), 50.0D),
                progress("Finish a boss", value == null ? 0 : StabSkill.getBossFinisherCount(value), 1.0D));
    }

    private static int beastTamerToFloods(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Beast Tamer → Disaster of Floods", ModSkills.DISASTER_OF_FLOODS.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.BEAST_TAMER.get());
        // Uses current magicule, not max EP, so the row can go red again after MP is spent.
        double mp = TensuraStorages.getExistenceFrom(player).getMagicule();
        return report(player, "Beast Tamer → Disaster of Floods",
                req("Possess Beast Tamer", source.isPresent(), present(source)),
                req("Master Beast Tamer", mastered(source, player), mastery(source)),
                req("Tame a beast with at least 1,000,000 EP", BeastTamerSkill.hasMillionEpBeast(player), BeastTamerSkill.hasMillionEpBeast(player) ? "complete" : "incomplete"),
                progress("Hold 2,000,000 current MP (spent on evolution)", mp, 2_000_000D));
    }

    private static int returnerToQuestions(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Returner + Red Fire Cannon → Disaster of Questions", ModSkills.DISASTER_OF_QUESTIONS.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> returner = skill(player, ModSkills.RETURNER.get());
        Optional<ManasSkillInstance> redFire = skill(player, ModSkills.RED_FIRE_CANNON.get());
        // Unlike Empty Domain's counter, this key is read from the top level of persistent data. A
        // missing key reads as 0.
        int seals = player.getPersistentData().getInt("JeremisReturnerSeals");
        // Holy Weapon is active while its stored expiry tick is later than the current game time.
        // A missing key reads as 0, which is never later.
        boolean holy = player.getPersistentData().getLong("JeremisHolyWeaponUntil") > player.level().getGameTime();
        double mp = TensuraStorages.getExistenceFrom(player).getMagicule();
        return report(player, "Returner + Red Fire Cannon → Disaster of Questions",
                req("Possess Returner", returner.isPresent(), present(returner)),
                req("Master Returner", mastered(returner, player), mastery(returner)),
                req("Possess Red Fire Cannon", redFire.isPresent(), present(redFire)),
                req("Master Red Fire Cannon", mastered(redFire, player), mastery(redFire)),
                progress("Break 20 seals", seals, 20.0D),
                req("Have an active Holy Weapon", holy, holy ? "active" : "inactive"),
                progress("Hold 1,700,000 current MP (spent on evolution)", mp, 1_700_000D));
    }

    private static int kitchenToShrine(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Evil Kitchen → Shrine of the Fallen King", ModSkills.SHRINE_OF_THE_FALLEN.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.EVIL_KITCHEN.get());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        return report(player, "Evil Kitchen → Shrine of the Fallen King",
                req("Possess Evil Kitchen", source.isPresent(), present(source)),
                req("Master Evil Kitchen", mastered(source, player), mastery(source)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(player), 1_500_000D),
                req("Become a True Demon Lord", existence.isTrueDemonLord(), existence.isTrueDemonLord() ? "complete" : "incomplete"),
                progress("Defeat 1,000 humans", existence.getHumanKill(), 1_000.0D));
    }

    private static int exchangeToJanus(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Equivalent Exchange → Janus, Lord of Exchange", ModSkills.JANUS_LORD_OF_EXCHANGE.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.EQUIVALENT_EXCHANGE.get());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        boolean awakened = existence.isTrueHero() || existence.isTrueDemonLord();
        // Without Equivalent Exchange the distinct count defaults to 0.
        int distinct = source.map(EquivalentExchangeSkill::getDistinctExchangeCount).orElse(0);
        return report(player, "Equivalent Exchange → Janus, Lord of Exchange",
                req("Possess Equivalent Exchange", source.isPresent(), present(source)),
                req("Master Equivalent Exchange", mastered(source, player), mastery(source)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(player), 1_500_000D),
                req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Exchange with 20 distinct entities", distinct, 20.0D));
    }

    private static int blessingToOdLaguna(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Divine Blessing → Od Laguna, Lord of Divine Protection",
                ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.DIVINE_BLESSING.get());
        ManasSkillInstance value = source.orElse(null);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        return report(player, "Divine Blessing → Od Laguna, Lord of Divine Protection",
                req("Possess Divine Blessing", source.isPresent(), present(source)),
                req("Master Divine Blessing", mastered(source, player), mastery(source)),
                progress("Reach 2,000,000 EP", EnergyHelper.getMaxEP(player), 2_000_000D),
                req("Become a True Hero", existence.isTrueHero(), existence.isTrueHero() ? "complete" : "incomplete"),
                progress("Defeat 20 Demon Lord Seeds", value == null ? 0 : DivineBlessingSkill.getDemonLordSeedKillCount(value), 20.0D),
                progress("Survive 50 fatal attacks", value == null ? 0 : DivineBlessingSkill.getFatalSurvivalCount(value), 50.0D));
    }

    private static int deadlyToDivine(ServerPlayer player) {
        // The result checked here is the DIVINE_LAW skill, reported under the title Judgement,
        // Lord of Divine Law.
        int complete = alreadyEvolved(player, "Deadly Sentencing → Judgement, Lord of Divine Law",
                ModSkills.DIVINE_LAW.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.DEADLY_SENTENCING.get());
        double mp = TensuraStorages.getExistenceFrom(player).getMagicule();
        return report(player, "Deadly Sentencing → Judgement, Lord of Divine Law",
                req("Possess Deadly Sentencing", source.isPresent(), present(source)),
                req("Master Deadly Sentencing", mastered(source, player), mastery(source)),
                progress("Reach 2,500,000 EP", EnergyHelper.getMaxEP(player), 2_500_000D),
                progress("Return 25 guilty verdicts", DeadlySentencingManager.guiltyVerdicts(player), 25.0D),
                progress("Issue Death Penalty in five trials", DeadlySentencingManager.deathPenaltyTrials(player), 5.0D),
                progress("Fulfil three Executioner's Sword sentences", DeadlySentencingManager.fulfilledExecutions(player), 3.0D),
                progress("Win three Deadly Sentencing domain clashes", DeadlySentencingManager.deadlyClashWins(player), 3.0D),
                progress("Hold 2,000,000 current MP (spent on evolution)", mp, 2_000_000D));
    }

    private static int judgementToLast(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Judgement → Last Judgement, Lord of Consequence",
                ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.JUDGEMENT.get());
        double mp = TensuraStorages.getExistenceFrom(player).getMagicule();
        int lethalDodges = JudgementManager.lethalPerfectDodges(player);
        return report(player, "Judgement → Last Judgement, Lord of Consequence",
                req("Possess Judgement", source.isPresent(), present(source)),
                req("Master Judgement", mastered(source, player), mastery(source)),
                progress("Reach 3,000,000 EP", EnergyHelper.getMaxEP(player), 3_000_000D),
                progress("Survive 10 lethal attacks through a perfect Dodge", lethalDodges, 10.0D),
                progress("Hold 2,500,000 current MP (spent on evolution)", mp, 2_500_000D));
    }

    private static int rulebookToLaw(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Rulebook → The Law, Lord of Commandments",
                ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.RULEBOOK.get());
        // value is null when Rulebook is not owned. It is passed as is to every RuleManager reader
        // below.
        ManasSkillInstance value = source.orElse(null);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        boolean awakened = existence.isTrueHero() || existence.isTrueDemonLord();
        return report(player, "Rulebook → The Law, Lord of Commandments",
                req("Possess Rulebook", source.isPresent(), present(source)),
                req("Master Rulebook", mastered(source, player), mastery(source)),
                progress("Reach 2,000,000 EP", EnergyHelper.getMaxEP(player), 2_000_000D),
                req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Apply 500 rules", RuleManager.rulesApplied(value), 500.0D),
                progress("Punish 250 violations", RuleManager.violationsPunished(value), 250.0D),
                progress("Defeat 50 entities through rules", RuleManager.ruleKills(value), 50.0D),
                progress("Maintain five simultaneous rules", RuleManager.maxSimultaneous(value), 5.0D),
                req("Complete a battle without directly attacking", RuleManager.cleanBattle(value), RuleManager.cleanBattle(value) ? "complete" : "incomplete"));
    }

    private static int gamblerToJackpot(ServerPlayer player) {
        int complete = alreadyEvolved(player, "Restless Gambler → Jackpot Fever, Lord of Fortune",
                ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get());
        if (complete >= 0) {
            return complete;
        }
        Optional<ManasSkillInstance> source = skill(player, ModSkills.RESTLESS_GAMBLER.get());
        // As with Rulebook, value may be null and is passed straight to the RestlessGamblerSkill
        // readers.
        ManasSkillInstance value = source.orElse(null);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        boolean awakened = existence.isTrueHero() || existence.isTrueDemonLord();
        return report(player, "Restless Gambler → Jackpot Fever, Lord of Fortune",
                req("Possess Restless Gambler", source.isPresent(), present(source)),
                req("Master Restless Gambler", mastered(source, player), mastery(source)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(player), 1_500_000D),
                req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Hit 10 jackpots", RestlessGamblerSkill.getJackpotCount(value), 10.0D),
                req("Survive fatal damage inside the domain", RestlessGamblerSkill.survivedFatalInDomain(value), RestlessGamblerSkill.survivedFatalInDomain(value) ? "complete" : "incomplete"),
                req("Defeat a boss during Fever", RestlessGamblerSkill.killedBossDuringFever(value), RestlessGamblerSkill.killedBossDuringFever(value) ? "complete" : "incomplete"));
    }

    /**
     * Builds the shared three- or four-row checklist used by both time and acceleration lines:
     * possess, master, reach requiredEp, and, when requireAwakening is set, be a True Hero or True
     * Demon Lord.
     */
    private static int basicAwakened(ServerPlayer player, String title, ManasSkill sourceSkill,
                                     double requiredEp, boolean requireAwakening) {
        Optional<ManasSkillInstance> source = skill(player, sourceSkill);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        boolean awakened = existence.isTrueHero() || existence.isTrueDemonLord();
        if (requireAwakening) {
            return report(player, title,
                    req("Possess " + pretty(sourceSkill), source.isPresent(), present(source)),
                    req("Master " + pretty(sourceSkill), mastered(source, player), mastery(source)),
                    progress("Reach " + Math.round(requiredEp) + " EP", EnergyHelper.getMaxEP(player), requiredEp),
                    req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"));
        }
        return report(player, title,
                req("Possess " + pretty(sourceSkill), source.isPresent(), present(source)),
                req("Master " + pretty(sourceSkill), mastered(source, player), mastery(source)),
                progress("Reach " + Math.round(requiredEp) + " EP", EnergyHelper.getMaxEP(player), requiredEp));
    }

    /**
     * Sends a header, one green or red line per requirement and a closing summary line. all starts
     * true and is ANDed with each row, so every row must pass for AVAILABLE. With no rows at all
     * the result would also be AVAILABLE.
     */
    private static int report(ServerPlayer player, String title, Requirement... requirements) {
        player.sendSystemMessage(Component.literal(title + " — evolution progress").withStyle(ChatFormatting.LIGHT_PURPLE));
        boolean all = true;
        for (Requirement requirement : requirements) {
            // &= on booleans does not short-circuit, so every row is still printed after the first
            // incomplete one.
            all &= requirement.complete();
            player.sendSystemMessage(Component.literal((requirement.complete() ? "[Complete] " : "[Incomplete] ") + requirement.label() + " (" + requirement.detail() + ")")
                    .withStyle(requirement.complete() ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        player.sendSystemMessage(Component.literal(all
                        ? "All conditions are complete. The normal evolution check can now commit the evolution."
                        : "Unfinished conditions are shown in red above.")
                .withStyle(all ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        return all ? AVAILABLE : INCOMPLETE;
    }

    /**
     * Checks the result skills in the given order and reports on the first one the player owns.
     * The single requirement is always complete, so this path always returns AVAILABLE. UNKNOWN is
     * the "none owned" signal that callers test with complete >= 0.
     */
    private static int alreadyEvolved(ServerPlayer player, String title, ManasSkill... results) {
        for (ManasSkill result : results) {
            if (skill(player, result).isPresent()) {
                return report(player, title, req("Evolution already obtained", true, pretty(result) + " possessed"));
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns report's code, so AVAILABLE when the skill is owned and INCOMPLETE when it is not,
     * and then adds a yellow note that no further checklist exists.
     */
    private static int nonEvolvingSkill(ServerPlayer player, ManasSkill skill, String title) {
        Optional<ManasSkillInstance> owned = skill(player, skill);
        int result = report(player, title + " — acquisition status",
                req("Possess " + title, owned.isPresent(), present(owned)));
        player.sendSystemMessage(Component.literal(title + " has no additional /jeremistensura obtain evolution checklist; its current possession is shown above.")
                .withStyle(ChatFormatting.YELLOW));
        return result;
    }

    /**
     * A name without a namespace is assumed to be jeremis_tensura. Only the jeremis_tensura and
     * tensura namespaces are accepted. Unparseable ids, other namespaces and unregistered skills
     * all return UNKNOWN without sending a message.
     */
    private static int registeredSkillStatus(ServerPlayer player, String name) {
        ResourceLocation id = ResourceLocation.tryParse(name.contains(":") ? name : "jeremis_tensura:" + name);
        if (id != null && ("jeremis_tensura".equals(id.getNamespace()) || "tensura".equals(id.getNamespace()))) {
            ManasSkill registered = SkillAPI.getSkillRegistry().get(id);
            return registered == null ? UNKNOWN : nonEvolvingSkill(player, registered, pretty(registered));
        }
        return UNKNOWN;
    }

    private static Requirement req(String label, boolean complete, String detail) {
        return new Requirement(label, complete, detail);
    }

    /**
     * Adds 0.001 before comparing, so a value a hair under the target still counts, e.g.
     * 1499999.9995 passes 1500000. Both sides are rounded for display.
     */
    private static Requirement progress(String label, double current, double required) {
        return req(label, current + 0.001D >= required,
                Math.round(current) + "/" + Math.round(required));
    }

    private static Optional<ManasSkillInstance> skill(ServerPlayer player, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(player).getSkill(skill);
    }

    /**
     * Mastery is only asked for when the instance exists, so a missing skill always fails this
     * row.
     */
    private static boolean mastered(Optional<ManasSkillInstance> source, ServerPlayer player) {
        return source.isPresent() && source.get().isMastered(player);
    }

    private static String present(Optional<ManasSkillInstance> source) {
        return source.isPresent() ? "possessed" : "not possessed";
    }

    /**
     * Shows rounded current mastery against the instance's maximum, e.g. "73/100". For a missing
     * skill it shows a note instead.
     */
    private static String mastery(Optional<ManasSkillInstance> source) {
        if (source.isEmpty()) {
            return "skill not possessed";
        }
        return Math.round(source.get().getMastery()) + "/" + source.get().getMaxMastery();
    }

    private static int distinctEnchantedTypes(ServerPlayer player) {
        Set<String> types = new HashSet<>();
        // Scans every slot that getContainerSize reports for the inventory, counting each
        // enchanted stack's registry id once.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEnchanted()) {
                types.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
        }
        return types.size();
    }

    /**
     * Turns the registry path into a title: underscores become spaces, and the first letter and
     * each letter after a space are uppercased, e.g. "sword_repetition" gives "Sword Repetition".
     * The namespace is dropped.
     */
    private static String pretty(ManasSkill skill) {
        String path = skill.getRegistryName().getPath().replace('_', ' ');
        StringBuilder out = new StringBuilder(path.length());
        boolean upper = true;
        for (char c : path.toCharArray()) {
            out.append(upper ? Character.toUpperCase(c) : c);
            // The flag is set after each character, so only the character right after a space is
            // uppercased.
            upper = c == ' ';
        }
        return out.toString();
    }

    /**
     * Null becomes an empty string. The text is lowercased and trimmed, and everything up to and
     * including the first colon is removed. Hyphens and spaces then become underscores, e.g. "
     * Tensura:Sword-Repetition " gives "sword_repetition".
     */
    private static String normalize(String raw) {
        String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
        int separator = value.indexOf(':');
        if (separator >= 0) {
            value = value.substring(separator + 1);
        }
        return value.replace('-', '_').replace(' ', '_');
    }

    /**
     * One checklist row: the text to show, whether it passes, and the bracketed detail such as a
     * count or "possessed".
     */
    private record Requirement(String label, boolean complete, String detail) {
    }
}
