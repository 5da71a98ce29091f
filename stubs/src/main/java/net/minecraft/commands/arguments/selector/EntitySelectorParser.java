// Stand-in for the host's entity selector parser, written from this project's callers.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.commands.arguments.selector.options.EntitySelectorOptions;
import net.minecraft.world.entity.Entity;

/** Reads a player name, an entity UUID, or one of {@code @p @a @r @s @e} with options in brackets. */
public class EntitySelectorParser {
    private final StringReader reader;
    /** What the options require of each selected entity. */
    private final List<Predicate<Entity>> predicates = new ArrayList<>();

    public EntitySelectorParser(StringReader reader) {
        this.reader = reader;
    }

    public EntitySelector parse(boolean single, boolean playersOnly) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            String name = reader.readUnquotedString();
            if (name.isEmpty()) throw error("Invalid name or UUID");
            return new EntitySelector(' ', name, playersOnly, predicates);
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        reader.setCursor(start);
        if ("parse".indexOf(kind) < 0) throw error("Unknown selector type '@" + kind + "'");
        // @a and @e are refused before any options are read, so @e[limit=1] fails here, though the
        // game checks the limit after the options and accepts it.
        if (single && (kind == 'a' || kind == 'e')) {
            throw error(playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one");
        }
        // @e is refused even with type=player, which the game accepts for player arguments.
        if (playersOnly && kind == 'e') {
            throw error("Only players may be affected by this command, but the provided selector includes entities");
        }
        reader.setCursor(start + 2);
        if (reader.canRead() && reader.peek() == '[') readOptions();
        return new EntitySelector(kind, null, playersOnly, predicates);
    }

    private void readOptions() throws CommandSyntaxException {
        reader.skip();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            String option = reader.readUnquotedString();
            reader.skipWhitespace();
            if (!reader.canRead() || reader.read() != '=') throw error("Expected value for option '" + option + "'");
            reader.skipWhitespace();
            EntitySelectorOptions.get(this, option).handle(this);
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw error("Expected end of options");
            }
        }
        if (!reader.canRead()) throw error("Expected end of options");
        reader.skip();
    }

    public StringReader getReader() {
        return reader;
    }

    /** An option's value may start with {@code !}, which inverts it. */
    public boolean shouldInvertValue() {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != '!') return false;
        reader.skip();
        reader.skipWhitespace();
        return true;
    }

    public void addPredicate(Predicate<Entity> predicate) {
        predicates.add(predicate);
    }

    public CommandSyntaxException error(String text) {
        return CommandSyntaxException.of(text, reader);
    }
}
