// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() { return remaining; }
    public String getRemainingLowerCase() { return remaining.toLowerCase(java.util.Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        // Adds text even when it equals the remaining input, which Brigadier's builder skips.
        result.add(text);
        return this;
    }

    /** A suggestion with a tooltip; the stand-in keeps the text only. */
    public SuggestionsBuilder suggest(String text, Message tooltip) {
        return suggest(text);
    }

    public Suggestions build() { return new Suggestions(List.copyOf(result)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
