/*
 * Declares every skill of the mod in one deferred register keyed by the skill API's registry key,
 * and init attaches it to the mod event bus. A skill with a dedicated class is registered through
 * that class's no-argument constructor. The others are a bare Skill of a given SkillType. Some
 * classes, AccelerationSkill and TimeStopSkill, are reused with different arguments. Declarations
 * are sorted by field name, and STIGMAS registers a batch of Intrinsic skills from a fixed id
 * list.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.skill.AccelerationSkill;
import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.ArmedZoneSkill;
import com.jz.jeremistensura.skill.AvatarSkill;
import com.jz.jeremistensura.skill.AwakeningSkill;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.CollectorSkill;
import com.jz.jeremistensura.skill.DawnOfCreationSkill;
import com.jz.jeremistensura.skill.DeadlySentencingSkill;
import com.jz.jeremistensura.skill.DemonKingTransformationSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.PatronageSkill;
import com.jz.jeremistensura.skill.PossessedSkill;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.SalesmanSkill;
import com.jz.jeremistensura.skill.StabSkill;
import com.jz.jeremistensura.skill.SwordRepetitionSkill;
import com.jz.jeremistensura.skill.TimeStopSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's skills through one deferred register on the mod event bus. A skill that has
 * no class of its own yet is a plain Skill of its type.
 */
public final class ModSkills {
    /**
     * Static holder only: all of its state is the register and its holders, which are created when
     * the class loads.
     */
    private ModSkills() {
    }

