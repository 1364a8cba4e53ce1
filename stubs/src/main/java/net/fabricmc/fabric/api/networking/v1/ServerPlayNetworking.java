// Stand-in for Fabric API's ServerPlayNetworking: server-side receivers, and sending to the stand-in client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True for the stand-in client's own player when the client has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.isClientPlayer(player) && ClientPlayNetworking.hasReceiver(type);
    }

    /** Encodes and decodes the payload, then hands it to the client's receiver on the client thread. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Drops the payload unless the client's own player has a receiver; Fabric API sends it
        // regardless.
        if (!canSend(player, payload.type())) return;
        CustomPacketPayload received = PayloadTypeRegistry.playS2C().transmit(payload);
        Minecraft.getInstance().execute(() -> ClientPlayNetworking.deliver(received));
    }

    /** True when a receiver is registered for the type (the client's canSend asks this). */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type.id());
    }

    /** Hands a payload from the client to its receiver, with the sending player (stand-in transport). */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload, ServerPlayer player) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) handler.receive(payload, new Context(player, player.getServer()));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, MinecraftServer server) {}
}
