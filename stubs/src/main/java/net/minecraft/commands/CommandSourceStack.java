// Stand-in for Minecraft's CommandSourceStack: who runs a command, with a permission level.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final int permission;

    public CommandSourceStack(ServerPlayer player, MinecraftServer server, int permission) {
        this.player = player;
        this.server = server;
        this.permission = permission;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * The broadcast flag is ignored; when it is true, Minecraft also relays the message to the
     * other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (player != null) player.print(":error", message);
        else Minecraft.getInstance().print("[chat:error] " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else Minecraft.getInstance().print("[chat] " + message.getString());
    }
}
