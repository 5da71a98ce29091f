package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.AwakeningNetwork;

import dev.architectury.networking.NetworkManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Draws the Awakening aura around players whose aura the server reports as showing.
 */
public final class AwakeningAuraRenderer {
    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static boolean initialized;

    private AwakeningAuraRenderer() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, AwakeningNetwork.Aura.TYPE, AwakeningNetwork.Aura.CODEC, (payload, context) ->
                // The set is also read while rendering, so it is only changed on the client thread.
                context.queue(() -> {
                    if (payload.active()) ACTIVE.add(payload.owner());
                    else ACTIVE.remove(payload.owner());
                }));
        NeoForge.EVENT_BUS.addListener(AwakeningAuraRenderer::render);
    }

    private static void render(RenderPlayerEvent.Post event) {
        if (!ACTIVE.contains(event.getEntity().getUUID())) return;
        throw new UnsupportedOperationException("not written yet");
    }
}
