/*
 * Shared helpers that every config class uses to open its TOML file and read numbers from it. load
 * resolves the path under the loader's config directory, creates missing folders, and reads the
 * file synchronously. It then adds only the defaults the file lacks, so host edits are never
 * overwritten. The file is saved only when it is new or a default was added. The getters cast any
 * stored number, so an integer written as 10 and a float written as 10.0 read the same.
 */
package com.jz.jeremistensura.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Opens a .toml file under the run folder's config/ and writes every default that the file does
 * not hold yet, so a first start leaves a complete file for the host to edit.
 */
final class TomlFiles {
    private TomlFiles() {
    }

    static CommentedFileConfig load(String relativePath, Map<String, Object> defaults) {
        Path path = FMLPaths.CONFIGDIR.get().resolve(relativePath);
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException exception) {
            // A folder that cannot be created stops loading with an unchecked error instead of
            // returning a config that has no file behind it.
            throw new UncheckedIOException(exception);
        }
        // The existence check is taken before build and load, because those steps may create the
        // file.
        boolean existed = Files.exists(path);
        // preserveInsertionOrder keeps the defaults in the order they were put into the map when
        // the file is written.
        CommentedFileConfig config = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        config.load();
        boolean changed = !existed;
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            // contains and set treat dots as nested paths, so "pools.ep" is checked and written
            // inside the [pools] table.
            if (!config.contains(entry.getKey())) {
                config.set(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) config.save();
        return config;
    }

    static int getInt(UnmodifiableConfig config, String key) {
        return ((Number) config.get(key)).intValue();
    }

    static double getDouble(UnmodifiableConfig config, String key) {
        return ((Number) config.get(key)).doubleValue();
    }

    /**
     * Reads entry {@code index} of a list of numbers, clamped to the list's last entry.
     */
    static double getDouble(UnmodifiableConfig config, String key, int index) {
        List<?> values = config.get(key);
        // The index is clamped to the range 0 to size−1. On a 9-entry list, index 12 reads entry 8
        // and index −1 reads entry 0. The list must hold at least one number.
        return ((Number) values.get(Math.max(0, Math.min(index, values.size() - 1)))).doubleValue();
    }
}
