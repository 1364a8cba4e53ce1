// Stand-in for Minecraft's LocalPlayer: shows system messages in chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public java.util.UUID getUUID() {
        return Minecraft.PLAYER.id();
    }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().print("[chat] " + message.getString());
    }
}