    /**
     * All ids below live under the jeremis_tensura namespace; registering the same id twice makes
     * register throw while the class initializes.
     */
    private static final DeferredRegister<ManasSkill> SKILLS = DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "jeremis_tensura");

    /**
     * A dedicated class is registered by constructor reference, so the register calls it once when
     * the skill registry fills.
     */
    public static final DeferredHolder<ManasSkill, AdaptorSkill> ADAPTOR =
            SKILLS.register("adaptor", AdaptorSkill::new);
    /**
     * The registry id is stigma_armed_zone, not armed_zone; anything that looks this skill up by
     * id must use that string.
     */
    public static final DeferredHolder<ManasSkill, ArmedZoneSkill> ARMED_ZONE =
            SKILLS.register("stigma_armed_zone", ArmedZoneSkill::new);
    /**
     * This skill holder shares the id string avatar with the entity type in ModEntities; the two
     * live in separate registries, so the ids do not collide.
     */
    public static final DeferredHolder<ManasSkill, AvatarSkill> AVATAR =
            SKILLS.register("avatar", AvatarSkill::new);
    /**
     * A bare Skill that carries only its SkillType, with no behavior beyond what the Skill base
     * supplies.
     */
    public static final DeferredHolder<ManasSkill, Skill> AWAKENER =
            SKILLS.register("awakener", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, AwakeningSkill> AWAKENING =
            SKILLS.register("awakening", AwakeningSkill::new);
    public static final DeferredHolder<ManasSkill, BeastTamerSkill> BEAST_TAMER =
            SKILLS.register("beast_tamer", BeastTamerSkill::new);
    /**
     * TimeStopSkill is registered three times: here, as THE_WORLD and as THE_WORLD_OVER_HEAVEN,
     * each with its own type and its own pair of constructor numbers.
     */
    public static final DeferredHolder<ManasSkill, TimeStopSkill> CHRONOS_LORD_OF_STOPPED_TIME =
            SKILLS.register("chronos_lord_of_stopped_time", () -> new TimeStopSkill(Skill.SkillType.ULTIMATE, 2, 200));
    public static final DeferredHolder<ManasSkill, CollectorSkill> COLLECTOR =
            SKILLS.register("collector", CollectorSkill::new);
    public static final DeferredHolder<ManasSkill, DawnOfCreationSkill> DAWN_OF_CREATION =
            SKILLS.register("dawn_of_creation", DawnOfCreationSkill::new);
    public static final DeferredHolder<ManasSkill, DeadlySentencingSkill> DEADLY_SENTENCING =
            SKILLS.register("deadly_sentencing", DeadlySentencingSkill::new);
    public static final DeferredHolder<ManasSkill, DemonKingTransformationSkill> DEMON_KING_TRANSFORMATION =
            SKILLS.register("demon_king_transformation", DemonKingTransformationSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> DISASTER_OF_FLOODS =
            SKILLS.register("disaster_of_floods", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> DISASTER_OF_QUESTIONS =
            SKILLS.register("disaster_of_questions", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, DivineBlessingSkill> DIVINE_BLESSING =
            SKILLS.register("divine_blessing", DivineBlessingSkill::new);
    /**
     * The field DIVINE_LAW maps to the id judgement_lord_of_divine_law; the field name and the id
     * differ.
     */
    public static final DeferredHolder<ManasSkill, Skill> DIVINE_LAW =
            SKILLS.register("judgement_lord_of_divine_law", () -> new Skill(Skill.SkillType.ULTIMATE));
    /**
     * Only three bare skills use EXTRA: this one, LIMITER and SWORD_PERFECTION. INTRINSIC appears
     * only in the STIGMAS batch.
     */
    public static final DeferredHolder<ManasSkill, Skill> EMPTY_DOMAIN =
            SKILLS.register("empty_domain", () -> new Skill(Skill.SkillType.EXTRA));
    public static final DeferredHolder<ManasSkill, EquivalentExchangeSkill> EQUIVALENT_EXCHANGE =
            SKILLS.register("equivalent_exchange", EquivalentExchangeSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> EVIL_KITCHEN =
            SKILLS.register("evil_kitchen", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> FALSE_MIRAGE =
            SKILLS.register("false_mirage", () -> new Skill(Skill.SkillType.UNIQUE));
    /**
     * AccelerationSkill is shared by three holders, one UNIQUE and two ULTIMATE, that differ only
     * in SkillType and id, so code that tells them apart must compare holders or ids, not classes.
     */
    public static final DeferredHolder<ManasSkill, AccelerationSkill> HEAVENLY_ACCELERATION =
            SKILLS.register("heavenly_acceleration", () -> new AccelerationSkill(Skill.SkillType.UNIQUE));
    /**
     * Each bare ULTIMATE is built by its own lambda, so every holder gets a distinct Skill
     * instance even when the arguments match.
     */
    public static final DeferredHolder<ManasSkill, Skill> JACKPOT_FEVER_LORD_OF_FORTUNE =
            SKILLS.register("jackpot_fever_lord_of_fortune", () -> new Skill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> JANUS_LORD_OF_EXCHANGE =
            SKILLS.register("janus_lord_of_exchange", () -> new Skill(Skill.SkillType.ULTIMATE));
    /**
     * JUDGEMENT (judgement) and DIVINE_LAW (judgement_lord_of_divine_law) are separate skills that
     * only share a prefix.
     */
    public static final DeferredHolder<ManasSkill, Skill> JUDGEMENT =
            SKILLS.register("judgement", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> LAST_JUDGEMENT_LORD_OF_CONSEQUENCE =
            SKILLS.register("last_judgement_lord_of_consequence", () -> new Skill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> LIMITER =
            SKILLS.register("limiter", () -> new Skill(Skill.SkillType.EXTRA));
    public static final DeferredHolder<ManasSkill, AccelerationSkill> MADE_IN_HEAVEN_LORD_OF_ACCELERATION =
            SKILLS.register("made_in_heaven_lord_of_acceleration", () -> new AccelerationSkill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> MANSLAUGHTER =
            SKILLS.register("manslaughter", () -> new Skill(Skill.SkillType.UNIQUE));
    /**
     * The third AccelerationSkill holder is ULTIMATE, like MADE_IN_HEAVEN_LORD_OF_ACCELERATION;
     * only the id separates the two.
     */
    public static final DeferredHolder<ManasSkill, AccelerationSkill> NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION =
            SKILLS.register("new_heaven_king_of_universal_acceleration", () -> new AccelerationSkill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> OCEAN_MEMORY =
            SKILLS.register("ocean_memory", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> OD_LAGUNA_LORD_OF_DIVINE_PROTECTION =
            SKILLS.register("od_laguna_lord_of_divine_protection", () -> new Skill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> ONE_FOR_ALL =
            SKILLS.register("one_for_all", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, PatronageSkill> PATRONAGE =
            SKILLS.register("patronage", PatronageSkill::new);
    public static final DeferredHolder<ManasSkill, PossessedSkill> POSSESSED =
            SKILLS.register("possessed", PossessedSkill::new);
    public static final DeferredHolder<ManasSkill, PridefulMirrageSkill> PRIDEFUL_MIRRAGE =
            SKILLS.register("prideful_mirrage", PridefulMirrageSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> READER =
            SKILLS.register("reader", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> RED_FIRE_CANNON =
            SKILLS.register("red_fire_cannon", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, RegressorSkill> REGRESSOR =
            SKILLS.register("regressor", RegressorSkill::new);
    public static final DeferredHolder<ManasSkill, RestlessGamblerSkill> RESTLESS_GAMBLER =
            SKILLS.register("restless_gambler", RestlessGamblerSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> RETURN_BY_DEATH =
            SKILLS.register("return_by_death", () -> new Skill(Skill.SkillType.UNIQUE));
    /**
     * This is the skill ReturnerManager.hasReturner checks for; holding it is required to enter a
     * Returner cell.
     */
    public static final DeferredHolder<ManasSkill, Skill> RETURNER =
            SKILLS.register("returner", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> RULEBOOK =
            SKILLS.register("rulebook", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, SalesmanSkill> SALESMAN =
            SKILLS.register("salesman", SalesmanSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> SANDALPHON_LORD_OF_SLAUGHTER =
            SKILLS.register("sandalphon_lord_of_slaughter", () -> new Skill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> SHRINE_OF_THE_FALLEN =
            SKILLS.register("shrine_of_the_fallen", () -> new Skill(Skill.SkillType.UNIQUE));
    public static final DeferredHolder<ManasSkill, Skill> SOVEREIGN_OF_THE_FALSE_CROWN =
            SKILLS.register("sovereign_of_the_false_crown", () -> new Skill(Skill.SkillType.UNIQUE));
    /**
     * STAB is the last dedicated class before the STIGMAS batch. Two ids in that list,
     * endless_maelstrom and fragmented_megiddo, lack the stigma_ prefix but are still registered
     * as INTRINSIC.
     */
    public static final DeferredHolder<ManasSkill, StabSkill> STAB =
            SKILLS.register("stab", StabSkill::new);
    /** The NPC Sponsors' Stigmas (NpcSponsorManager.stigmaIds) that have no class of their own: Intrinsic Stigmas. */
    public static final List<DeferredHolder<ManasSkill, Skill>> STIGMAS = Stream.of("stigma_abyssal_dragon_flame",
            "stigma_authority_of_the_underworld", "stigma_broken_shackles", "stigma_celestial_annotation", "stigma_combat_record",
            "stigma_divine_radiance", "stigma_flames_of_judgment", "stigma_heaven_defying_body", "stigma_industrial_replication",
            "stigma_recorded_weakness", "stigma_soul_tithe", "stigma_storm_crown", "stigma_thousand_spirits_poison",
            "stigma_thunderous_decree", "stigma_treasury_beneath_the_night", "stigma_unrestrained_heaven", "endless_maelstrom",
            "fragmented_megiddo").map(id -> SKILLS.register(id, () -> new Skill(Skill.SkillType.INTRINSIC))).toList();
    public static final DeferredHolder<ManasSkill, Skill> SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION =
            SKILLS.register("sword_divergent_sila_divine_general_of_adaption", () -> new Skill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> SWORD_PERFECTION =
            SKILLS.register("sword_perfection", () -> new Skill(Skill.SkillType.EXTRA));
    public static final DeferredHolder<ManasSkill, SwordRepetitionSkill> SWORD_REPETITION =
            SKILLS.register("sword_repetition", SwordRepetitionSkill::new);
    public static final DeferredHolder<ManasSkill, Skill> THE_LAW_LORD_OF_COMMANDMENTS =
            SKILLS.register("the_law_lord_of_commandments", () -> new Skill(Skill.SkillType.ULTIMATE));
    public static final DeferredHolder<ManasSkill, Skill> THE_OLDEST_DREAM =
            SKILLS.register("the_oldest_dream", () -> new Skill(Skill.SkillType.ULTIMATE));
    /**
     * This is the lowest of the three TimeStopSkill registrations: UNIQUE, with the smallest
     * arguments.
     */
    public static final DeferredHolder<ManasSkill, TimeStopSkill> THE_WORLD =
            SKILLS.register("the_world", () -> new TimeStopSkill(Skill.SkillType.UNIQUE, 1, 100));
    /**
     * This is the top TimeStopSkill registration; each of its arguments is three times
     * THE_WORLD's.
     */
    public static final DeferredHolder<ManasSkill, TimeStopSkill> THE_WORLD_OVER_HEAVEN =
            SKILLS.register("the_world_over_heaven", () -> new TimeStopSkill(Skill.SkillType.ULTIMATE, 3, 300));
    /**
     * Field position only decides the order of the register calls during static initialization;
     * keep the sorted layout when adding skills.
     */
    public static final DeferredHolder<ManasSkill, Skill> WORLD_AFTER_THE_FALL =
            SKILLS.register("world_after_the_fall", () -> new Skill(Skill.SkillType.UNIQUE));

    /**
     * Must run during mod construction; until the skill registry fills, get() on any holder here
     * cannot resolve, including the one hasReturner uses.
     */
    public static void init(IEventBus modEventBus) {
        SKILLS.register(modEventBus);
    }
}
