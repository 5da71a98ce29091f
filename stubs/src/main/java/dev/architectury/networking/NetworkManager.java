// Stand-in for Architectury's networking, written from this project's callers. A packet sent to a
// player is printed as "[packet <player>] <payload type id>"; the console's client receives those sent to its
// player.
package dev.architectury.networking;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    private static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> S2C_CODECS = new HashMap<>();
    private static final Map<ResourceLocation, NetworkReceiver<?>> S2C_RECEIVERS = new HashMap<>();
    private static final Map<ResourceLocation, NetworkReceiver<?>> C2S_RECEIVERS = new HashMap<>();
    private static final Map<ResourceLocation, StreamCodec<? super RegistryFriendlyByteBuf, ?>> C2S_CODECS = new HashMap<>();

    private NetworkManager() {
    }

    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    /**
     * Has only getPlayer and queue; Architectury's context also gives the environment and registry
     * access.
     */
    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable task);
    }

    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        S2C_CODECS.put(type.id(), codec);
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        if (side == Side.C2S) {
            C2S_CODECS.put(type.id(), codec);
            C2S_RECEIVERS.put(type.id(), receiver);
            return;
        }
        S2C_CODECS.put(type.id(), codec);
        S2C_RECEIVERS.put(type.id(), receiver);
    }

    /** Encodes the payload as the wire would; a receiver on the player's client (a client console) gets the decoded copy. */
    @SuppressWarnings("unchecked")
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, Object> codec = (StreamCodec<RegistryFriendlyByteBuf, Object>) S2C_CODECS.get(id);
        if (codec == null) throw new IllegalStateException("Payload type " + id + " was never registered");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        host.Console.print("[packet " + player.getGameProfile().getName() + "] " + id);
        NetworkReceiver<Object> receiver = (NetworkReceiver<Object>) S2C_RECEIVERS.get(id);
        Player client = Minecraft.getInstance().player;
        if (receiver == null || client == null || !client.getUUID().equals(player.getUUID())) return;
        // The receiver runs inside this call, before sendToPlayer returns, rather than later when
        // the client handles the packet.
        receiver.receive(codec.decode(buf), new PacketContext() {
            @Override
            public Player getPlayer() { return client; }

            // Runs the task at once on the calling thread; Architectury hands it to the receiving
            // side's main thread.
            @Override
            public void queue(Runnable task) { task.run(); }
        });
    }

    /** A payload from the player's client, as the wire delivers it: decoded, then handed to the server's receiver. */
    @SuppressWarnings("unchecked")
    public static void receiveFromClient(ServerPlayer player, ResourceLocation id, RegistryFriendlyByteBuf buf) {
        StreamCodec<RegistryFriendlyByteBuf, Object> codec = (StreamCodec<RegistryFriendlyByteBuf, Object>) C2S_CODECS.get(id);
        if (codec == null) throw new IllegalArgumentException("No server receiver for payload " + id);
        ((NetworkReceiver<Object>) C2S_RECEIVERS.get(id)).receive(codec.decode(buf), new PacketContext() {
            @Override
            public Player getPlayer() { return player; }

            @Override
            public void queue(Runnable task) { task.run(); }
        });
    }

    /** Encodes the payload as the wire would and hands it to the server's receiver, for the client's player. */
    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, Object> codec = (StreamCodec<RegistryFriendlyByteBuf, Object>) C2S_CODECS.get(id);
        if (codec == null) throw new IllegalStateException("Payload type " + id + " has no server receiver");
        ServerPlayer player = Minecraft.getInstance().getConnectedPlayer();
        if (player == null) throw new IllegalStateException("The client is not connected to a server");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        // The server's receiver runs before sendToServer returns, rather than when the packet
        // arrives at the server.
        receiveFromClient(player, id, buf);
    }
}
