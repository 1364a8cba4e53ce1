// Stand-in for NeoForge's ClientChatReceivedEvent: System is posted for a system chat line from the server.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;

/**
 * No setMessage or cancelling here, unlike NeoForge's event.
 */
public abstract class ClientChatReceivedEvent extends Event {
    private final Component message;

    protected ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
