// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds bare strings, where Brigadier's list holds Suggestion objects that carry a text range and
 * tooltip.
 */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = list;
    }

    public List<String> getList() { return list; }
}
