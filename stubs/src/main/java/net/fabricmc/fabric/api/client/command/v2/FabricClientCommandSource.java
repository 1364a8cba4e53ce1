// Stand-in for Fabric API's FabricClientCommandSource: client command feedback goes to the chat on the console.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        Minecraft.getInstance().print("[chat] " + message.getString());
    }

    public void sendError(Component message) {
        Minecraft.getInstance().print("[chat:error] " + message.getString());
    }
}
