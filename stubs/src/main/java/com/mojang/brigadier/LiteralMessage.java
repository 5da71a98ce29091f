// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
