// Stand-in for the host's table of selector options, written from this project's callers.
package net.minecraft.commands.arguments.selector.options;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;
import net.minecraft.network.chat.Component;

/** The options a selector may carry in brackets, e.g. {@code @e[name=value]}, by name. */
public final class EntitySelectorOptions {
    /**
     * The table starts empty in this stub; the game fills it with its own options, such as name,
     * type and limit.
     */
    private static final Map<String, Option> OPTIONS = new HashMap<>();

    private EntitySelectorOptions() {
    }

    public static void register(String id, Modifier handler, Predicate<EntitySelectorParser> predicate, Component description) {
        OPTIONS.put(id, new Option(handler, predicate, description));
    }

    /** The option's handler, which reads its value from the parser's reader. */
    public static Modifier get(EntitySelectorParser parser, String id) throws CommandSyntaxException {
        Option option = OPTIONS.get(id);
        if (option == null) throw parser.error("Unknown option '" + id + "'");
        if (!option.predicate.test(parser)) throw parser.error("Option '" + id + "' isn't applicable here");
        return option.handler;
    }

    @FunctionalInterface
    public interface Modifier {
        void handle(EntitySelectorParser parser) throws CommandSyntaxException;
    }

    private record Option(Modifier handler, Predicate<EntitySelectorParser> predicate, Component description) {
    }
}
