// Stand-in for the host's per-player statistics, written from this project's callers.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<String, Integer> values = new HashMap<>();

    public <T> int getValue(StatType<T> type, T stat) {
        return values.getOrDefault(type + " " + stat, 0);
    }

    public <T> void increment(StatType<T> type, T stat, int amount) {
        values.merge(type + " " + stat, amount, Integer::sum);
    }
}
