/*
 * Draws the Awakening aura on the client. A server-to-client Aura payload adds or removes a
 * player's colour in ACTIVE, and a RenderPlayerEvent.Post listener draws a translucent band around
 * any player who has an entry. init must run before payloads arrive; the flag turns repeat calls
 * into no-ops, so the receiver and listener are registered only once.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.AwakeningNetwork;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.architectury.networking.NetworkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Draws the Awakening aura around players whose aura the server reports as showing.
 */
public final class AwakeningAuraRenderer {
    /**
     * Player UUID to a packed 0xRRGGBB colour.
     */
    private static final Map<UUID, Integer> ACTIVE = new HashMap<>();
    private static boolean initialized;

    private AwakeningAuraRenderer() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, AwakeningNetwork.Aura.TYPE, AwakeningNetwork.Aura.CODEC, (payload, context) ->
                // The map is also read while rendering, so it is only changed on the client thread.
                context.queue(() -> {
                    if (payload.active()) ACTIVE.put(payload.owner(), payload.color());
                    else ACTIVE.remove(payload.owner());
                }));
        NeoForge.EVENT_BUS.addListener(AwakeningAuraRenderer::render);
    }

    /**
     * A glowing band around the player's body, open at top and bottom, in the colour of the
     * player's Awakening design that the server sent.
     */
    private static void render(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        Integer rgb = ACTIVE.get(player.getUUID());
        if (rgb == null) return;
        // The band is 0.2 wider on each side than the bounding box: a width of 0.6 gives a half of
        // 0.5.
        float half = player.getBbWidth() / 2.0F + 0.2F;
        float height = player.getBbHeight() + 0.2F;
        float[][] corners = {{-half, -half}, {half, -half}, {half, half}, {-half, half}};
        VertexConsumer out = event.getMultiBufferSource().getBuffer(RenderType.lightning());
        Matrix4f pose = event.getPoseStack().last().pose();
        for (int side = 0; side < 4; side++) {
            float[] from = corners[side];
            // The modulo wraps the fourth side from the last corner back to the first, closing the
            // loop.
            float[] to = corners[(side + 1) % 4];
            float[][] quad = {{from[0], 0.0F, from[1]}, {to[0], 0.0F, to[1]}, {to[0], height, to[1]}, {from[0], height, from[1]}};
            // The channels are unpacked by shifting: 0xFF8800 gives 255, 136, 0, each drawn at
            // alpha 96 of 255.
            for (float[] corner : quad) out.addVertex(pose, corner[0], corner[1], corner[2]).setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 96);
        }
    }
}
