/*
 * Adds three options to vanilla entity selectors; each reads a value from the parser's reader,
 * builds a predicate and adds it to the selector. Each option calls shouldInvertValue before
 * reading its value, so a leading ! is consumed first, and then compares its match with != invert,
 * which flips the result. register must run before any command that uses these options is parsed.
 * The parser -> true checks let each option appear in any selector, even more than once, and each
 * use adds another predicate.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Native selector options for administrative targeting: @e[nebula=&lt;name|tag|None&gt;
 * &lt;true|false&gt;], @e[constellation=&lt;true|false|rank&gt; {rank}] and
 * @e[race=&lt;namespace:race&gt;]. Vanilla ! inversion applies.
 */
public final class EntitySelectorFilters {
    private EntitySelectorFilters() {
    }

    public static void register() {
        EntitySelectorOptions.register("nebula", EntitySelectorFilters::nebula, parser -> true,
                Component.literal("Nebula membership"));
        EntitySelectorOptions.register("constellation", EntitySelectorFilters::constellation, parser -> true,
                Component.literal("Player Constellations, manifestations and Incarnations"));
        EntitySelectorOptions.register("race", EntitySelectorFilters::race, parser -> true,
                Component.literal("Tensura race"));
    }

    /** true: in a Nebula; false or None: in none; otherwise the Nebula's name. */
    private static void nebula(EntitySelectorParser parser) throws CommandSyntaxException {
        boolean invert = parser.shouldInvertValue();
        String value = parser.getReader().readString();
        // "true" matches any player with a Nebula name, "false" or "none" matches a player with
        // none, and any other word must equal the Nebula name ignoring case, so nebula=stars
        // matches Stars. readString also accepts a quoted name that contains spaces.
        Predicate<String> matches = switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> name -> name != null;
            case "false", "none" -> name -> name == null;
            default -> value::equalsIgnoreCase;
        };
        // Entities that aren't players never match, so with ! they all pass.
        parser.addPredicate(entity -> (entity instanceof ServerPlayer player && matches.test(NebulaManager.nebulaName(player))) != invert);
    }

    /** true: player Constellations and Constellation manifestations; false: neither; a grade: player Constellations of that grade. */
    private static void constellation(EntitySelectorParser parser) throws CommandSyntaxException {
        boolean invert = parser.shouldInvertValue();
        // The start position is kept so that an error puts the cursor back at the value rather
        // than after it.
        int start = parser.getReader().getCursor();
        String value = parser.getReader().readUnquotedString().toLowerCase(Locale.ROOT);
        // grade is the value's index in RegressorCommand.GRADES, ignoring case. The check below
        // rejects -1, meaning a name not in GRADES, and also index 0, so only later entries work
        // as grades.
        int grade = Arrays.stream(RegressorCommand.GRADES).map(name -> name.toLowerCase(Locale.ROOT)).toList().indexOf(value);
        if (!value.equals("true") && !value.equals("false") && grade < 1) {
            parser.getReader().setCursor(start);
            throw parser.error("Unknown constellation value '" + value + "'; use true, false, historical, narrative or mythical");
        }
        Predicate<Entity> constellation = entity -> entity instanceof ConstellationManifestationEntity
                || entity instanceof ServerPlayer player && RegressorCommand.constellationGrade(player) > 0;
        // A grade matches only players whose constellationGrade equals its index, so
        // manifestations, though they count for true, never match a grade.
        Predicate<Entity> test = value.equals("true") ? constellation : value.equals("false") ? constellation.negate()
                : entity -> entity instanceof ServerPlayer player && RegressorCommand.constellationGrade(player) == grade;
        parser.addPredicate(entity -> test.test(entity) != invert);
    }

    private static void race(EntitySelectorParser parser) throws CommandSyntaxException {
        boolean invert = parser.shouldInvertValue();
        int start = parser.getReader().getCursor();
        // ResourceLocation.read takes namespace:path, and an id written without a namespace falls
        // back to minecraft.
        ResourceLocation id = ResourceLocation.read(parser.getReader());
        if (RaceAPI.getRaceRegistry().get(id) == null) {
            parser.getReader().setCursor(start);
            throw parser.error("Unknown race '" + id + "'");
        }
        // Only living entities are checked for a race here; one whose race Optional is empty
        // doesn't match.
        parser.addPredicate(entity -> (entity instanceof LivingEntity living
                && RaceAPI.getRaceFrom(living).getRace().filter(race -> id.equals(race.getRaceId())).isPresent()) != invert);
    }
}
