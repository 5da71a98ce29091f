/*
 * Declares the server-to-client Aura payload, which names an owner by UUID, says whether the aura
 * is on and carries its colour as one int. CODEC writes and reads these three fields in one fixed
 * order, so both lambdas must change together. init registers the payload type at most once per
 * run and does so only when the loader's dist is not CLIENT.
 */
package com.jz.jeremistensura.network;

import dev.architectury.networking.NetworkManager;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Tells clients whose Awakening aura is showing and in which colour; AwakeningAuraRenderer draws it.
 */
public final class AwakeningNetwork {
    /**
     * Set on the first init call; every later call returns at once, so the payload type is
     * registered only once.
     */
    private static boolean initialized;

    private AwakeningNetwork() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // On a physical client the receiver registered by AwakeningAuraRenderer also registers the
        // type.
        if (FMLEnvironment.dist != Dist.CLIENT) NetworkManager.registerS2CPayloadType(Aura.TYPE, Aura.CODEC);
    }

    public record Aura(UUID owner, boolean active, int color) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Aura> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "awakening_aura"));
        /**
         * Field order on the wire is UUID (two longs), boolean, int; the reader must consume them
         * in the same order or every field after the first mismatch is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Aura> CODEC = StreamCodec.of(
                (buf, aura) -> {
                    buf.writeUUID(aura.owner());
                    buf.writeBoolean(aura.active());
                    buf.writeInt(aura.color());
                },
                buf -> new Aura(buf.readUUID(), buf.readBoolean(), buf.readInt())
        );

        /**
         * Hands the network layer the shared TYPE, which is how a received payload is matched back
         * to CODEC.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
