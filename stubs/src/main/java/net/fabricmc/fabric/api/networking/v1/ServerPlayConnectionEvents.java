// Stand-in for Fabric API's ServerPlayConnectionEvents: JOIN and DISCONNECT of a player on the integrated server.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new JoinEvent();
    public static final Event<Disconnect> DISCONNECT = new DisconnectEvent();

    private ServerPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Join {
        /**
         * Lacks the PacketSender argument of Fabric API's Join.
         */
        void onPlayReady(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }

    // Typed register methods: reflective callers take the listener interface from the parameter type.
    public static final class JoinEvent extends Event<Join> {
        @Override public void register(Join listener) { super.register(listener); }
    }

    public static final class DisconnectEvent extends Event<Disconnect> {
        @Override public void register(Disconnect listener) { super.register(listener); }
    }
}
