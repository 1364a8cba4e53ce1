// Stand-in for Minecraft's ClientPacketListener: the client's connection and its remote address.
package net.minecraft.client.multiplayer;

import java.net.SocketAddress;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(SocketAddress remoteAddress) {
        this.connection = new Connection(remoteAddress);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Stand-in for Minecraft's Connection. */
    public record Connection(SocketAddress getRemoteAddress) {
    }
}
