/*
 * Client-only mod-bus listeners. They register ListScreen for the list menu, the shared humanoid
 * model layer, and one renderer per mod entity. humanoid() bakes the HUMANOID layer registered in
 * onRegisterLayerDefinitions, so both must stay wired. ListScreen turns the server's menu entries
 * into buttons whose clicks return only a numeric id to the server.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.JeremisTensura;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModMenus;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.IronGolemRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-only mod-bus setup: the list menu's screen, the entity models and the entity renderers.
 */
public final class ClientInit {
    /**
     * The humanoid body of the player-like NPCs and the Avatars.
     */
    private static final ModelLayerLocation HUMANOID = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(JeremisTensura.MODID, "humanoid"), "main");

    private ClientInit() {
    }

    /**
     * The client's screen, models, renderers, key and receivers are all set up by the other
     * listeners and the mod's constructor, so client setup has no work of its own.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
    }

    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.TENSURA_LIST_MENU.get(), ListScreen::new);
    }

    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // A standard player mesh with no inflation, on a 64 by 64 texture.
        event.registerLayerDefinition(HUMANOID, () -> LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The Constellation manifestation reuses the vanilla iron golem renderer.
        event.registerEntityRenderer(ModEntities.CONSTELLATION_MANIFESTATION.get(), IronGolemRenderer::new);
        event.registerEntityRenderer(ModEntities.AVATAR.get(), ClientInit::humanoid);
        event.registerEntityRenderer(ModEntities.NPC_INCARNATION.get(), ClientInit::humanoid);
        event.registerEntityRenderer(ModEntities.NPC_DOKKAEBI.get(), ClientInit::humanoid);
    }

    /**
     * Every humanoid entity gets the same default player skin whatever the entity, with a shadow
     * radius of 0.5.
     */
    private static <T extends Mob> HumanoidMobRenderer<T, HumanoidModel<T>> humanoid(EntityRendererProvider.Context context) {
        return new HumanoidMobRenderer<>(context, new HumanoidModel<>(context.bakeLayer(HUMANOID)), 0.5F) {
            @Override
            public ResourceLocation getTextureLocation(T entity) {
                return DefaultPlayerSkin.getDefaultTexture();
            }
        };
    }

    /**
     * The list menu: title, subtitle and one button per entry, which sends the entry's button id.
     * A RULE menu adds a reverse button per entry after them, whose ids follow the entries'.
     */
    private static final class ListScreen extends AbstractContainerScreen<TensuraListMenu> {
        ListScreen(TensuraListMenu menu, Inventory inventory, Component title) {
            super(menu, inventory, title);
        }

        @Override
        protected void init() {
            super.init();
            List<TensuraListMenu.Entry> entries = menu.entries();
            // A RULE menu doubles the button count; other kinds get one button per entry.
            int buttons = menu.kind() == TensuraListMenu.Kind.RULE ? entries.size() * 2 : entries.size();
            for (int id = 0; id < buttons; id++) {
                int buttonId = id;
                // With three entries, ids 0 to 2 carry the entry labels and ids 3 to 5 carry
                // "Reverse " plus entries 0 to 2.
                String label = id < entries.size() ? entries.get(id).label() : "Reverse " + entries.get(id - entries.size()).label();
                // A reverse button shares its entry's row (id 4 gives row 1), in the right column
                // at x 92 instead of 8. With no entries the loop never runs, so the modulo is
                // never reached.
                int row = id % entries.size();
                // The click sends only the button id to the server, which maps it back to an entry
                // or a reverse action.
                addRenderableWidget(Button.builder(Component.literal(label), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId))
                        .bounds(leftPos + (id < entries.size() ? 8 : 92), topPos + 30 + row * 22, 80, 20).build());
            }
        }

        @Override
        protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
            graphics.drawString(font, menu.titleText(), leftPos + 8, topPos + 6, 0xFFFFFF);
            // The subtitle line at y 18 is skipped when it is empty.
            if (!menu.subtitleText().isEmpty()) graphics.drawString(font, menu.subtitleText(), leftPos + 8, topPos + 18, 0xA0A0A0);
        }
    }
}
