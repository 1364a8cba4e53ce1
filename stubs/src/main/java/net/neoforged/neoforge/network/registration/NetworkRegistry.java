// Stand-in for NeoForge's NetworkRegistry: registered payload types; carries payloads in memory, through their codecs.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Keeps a codec and handler for each payload id and carries payloads in memory instead of over a
 * network: each payload is encoded, then decoded and handled on the client's executor.
 */
public final class NetworkRegistry {
    private static final Map<Identifier, Registration<?>> PAYLOADS = new HashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PAYLOADS.put(type.id(), new Registration<>(codec, handler));
    }

    /** Only this client's own player has a client (this one, with the mods) at the other end. */
    public static boolean hasChannel(ServerGamePacketListenerImpl connection, Identifier id) {
        return connection != null && connection.player.isLocal() && PAYLOADS.containsKey(id);
    }

    /** Stand-in: server to client; dropped for players that have no client here. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (!hasChannel(player.connection, payload.type().id())) return;
        Minecraft minecraft = Minecraft.getInstance();
        deliver(payload, new Context(minecraft.player, minecraft::execute));
    }

    /** Stand-in: client to server; only the integrated server is there to receive it. */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Unlike NeoForge, a client joined to a remote server sends nothing, since only the
        // integrated server can receive here.
        if (minecraft.getSingleplayerServer() == null) return;
        ServerPlayer sender = minecraft.getSingleplayerServer().localPlayer();
        if (sender != null) deliver(payload, new Context(sender, sender.getServer()::execute));
    }

    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, IPayloadContext context) {
        @SuppressWarnings("unchecked")
        Registration<T> registration = (Registration<T>) PAYLOADS.get(payload.type().id());
        if (registration == null) return;
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        registration.codec().encode(buffer, typed);
        Minecraft.getInstance().execute(
                () -> registration.handler().handle(registration.codec().decode(buffer), context));
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }

    private record Context(Object player, Consumer<Runnable> queue) implements IPayloadContext {
        @Override
        public void enqueueWork(Runnable task) {
            queue.accept(task);
        }
    }
}
