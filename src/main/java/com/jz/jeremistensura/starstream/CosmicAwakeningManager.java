/*
 * Keeps each player's awakening state as NBT in their persistent data and applies the effects of
 * awakening. The path runs through PlayerPersisted, then the COSMIC compound, then one compound
 * per alignment named by its lowercased enum name, which holds the requirement counters and the
 * awakened flag; child creates each level on first access, so every accessor gets a live, stored
 * tag. forceAwaken checks the gates, sets the flag through setAwakened, multiplies EP and, for a
 * Demon King, ranks the player in DemonKingRankData; onCharacterReset drops the COSMIC compound
 * and the rank together.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Constellation and Demon King awakenings of players. Each alignment keeps its requirement
 * progress and awakened flag under PlayerPersisted, in the compound named COSMIC.
 */
public final class CosmicAwakeningManager {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String COSMIC = "JeremisCosmicAwakening";
    private static final String AWAKENED = "awakened";
    /** A Sponsor contract since the last Character Reset raises the EP requirement. */
    private static final String PREVIOUS_SPONSOR = "previousSponsor";
    /**
     * These four counters apply to both alignments; fiveMillionKills is accepted only for
     * DEMON_KING in editProgress.
     */
    private static final Set<String> METRICS = Set.of("completedStories", "legendaryStories", "mythicalStories", "foreignFragments");
    /** Scenario completion rewards of an awakened player are worth half again as much. */
    private static final double SCENARIO_EP_MULTIPLIER = 1.5D;

    private CosmicAwakeningManager() {
    }

    public enum Alignment {
        CONSTELLATION("Constellation"),
        DEMON_KING("Demon King");

        private final String display;

        Alignment(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }
    }

    /**
     * Awakens the player at once: the gamerule cosmicAwakeningEpMultiplier scales base max EP and
     * EP, and a Demon King takes the bottom rank and learns Demon King Transformation. Returns 0 while awakenings are off and
     * for a player who already took an awakening or is a Dokkaebi.
     */
    public static int forceAwaken(ServerPlayer player, Alignment alignment) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Also refused for a true hero or a true demon lord. Every refusal returns before any
        // state changes, so a refused call has no effect.
        if (!player.getServer().getGameRules().getBoolean(ModGameRules.AWAKENINGS_ENABLED) || isAwakened(player)
                || existence.isTrueHero() || existence.isTrueDemonLord() || DokkaebiRace.currentStage(player) != null) return 0;
        // The flag is set before EP changes; the result of setAwakened is not needed because
        // isAwakened above already ruled out an existing awakening.
        setAwakened(player, alignment, true);
        // Example: a multiplier of 3 turns base max EP 1000 into 3000 and current EP 400 into
        // 1200.
        int multiplier = player.getServer().getGameRules().getInt(ModGameRules.COSMIC_AWAKENING_EP_MULTIPLIER);
        EnergyHelper.setBaseMaxEP(player, EnergyHelper.getBaseMaxEP(player) * multiplier);
        existence.setEP(existence.getEP() * multiplier);
        existence.markDirty();
        if (alignment == Alignment.DEMON_KING) {
            DemonKingRankData.get(player.getServer()).join(player.getUUID());
            SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.DEMON_KING_TRANSFORMATION.get().createDefaultInstance(),
                    Component.literal("Demon King awakening"));
        }
        player.sendSystemMessage(Component.literal("You awakened as a " + alignment.display() + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Sets or adds to a requirement counter; counters never go below zero and an unknown metric
     * changes nothing.
     */
    public static void editProgress(ServerPlayer player, Alignment alignment, String metric, boolean add, int amount) {
        if (!METRICS.contains(metric) && !(alignment == Alignment.DEMON_KING && metric.equals("fiveMillionKills"))) return;
        CompoundTag progress = progress(player, alignment);
        // The sum is formed as a long, so adding two ints cannot wrap before the clamp. Example:
        // add with a stored 5 and amount -8 gives max(0, -3) = 0, and set with amount -8 also
        // stores 0.
        progress.putInt(metric, (int) Math.max(0L, (add ? progress.getInt(metric) : 0L) + amount));
    }

    /**
     * Awakenings are mutually exclusive, so setting one clears the other. Returns 0 when the flag
     * already had that value.
     */
    public static int setAwakened(ServerPlayer player, Alignment alignment, boolean awakened) {
        // Only the target alignment's flag is compared: setting CONSTELLATION to false while
        // DEMON_KING is true returns 0 and leaves the Demon King flag as it is.
        if (progress(player, alignment).getBoolean(AWAKENED) == awakened) return 0;
        // With awakened true, only the chosen alignment ends up true; with false, every
        // alignment's flag is cleared. Example: setAwakened(DEMON_KING, true) writes demon_king
        // true and constellation false.
        for (Alignment other : Alignment.values()) progress(player, other).putBoolean(AWAKENED, awakened && other == alignment);
        return 1;
    }

    public static boolean isAwakened(ServerPlayer player) {
        // Even this read creates the empty compounds through child.
        return isDemonKing(player) || progress(player, Alignment.CONSTELLATION).getBoolean(AWAKENED);
    }

    public static boolean isDemonKing(ServerPlayer player) {
        return progress(player, Alignment.DEMON_KING).getBoolean(AWAKENED);
    }

    public static void markPreviousSponsor(ServerPlayer player) {
        cosmic(player).putBoolean(PREVIOUS_SPONSOR, true);
    }

    /** A new character starts with no awakening, no Demon King rank, no progress and no Sponsor history. */
    public static void onCharacterReset(ServerPlayer player) {
        // The rank is dropped whether or not the player was ever a Demon King, and leave does
        // nothing for an unranked id.
        persisted(player).remove(COSMIC);
        DemonKingRankData.get(player.getServer()).leave(player.getUUID());
    }

    public static double scenarioEpMultiplier(ServerPlayer player) {
        // Returns 1.5 for either alignment and 1.0 otherwise.
        return isAwakened(player) ? SCENARIO_EP_MULTIPLIER : 1.0D;
    }

    private static CompoundTag progress(ServerPlayer player, Alignment alignment) {
        // Locale.ROOT keeps the key the same whatever the server locale, so DEMON_KING always
        // becomes demon_king.
        return child(cosmic(player), alignment.name().toLowerCase(Locale.ROOT));
    }

    private static CompoundTag cosmic(ServerPlayer player) {
        return child(persisted(player), COSMIC);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        return child(player.getPersistentData(), PLAYER_PERSISTED);
    }

    private static CompoundTag child(CompoundTag parent, String key) {
        // A key that holds a non-compound value is overwritten with an empty compound.
        if (!parent.contains(key, Tag.TAG_COMPOUND)) parent.put(key, new CompoundTag());
        return parent.getCompound(key);
    }
}
