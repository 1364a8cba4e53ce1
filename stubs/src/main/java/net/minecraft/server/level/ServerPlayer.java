// Stand-in for Minecraft's ServerPlayer: a player on the integrated server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    private final MinecraftServer server;
    private final GameProfile profile;
    private final int permissionLevel;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        this.server = server;
        this.profile = profile;
        this.permissionLevel = permissionLevel;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public java.util.UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    /** True for the player of this client. */
    public boolean isLocal() {
        return profile.id().equals(Minecraft.PLAYER.id());
    }

    public void sendSystemMessage(Component message) {
        // Prints on this client's console instead of sending a system chat packet to that player's
        // client as Minecraft does.
        print("", message);
    }

    public void print(String kind, Component message) {
        Minecraft.getInstance().print("[chat" + kind + (isLocal() ? "" : " to " + profile.name()) + "] " + message.getString());
    }
}
