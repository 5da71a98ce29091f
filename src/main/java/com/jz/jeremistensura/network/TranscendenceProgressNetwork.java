/*
 * Declares the server-to-client Progress payload of three ints (stage, mastered Skills, invested
 * Levels) and its codec. init registers the payload type once, guarded by a flag, and only when
 * the loader's dist is not CLIENT. The record only carries the numbers, and the codec's writer and
 * reader must keep the same field order.
 */
package com.jz.jeremistensura.network;

import dev.architectury.networking.NetworkManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Sends a player their Transcendence progress, which the evolution screen shows while the next
 * stage is locked: mastered permanent Skills and Player Levels invested into HP and SHP.
 */
public final class TranscendenceProgressNetwork {
    private static boolean initialized;

    private TranscendenceProgressNetwork() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        // On a physical client nothing is registered here, so a client build decodes this payload
        // only through whatever registers the same TYPE and CODEC.
        if (FMLEnvironment.dist != Dist.CLIENT) NetworkManager.registerS2CPayloadType(Progress.TYPE, Progress.CODEC);
    }

    public record Progress(int stage, int masteredSkills, int investedLevels) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Progress> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "transcendence_progress"));
        /**
         * Three ints, always 12 bytes: Progress(2, 5, 40) writes 2, 5 and 40 in that order, and
         * the reader builds the record from the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Progress> CODEC = StreamCodec.of(
                (buf, progress) -> {
                    buf.writeInt(progress.stage());
                    buf.writeInt(progress.masteredSkills());
                    buf.writeInt(progress.investedLevels());
                },
                buf -> new Progress(buf.readInt(), buf.readInt(), buf.readInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
