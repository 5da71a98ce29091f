// Stand-in for the host's screen, written from this project's callers. Its buttons are drawn as a numbered
// list, the numbers being their order on the screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() { return title; }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = new Font();
        this.width = width;
        this.height = height;
        buttons.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends Button> T addRenderableWidget(T button) {
        buttons.add(button);
        return button;
    }

    public List<Button> children() { return List.copyOf(buttons); }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only buttons are drawn, as numbered text; the host's screen draws every renderable
        // widget in place.
        for (int i = 0; i < buttons.size(); i++) graphics.drawString(font, i + ". [" + buttons.get(i).getMessage().getString() + "]", 0, 0, 0xFFFFFF);
    }
}
