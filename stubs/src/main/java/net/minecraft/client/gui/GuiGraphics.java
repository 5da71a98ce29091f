// Stand-in for the host's GUI drawing context, written from this project's callers: each string drawn is
// handed to the console's client, which prints it.
package net.minecraft.client.gui;

import java.util.function.Consumer;

public class GuiGraphics {
    private final Consumer<String> drawn;

    public GuiGraphics(Consumer<String> drawn) {
        this.drawn = drawn;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.accept(text);
        return x + text.length() * 6;
    }
}
