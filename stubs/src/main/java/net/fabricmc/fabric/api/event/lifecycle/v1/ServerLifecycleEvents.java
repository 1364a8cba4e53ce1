// Stand-in for Fabric API's ServerLifecycleEvents: SERVER_STOPPING of the integrated server.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStopping> SERVER_STOPPING = new StoppingEvent();

    private ServerLifecycleEvents() {}

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    // A typed register: reflective callers take the listener interface from the parameter type.
    public static final class StoppingEvent extends Event<ServerStopping> {
        @Override public void register(ServerStopping listener) { super.register(listener); }
    }
}
