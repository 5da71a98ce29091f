/*
 * Lists each NPC Constellation with its display name, grade, offer weight, preferred objectives,
 * one starting skill id and one later reward id. Lookups go through byIdOrName, which compares
 * normalized text against each constant's id and display name. All constellations share one
 * Messages set and pick their objectives through the private Preference enum.
 */
package com.jz.jeremistensura.npc;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The NPC Constellations that can sponsor a player. The id is the lowercase constant name. A
 * weight of 0 keeps a constellation out of the normal offer hands; those arrive only as special
 * offers.
 */
public enum NpcConstellation {
    /**
     * Arguments: display name, grade, offer weight, preference, initial skill id, later reward
     * skill id.
     */
    SLEEPING_LADY_OF_THE_BROCADE("Sleeping Lady of the Brocade", Grade.HISTORICAL, 1.0D, Preference.ENDURANCE,
            "jeremis_tensura:awakener", "jeremis_tensura:heavenly_acceleration"),
    BALD_GENERAL_OF_JUSTICE("Bald General of Justice", Grade.HISTORICAL, 1.0D, Preference.BATTLE,
            "jeremis_tensura:judgement", "jeremis_tensura:deadly_sentencing"),
    DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES("Dog Who Threw Himself into the Flames", Grade.HISTORICAL, 1.0D, Preference.BATTLE,
            "jeremis_tensura:red_fire_cannon", "jeremis_tensura:awakener"),
    GUAM_DIVINE_DOCTOR("Guam Divine Doctor", Grade.HISTORICAL, 1.0D, Preference.ENDURANCE,
            "jeremis_tensura:divine_blessing", "jeremis_tensura:awakener"),
    DEFENSE_MASTER("Defense Master", Grade.HISTORICAL, 1.0D, Preference.ENDURANCE,
            "jeremis_tensura:awakener", "jeremis_tensura:adaptor"),
    OPIYQRS_DOG_TERRY("Opiyqr's Dog Terry", Grade.HISTORICAL, 1.0D, Preference.GROWTH,
            "jeremis_tensura:beast_tamer", "jeremis_tensura:awakener"),
    GORYEOS_FIRST_SWORD("Goryeo's First Sword", Grade.HISTORICAL, 1.0D, Preference.CONQUEST,
            "jeremis_tensura:sword_repetition", "jeremis_tensura:stab"),
    MASS_PRODUCTION_MAKER("Mass Production Maker", Grade.NARRATIVE, 1.0D, Preference.GROWTH,
            "jeremis_tensura:equivalent_exchange", "jeremis_tensura:collector"),
    QUEEN_OF_THE_DARKEST_SPRING("Queen of the Darkest Spring", Grade.NARRATIVE, 1.0D, Preference.BATTLE,
            "jeremis_tensura:possessed", "jeremis_tensura:shrine_of_the_fallen"),
    DEMON_LIKE_JUDGE_OF_FIRE("Demon-like Judge of Fire", Grade.NARRATIVE, 1.0D, Preference.CONQUEST,
            "jeremis_tensura:deadly_sentencing", "jeremis_tensura:red_fire_cannon"),
    ABYSSAL_BLACK_FLAME_DRAGON("Abyssal Black Flame Dragon", Grade.NARRATIVE, 1.0D, Preference.CONQUEST,
            "jeremis_tensura:red_fire_cannon", "jeremis_tensura:manslaughter"),
    SUPREME_GOD_OF_LIGHT("Supreme God of Light", Grade.NARRATIVE, 1.0D, Preference.BATTLE,
            "jeremis_tensura:divine_blessing", "jeremis_tensura:judgement"),
    PRISONER_OF_THE_GOLDEN_HEADBAND("Prisoner of the Golden Headband", Grade.NARRATIVE, 1.0D, Preference.JOURNEY,
            "jeremis_tensura:heavenly_acceleration", "jeremis_tensura:adaptor"),
    FATHER_OF_THE_RICH_NIGHT("Father of the Rich Night", Grade.MYTH, 1.0D, Preference.CONQUEST,
            "jeremis_tensura:equivalent_exchange", "jeremis_tensura:restless_gambler"),
    SCRIBE_OF_HEAVEN("Scribe of Heaven", Grade.MYTH, 1.0D, Preference.GROWTH,
            "jeremis_tensura:collector", "jeremis_tensura:awakener"),
    LIGHTNING_THRONE("Lightning Throne", Grade.MYTH, 1.0D, Preference.CONQUEST,
            "jeremis_tensura:heavenly_acceleration", "jeremis_tensura:stab"),
    MOST_ANCIENT_LIBERATOR("Most Ancient Liberator", Grade.MYTH, 1.0D, Preference.CONQUEST,
            "jeremis_tensura:awakener", "jeremis_tensura:adaptor"),
    /**
     * WITCH_WHO_CONSUMED_HALF_THE_WORLD, CEASELESS_MAELSTROM and EMPEROR_OF_HEROES are the three
     * with weight 0.
     */
    WITCH_WHO_CONSUMED_HALF_THE_WORLD("Witch Who Consumed Half the World", Grade.MYTH, 0.0D, Preference.CONQUEST,
            "jeremis_tensura:return_by_death", "jeremis_tensura:evil_kitchen"),
    SECRETIVE_PLOTTER("Secretive Plotter", Grade.MYTH, 1.0D, Preference.CONQUEST,
            "jeremis_tensura:false_mirage", "jeremis_tensura:awakener"),
    CEASELESS_MAELSTROM("Ceaseless Maelstrom", Grade.MYTH, 0.0D, Preference.TIDE,
            "jeremis_tensura:ocean_memory", "jeremis_tensura:awakener"),
    EMPEROR_OF_HEROES("Emperor of Heroes", Grade.NARRATIVE, 0.0D, Preference.CONQUEST,
            "jeremis_tensura:sword_perfection", "jeremis_tensura:one_for_all");

