/*
 * Shows the guidebook screen. Each instance shows one fixed page, and choosing a page replaces the
 * screen with a new instance at that index. init lays out one button per page from
 * GuidebookContent.PAGES, and render draws the chosen page's title and wrapped body to the right
 * of them.
 */
package com.jz.jeremistensura.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The guidebook: the contents on the left, one button per page with its code and title, and the
 * chosen page's title and body beside them.
 */
public final class GuidebookScreen extends Screen {
    private final int page;

    private GuidebookScreen(int page) {
        super(Component.literal("Guidebook"));
        this.page = page;
    }

    /** Opens the guidebook at its first page. */
    public static void open() {
        Minecraft.getInstance().setScreen(new GuidebookScreen(0));
    }

    /** The contents follow the chosen page, so the pages next to it are the ones in view. */
    @Override
    protected void init() {
        for (int i = 0; i < GuidebookContent.PAGES.size(); i++) {
            int chosen = i;
            GuidebookContent.Page entry = GuidebookContent.PAGES.get(i);
            // y is the screen's vertical centre plus (i - page) * 14, so the chosen page's button
            // is centred: at page 3, button 1 sits 28 pixels above centre.
            addRenderableWidget(Button.builder(Component.literal(entry.code() + " " + entry.title()),
                    button -> minecraft.setScreen(new GuidebookScreen(chosen))).bounds(8, height / 2 + (i - page) * 14, 140, 12).build());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        GuidebookContent.Page shown = GuidebookContent.PAGES.get(page);
        graphics.drawString(font, shown.code() + " " + shown.title(), 156, 8, 0xFFFFFF);
        // The wrap width is the screen width minus 164: the 156-pixel left offset plus an 8-pixel
        // margin.
        graphics.drawWordWrap(font, Component.literal(shown.body()), 156, 24, width - 164, 0xE0E0E0);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
