// Stand-in for Fabric API's ClientPlayNetworking: client-side receivers, and sending to the integrated server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True in a singleplayer world whose server has a receiver for the type (no server runs behind `server`). */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ownServerPlayer() != null && ServerPlayNetworking.hasReceiver(type);
    }

    /** Encodes and decodes the payload, then hands it to the server's receiver as this client's player. */
    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = ownServerPlayer();
        // Drops the payload outside singleplayer or with no server receiver; Fabric API throws
        // when not in game and otherwise sends.
        if (player == null || !ServerPlayNetworking.hasReceiver(payload.type())) return;
        CustomPacketPayload received = PayloadTypeRegistry.playC2S().transmit(payload);
        Minecraft.getInstance().execute(() -> ServerPlayNetworking.deliver(received, player));
    }

    /** True when a receiver is registered for the type (the server's canSend asks this). */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id());
    }

    /** True when the player is this client's own player on the integrated server. */
    public static boolean isClientPlayer(ServerPlayer player) {
        return player != null && player == ownServerPlayer();
    }

    /** Hands a payload from the server to its receiver (stand-in transport). */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context(Minecraft.getInstance()));
    }

    private static ServerPlayer ownServerPlayer() {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? null : server.localPlayer();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}
}
