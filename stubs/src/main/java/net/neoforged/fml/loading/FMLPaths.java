// Stand-in for the host's well-known folders, written from this project's callers. The console sets the
// game folder (its run folder) at start.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only the config folder exists here, while the host also lists the game, mods and other
     * folders.
     */
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() { return gameDir.resolve(relative); }

    /** Points every folder at the given game folder and creates them, as the loader does at start. */
    public static void setup(Path gameDir) {
        FMLPaths.gameDir = gameDir;
        try {
            for (FMLPaths path : values()) Files.createDirectories(path.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
