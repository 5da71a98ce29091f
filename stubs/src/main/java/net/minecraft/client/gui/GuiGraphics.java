// Stand-in for the host's GUI drawing context, written from this project's callers: each string drawn is
// handed to the console's client, which prints it.
package net.minecraft.client.gui;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final Consumer<String> drawn;

    public GuiGraphics(Consumer<String> drawn) {
        this.drawn = drawn;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        drawn.accept(text);
        // Assumes six units per character; the host measures the text with the font.
        return x + text.length() * 6;
    }

    /** Text wrapped to the line width; the stand-in hands on each of the text's own lines as drawn. */
    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        text.getString().lines().forEach(drawn);
    }
}
