// Stand-in for the host's command library (Brigadier), written from this project's callers.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
