/*
 * Loads the mod exactly once per test JVM in the static block, then hands out consoles for each
 * test and captures their output. The load's printed lines go to STARTS. Each run call redirects
 * output into a new list for the length of its commands and then points it back at STARTS.
 */
package com.jz.jeremistensura;

import host.Console;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Boots the mod through the console, as a user would, and collects what the host prints. */
public final class Booted {
    /** Every line the host printed outside a {@link #run} call, the mod's load included. */
    public static final List<String> STARTS = new ArrayList<>();
    /** The game folder the mod was loaded in, once per process as the game does; its configs live there. */
    public static final Path HOME;
    /** Whether the mod runs as the client too; the client tests' own surefire run sets it. */
    public static final boolean CLIENT = Boolean.getBoolean("jeremis.client");

    static {
        // The hook is set before the console starts, so every line printed while the mod loads
        // ends up in STARTS.
        Console.out = STARTS::add;
        try {
            HOME = Files.createTempDirectory("jeremis-home");
        } catch (IOException e) {
            // A static initializer can't throw a checked exception, so the IOException is wrapped.
            throw new UncheckedIOException(e);
        }
        // The console is stopped straight away. Only the load's side effects remain, that is the
        // printed lines and the config files under HOME.
        Console.start(HOME, CLIENT).stop();
    }

    private Booted() {
    }

    public static Console start(Path runDir) {
        return Console.start(runDir, CLIENT);
    }

    /** A server past the Paid Service with the players online; "Steve op" joins Steve as an operator. */
    public static Console paid(Path runDir, String... players) {
        Console console = start(runDir);
        // Players join before the admin command runs, so the Paid Service starts with them already
        // online.
        for (String player : players) console.run("join " + player);
        console.run("/jeremistensura admin StartPaidService");
        return console;
    }

    public static List<String> run(Console console, String... lines) {
        List<String> printed = new ArrayList<>();
        // Each call collects into its own list. The finally block puts output back on STARTS even
        // when a command throws, so a failure can't leave later output going to a stale list.
        Console.out = printed::add;
        try {
            for (String line : lines) console.run(line);
        } finally {
            Console.out = STARTS::add;
        }
        return printed;
    }
}
