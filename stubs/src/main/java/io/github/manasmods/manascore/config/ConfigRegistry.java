// Stand-in for ManasCore's config registry, written from this project's callers.
package io.github.manasmods.manascore.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds one loaded instance of each config class; a config class loads its file in its constructor. */
public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new ConcurrentHashMap<>();

    private ConfigRegistry() {
    }

    public static <T> T getConfig(Class<T> type) {
        return type.cast(CONFIGS.computeIfAbsent(type, ConfigRegistry::create));
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create config " + type.getName(), e);
        }
    }
}
