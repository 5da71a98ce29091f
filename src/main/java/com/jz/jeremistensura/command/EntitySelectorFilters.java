package com.jz.jeremistensura.command;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.network.chat.Component;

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

    private static void nebula(EntitySelectorParser parser) throws CommandSyntaxException {
        throw new UnsupportedOperationException("not written yet");
    }

    private static void constellation(EntitySelectorParser parser) throws CommandSyntaxException {
        throw new UnsupportedOperationException("not written yet");
    }

    private static void race(EntitySelectorParser parser) throws CommandSyntaxException {
        throw new UnsupportedOperationException("not written yet");
    }
}
