/*
 * Declares the mod's game rules, each a boolean or integer setting stored per world and changeable
 * with the gamerule command. Every rule is registered by a static field initializer, so all of
 * them exist as soon as the class is loaded. Other code reads a value by passing one of these keys
 * to a level's game rules. The empty init only makes sure the class loads at a known point during
 * setup.
 */
package com.jz.jeremistensura.registry;

import net.minecraft.world.level.GameRules;

/**
 * Each field keeps the key returned by GameRules.register. That key is the only handle other code
 * needs to query the current value for a level.
 */
public final class ModGameRules {
    /**
     * The quoted string is the rule's id in world data and in the gamerule command. Worlds that
     * already set a value lose it if the id changes. Vanilla registration also rejects a duplicate
     * id, so every id here must stay unique across all loaded mods.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MAX_EP_ON = GameRules.register("maxEpOn", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    /**
     * IntegerValue.create sets only a default, with no lower or upper bound. A command can store
     * zero or a negative number, so any code that reads this key or the other integer keys has to
     * handle such values itself. The default of ten million fits well within int range.
     */
    public static final GameRules.Key<GameRules.IntegerValue> MAX_EP_SET = GameRules.register("maxEpSet", GameRules.Category.MISC, GameRules.IntegerValue.create(10_000_000));
    public static final GameRules.Key<GameRules.BooleanValue> AUTO_PAID_SERVICE = GameRules.register("autoPaidService", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> DOKKAEBI_USE_CUSTOM = GameRules.register("dokkaebiUseCustom", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> DEFAULT_UNIQUE_TOGGLE = GameRules.register("defaultUniqueToggle", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> PLAYER_RACE_ENABLED = GameRules.register("playerRaceEnabled", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> AWAKENINGS_ENABLED = GameRules.register("awakeningsEnabled", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    /**
     * The default of 1 is a plain integer like the others in this file. Nothing here stops an
     * operator from setting it to 0 or to a negative number.
     */
    public static final GameRules.Key<GameRules.IntegerValue> COSMIC_AWAKENING_EP_MULTIPLIER = GameRules.register("cosmicAwakeningEpMultiplier", GameRules.Category.MISC, GameRules.IntegerValue.create(1));
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_ITEM_REQUESTS = GameRules.register("sponsorItemRequests", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_UNIQUE_SKILL_REQUESTS = GameRules.register("sponsorUniqueSkillRequests", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> PLAYER_CONSTELLATION_UNIQUE_BESTOWAL = GameRules.register("playerConstellationUniqueBestowal", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_ULTIMATE_SKILL_REQUESTS = GameRules.register("sponsorUltimateSkillRequests", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> PERMANENT_UNIQUE_PLUS_COPYING = GameRules.register("permanentUniquePlusCopying", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.IntegerValue> ONE_FOR_ALL_COPY_LIMIT = GameRules.register("oneForAllCopyLimit", GameRules.Category.MISC, GameRules.IntegerValue.create(1));
    public static final GameRules.Key<GameRules.BooleanValue> WORLD_SCENARIO_DIMENSION = GameRules.register("worldScenarioDimension", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> SCENARIOS_ENABLED = GameRules.register("scenariosEnabled", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> NPC_DOKKAEBIS_ON = GameRules.register("npcDokkaebisOn", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    /**
     * The registered id is npcCostellationsOn, spelled exactly as written in this string. Anyone
     * who types the gamerule command or migrates saves must use this spelling, not the field name.
     */
    public static final GameRules.Key<GameRules.BooleanValue> NPC_CONSTELLATIONS_ON = GameRules.register("npcCostellationsOn", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> NPC_CONSTELLATIONS_SPONSER = GameRules.register("npcConstellationsSponser", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    /**
     * The default is 3000 and the radius below defaults to 50. Like every integer rule in this
     * file, both can be changed while a world is running, so readers should fetch the current
     * value each time they use it rather than caching it.
     */
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_DISCARD_TICKS = GameRules.register("regionalScenarioDiscardTicks", GameRules.Category.MISC, GameRules.IntegerValue.create(3000));
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_RADIUS = GameRules.register("regionalScenarioRadius", GameRules.Category.MISC, GameRules.IntegerValue.create(50));
    /**
     * This id starts with a capital letter, as does CosmicAwakeningStigmaObtain below. Ids are
     * matched exactly, so that capitalisation is part of the name.
     */
    public static final GameRules.Key<GameRules.BooleanValue> HAKARI_SONG = GameRules.register("HakariSong", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> SECRET_HAKARI = GameRules.register("secretHakari", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> EXECUTION = GameRules.register("execution", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    public static final GameRules.Key<GameRules.BooleanValue> COSMIC_AWAKENING_STIGMA_OBTAIN = GameRules.register("CosmicAwakeningStigmaObtain", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    /**
     * The id historicalCosmicModifierChoice is longer than the field name suggests. Look the rule
     * up by this string, not by a name guessed from the constant.
     */
    public static final GameRules.Key<GameRules.BooleanValue> HISTORICAL_MODIFIER_CHOICE = GameRules.register("historicalCosmicModifierChoice", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.BooleanValue> WEAK_PLAYER_CONSTELLATION_GUARD = GameRules.register("weakPlayerConstellationGuard", GameRules.Category.MISC, GameRules.BooleanValue.create(false));
    public static final GameRules.Key<GameRules.IntegerValue> WORLD_SCENARIO_INTERVAL_MINUTES = GameRules.register("worldScenarioIntervalMinutes", GameRules.Category.MISC, GameRules.IntegerValue.create(25));
    public static final GameRules.Key<GameRules.BooleanValue> DOKKAEBI_BAG_UNIQUE_REROLLS = GameRules.register("dokkaebiBagUniqueRerolls", GameRules.Category.MISC, GameRules.BooleanValue.create(true));

    private ModGameRules() {
    }

    /**
     * The empty body is enough, because calling any static method makes Java initialise the class,
     * and that runs every register call above. It should run during mod setup, before worlds are
     * loaded. Each world's rule set is built from the rules registered at that moment, so a rule
     * registered later would be missing from it.
     */
    public static void init() {
    }
}