    private final String displayName;
    private final Grade grade;
    private final double weight;
    private final Preference preference;
    private final List<String> initialAbilities;
    private final List<String> laterRewards;

    /**
     * Each id becomes an immutable one-element list; List.of rejects null, so a null id fails when
     * the enum is initialized.
     */
    NpcConstellation(String displayName, Grade grade, double weight, Preference preference,
                     String initialAbility, String laterReward) {
        this.displayName = displayName;
        this.grade = grade;
        this.weight = weight;
        this.preference = preference;
        this.initialAbilities = List.of(initialAbility);
        this.laterRewards = List.of(laterReward);
    }

    /**
     * Derived from the constant name, so renaming a constant changes its id. A lookup by the old
     * id then succeeds only if that id equals the normalized display name.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return displayName;
    }

    public Grade grade() {
        return grade;
    }

    public double weight() {
        return weight;
    }

    /**
     * Exact namespaced skill ids granted when the contract is made.
     */
    public List<String> initialAbilities() {
        return initialAbilities;
    }

    /**
     * Exact namespaced skill ids unlocked by Favor: the first at 500, the last at 1000.
     */
    public List<String> laterRewards() {
        return laterRewards;
    }

    /**
     * The scenario objectives this constellation prefers, in the order NpcSponsorManager's
     * objective choice lists them.
     */
    public List<String> preferences() {
        // Returns the Preference's shared immutable list, so callers cannot change it.
        return preference.objectives;
    }

    /**
     * Every constellation returns the same instance.
     */
    public Messages messages() {
        return MESSAGES;
    }

    /**
     * Accepts an id or a display name in any case, with spaces, hyphens or apostrophes. Null, blank
     * and unknown text give empty.
     */
    public static Optional<NpcConstellation> byIdOrName(String raw) {
        // Blank text is rejected before normalize.
        if (raw == null || raw.isBlank()) return Optional.empty();
        String key = normalize(raw);
        // The first match in declaration order wins. The id and the normalized name usually agree:
        // "Opiyqr's Dog Terry" and "opiyqrs_dog_terry" both find OPIYQRS_DOG_TERRY.
        for (NpcConstellation value : values()) {
            if (value.id().equals(key) || normalize(value.displayName).equals(key)) return Optional.of(value);
        }
        return Optional.empty();
    }

    /**
     * Lowercase, apostrophes dropped, every other run of non-alphanumeric characters turned into
     * one underscore: "Goryeo's First Sword" gives "goryeos_first_sword", "Myth-grade" gives
     * "myth_grade".
     */
    public static String normalize(String raw) {
        // Null gives the empty string, which matches no id or name.
        if (raw == null) return "";
        String text = raw.trim().toLowerCase(Locale.ROOT).replace("'", "");
        // Leading and trailing underscores are stripped: "  --Lightning Throne!" becomes
        // "_lightning_throne_" and then "lightning_throne".
        return text.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    }

    /**
     * display() gives the text label, such as "Myth-grade" for MYTH.
     */
    public enum Grade {
        HISTORICAL("Historical-grade"),
        NARRATIVE("Narrative-grade"),
        MYTH("Myth-grade");

        private final String display;

        Grade(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }
    }

    /**
     * Initialized after the enum constants, so messages() returns null if called while the
     * constants are still being built. Each category holds one line.
     */
    private static final Messages MESSAGES = new Messages(List.of("is watching you closely."),
            List.of("enjoys the sight of your battle."), List.of("holds its breath as you stand at death's edge."),
            List.of("applauds your victory."), List.of("is disappointed in you."));

    /**
     * Reaction lines, each completing "The constellation '<name>' ...".
     */
    public record Messages(List<String> general, List<String> combat, List<String> lowHp,
                           List<String> victory, List<String> failure) {
    }

    /**
     * Private; callers see only the objective strings through preferences().
     */
    private enum Preference {
        ENDURANCE("survive", "low hp", "travel"),
        CONQUEST("kill", "boss", "low hp"),
        GROWTH("gain ep", "travel", "survive"),
        BATTLE("kill", "survive", "boss"),
        JOURNEY("travel", "boss", "kill"),
        TIDE("boss", "survive", "travel");

        private final List<String> objectives;

        /**
         * The varargs array is copied into an immutable list, in the order given.
         */
        Preference(String... objectives) {
            this.objectives = List.of(objectives);
        }
    }
}
