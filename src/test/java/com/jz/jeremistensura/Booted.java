package com.jz.jeremistensura;

import host.Console;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Boots the mod through the console, as a user would, and collects what the host prints. */
public final class Booted {
    private Booted() {
    }

    public static Console start(Path runDir) {
        return Console.start(runDir, false);
    }

    public static List<String> run(Console console, String... lines) {
        List<String> printed = new ArrayList<>();
        Console.out = printed::add;
        try {
            for (String line : lines) console.run(line);
        } finally {
            Console.out = System.out::println;
        }
        return printed;
    }
}
