/*
 * Broadcasts one player's demon king transformation state to every player in the same level as a
 * small server-to-client payload. init registers the payload type once, guarded by a static flag,
 * and skips registration when the physical side is the client. sync reads the player's
 * transformation skill instance and packs the owner's UUID, an active flag, a flying flag and the
 * form's start time into a State record before sending it. The State codec writes and reads these
 * fields in a fixed order.
 */
package com.jz.jeremistensura.network;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.DemonKingTransformationSkill;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class DemonFormNetwork {
    /**
     * Set by the first init call so that later calls return before registering the payload type a
     * second time.
     */
    private static boolean initialized;

    private DemonFormNetwork() {}

    public static void init() {
        if (initialized) return;
        initialized = true;
        if (FMLEnvironment.dist != Dist.CLIENT) NetworkManager.registerS2CPayloadType(State.TYPE, State.CODEC);
    }

    public static void sync(ServerPlayer owner) {
        // Does nothing for a null player or a player not attached to a server, since there is no
        // player list to send to.
        if (owner == null || owner.server == null) return;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner).getSkill(ModSkills.DEMON_KING_TRANSFORMATION.get()).orElse(null);
        boolean active = DemonKingTransformationSkill.isTransformationActive(instance);
        // With no skill instance the start time is 0, and a missing tag key also reads as 0
        // through CompoundTag.getLong.
        long start = instance == null ? 0L : instance.getOrCreateTag().getLong("JeremisDemonKingFormStartedAt");
        // Flying is reported only while the form is active, so a player flying with the form
        // inactive is sent as not flying.
        State state = new State(owner.getUUID(), active, active && owner.getAbilities().flying, start);
        for (ServerPlayer viewer : owner.server.getPlayerList().getPlayers()) {
            // Compares level references, so only players in the owner's current dimension receive
            // the state, and the owner is among them.
            if (viewer.level() == owner.level()) NetworkManager.sendToPlayer(viewer, state);
        }
    }

    public record State(UUID owner, boolean active, boolean flying, long startedAt) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "demon_king_form_state"));
        /**
         * The writer and the reader must use the same field order (UUID, active, flying,
         * startedAt); swapping the two booleans on one side would silently exchange their values.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (buf, s) -> {
                    buf.writeUUID(s.owner());
                    buf.writeBoolean(s.active());
                    buf.writeBoolean(s.flying());
                    buf.writeLong(s.startedAt());
                },
                buf -> new State(buf.readUUID(), buf.readBoolean(), buf.readBoolean(), buf.readLong())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
