// Stand-in for the host's statistic type, written from this project's callers.
package net.minecraft.stats;

/** A kind of statistic, whose statistics are keyed by values of T. */
public final class StatType<T> {
    private final String name;

    StatType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
