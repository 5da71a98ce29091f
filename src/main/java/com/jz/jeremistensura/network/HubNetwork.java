/*
 * Declares an empty client-to-server OpenHub payload and registers the server's receiver for it.
 * When the packet arrives, the handler defers to the server thread and opens the player hub for
 * the sender. init guards itself with a flag, so repeated calls register only one receiver.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.gui.HubMenus;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's request to open the J terminal. The server opens the player hub for the sender.
 */
public final class HubNetwork {
    private static boolean initialized;

    private HubNetwork() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // Receivers run off the main server thread, so context.queue moves the menu opening onto
        // the server thread. A context player that is not a ServerPlayer is ignored and nothing
        // opens.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, OpenHub.TYPE, OpenHub.CODEC, (payload, context) ->
                context.queue(() -> {
                    if (context.getPlayer() instanceof ServerPlayer player) HubMenus.openPlayer(player);
                }));
    }

    public record OpenHub() implements CustomPacketPayload {
        /**
         * The id must be the same on client and server, or the packet cannot be matched to this
         * receiver.
         */
        public static final CustomPacketPayload.Type<OpenHub> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "open_hub"));
        /**
         * The request carries no data.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenHub> CODEC = StreamCodec.of((buf, payload) -> { }, buf -> new OpenHub());

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
