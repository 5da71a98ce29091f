// Stand-in for the host's game rules, written from this project's callers.
package net.minecraft.world.level;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;

public class GameRules {
    /** Every rule registered so far, by id, as the host's static rule table. */
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> values = new LinkedHashMap<>();

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static synchronized <T extends Value<T>> Key<T> register(String id, Category category, Type<T> type) {
        Key<T> key = new Key<>(id, category, type);
        if (KEYS.putIfAbsent(id, key) != null) throw new IllegalStateException("Duplicate game rule registration for " + id);
        return key;
    }

    public static synchronized Collection<Key<?>> keys() {
        return Collections.unmodifiableCollection(new java.util.ArrayList<>(KEYS.values()));
    }

    public GameRules() {
        keys().forEach(key -> values.put(key, key.type.create()));
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // A key registered after this GameRules was built gets its default here; Minecraft's map
        // holds only the rules known when it was built, so such a key gives null.
        return (T) values.computeIfAbsent(key, k -> k.type.create());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        values.forEach((key, value) -> tag.putString(key.getId(), value.serialize()));
        return tag;
    }

    public void load(CompoundTag tag) {
        for (Key<?> key : keys()) {
            if (tag.contains(key.getId())) getRule(cast(key)).deserialize(tag.getString(key.getId()));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Key cast(Key<?> key) { return key; }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;
        private final Type<T> type;

        Key(String id, Category category, Type<T> type) {
            this.id = id;
            this.category = category;
            this.type = type;
        }

        public String getId() { return id; }
        public Category getCategory() { return category; }
        public Type<T> getType() { return type; }

        @Override
        public String toString() { return id; }
    }

    public static final class Type<T extends Value<T>> {
        private final Supplier<ArgumentType<?>> argument;
        private final Function<Type<T>, T> constructor;

        Type(Supplier<ArgumentType<?>> argument, Function<Type<T>, T> constructor) {
            this.argument = argument;
            this.constructor = constructor;
        }

        public ArgumentType<?> createArgument() { return argument.get(); }
        public T create() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
        protected abstract void deserialize(String value);
        /** Sets the value from a parsed command argument. */
        public abstract void setFromArgument(Object argument);

        @Override
        public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean initial) {
            return new Type<>(BoolArgumentType::bool, type -> new BooleanValue(initial));
        }

        public boolean get() { return value; }
        /**
         * The server is ignored here; Minecraft's set also runs the rule's change callback.
         */
        public void set(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Boolean.toString(value); }
        @Override protected void deserialize(String raw) { value = Boolean.parseBoolean(raw); }
        @Override public void setFromArgument(Object argument) { value = (Boolean) argument; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> create(int initial) {
            return new Type<>(IntegerArgumentType::integer, type -> new IntegerValue(initial));
        }

        public int get() { return value; }
        /**
         * The server is ignored here as well, so no change callback runs.
         */
        public void set(int value, net.minecraft.server.MinecraftServer server) { this.value = value; }
        @Override public String serialize() { return Integer.toString(value); }

        @Override
        protected void deserialize(String raw) {
            try {
                // Minecraft sets a saved value that fails to parse to 0 rather than leaving the
                // old one.
                value = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                // A damaged saved value keeps the default.
            }
        }

        @Override public void setFromArgument(Object argument) { value = (Integer) argument; }
    }
}
