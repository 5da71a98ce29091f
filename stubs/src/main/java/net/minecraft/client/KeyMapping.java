// Stand-in for the host's key binding, written from this project's callers: it counts the presses that
// have not been consumed yet.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int defaultKey;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
        ALL.add(this);
    }

    /** A press of the key (a GLFW key code) counts for every binding on that key. */
    public static void click(int key) {
        // Matches the default key only; the host counts clicks on whichever key the player has
        // bound.
        for (KeyMapping mapping : ALL) if (mapping.defaultKey == key) mapping.clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
