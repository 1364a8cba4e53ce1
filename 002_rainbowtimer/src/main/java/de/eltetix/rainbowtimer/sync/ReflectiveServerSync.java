/*
 * Relays global-sync messages between connected players and one ServerGlobalSync, through a
 * Transport supplied by the caller. Join, leave, packet and command events each register or drop
 * the player under SyncReflection.playerId. Any encoded message that the state returns is
 * broadcast to every registered player the transport can reach. Players whose id is blank are
 * ignored.
 */
package de.eltetix.rainbowtimer.sync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ReflectiveServerSync {
    /**
     * canSend is checked before every send, both for join messages and for broadcasts.
     */
    public interface Transport {
        boolean canSend(Object player);

        void send(Object player, byte[] data);
    }

    public enum CommandResult {
        ENABLED,
        DISABLED,
        CLIENT_REQUIRED,
        PLAYER_REQUIRED
    }

    private final ServerGlobalSync server = new ServerGlobalSync();
    /**
     * Concurrent so that events from different threads can update it; a repeated id replaces the
     * stored player object.
     */
    private final Map<String, Object> players = new ConcurrentHashMap<>();
    private final Transport transport;

    public ReflectiveServerSync(Transport transport) {
        this.transport = transport;
    }

    /**
     * A new player gets the capability message, plus the host and last snapshot when sync is
     * enabled, and only if the transport can reach them.
     */
    public void playerJoined(Object player) {
        String id = SyncReflection.playerId(player);
        if (id.isBlank()) {
            return;
        }
        players.put(id, player);
        if (transport.canSend(player)) {
            for (byte[] data : server.messagesForJoin()) {
                transport.send(player, data);
            }
        }
    }

    public void playerLeft(Object player) {
        String id = SyncReflection.playerId(player);
        if (id.isBlank()) {
            return;
        }
        // Removed before broadcasting, so a leaving host does not receive its own disable message.
        players.remove(id);
        byte[] disabled = server.playerDisconnected(id);
        if (disabled != null) {
            broadcast(disabled);
        }
    }

    /**
     * Null or oversized data is dropped before decoding. Only the host's snapshot comes back as a
     * forward, and it goes to all players, the sender included.
     */
    public void clientPacket(Object player, byte[] data) {
        String id = SyncReflection.playerId(player);
        if (id.isBlank()
                || data == null
                || data.length > SyncWire.MAX_PACKET_BYTES) {
            return;
        }
        players.put(id, player);
        byte[] forward = server.acceptClientPacket(id, data);
        if (forward != null) {
            broadcast(forward);
        }
    }

    public CommandResult setGlobal(Object player, boolean enabled) {
        if (player == null) {
            return CommandResult.PLAYER_REQUIRED;
        }
        String id = SyncReflection.playerId(player);
        if (id.isBlank()) {
            return CommandResult.PLAYER_REQUIRED;
        }
        players.put(id, player);
        if (enabled) {
            // Enabling requires that the issuing player can receive packets; otherwise the state
            // is left unchanged.
            if (!transport.canSend(player)) {
                return CommandResult.CLIENT_REQUIRED;
            }
            broadcast(server.enable(id, SyncReflection.playerName(player)));
            return CommandResult.ENABLED;
        }
        // Disabling always broadcasts, even when sync was already off.
        broadcast(server.disable(ServerGlobalSync.DISABLED_BY_COMMAND));
        return CommandResult.DISABLED;
    }

    public void serverStopped() {
        if (server.isEnabled()) {
            // Broadcast before players are cleared so that clients still receive the stop notice.
            broadcast(server.disable(ServerGlobalSync.SERVER_STOPPED));
        }
        players.clear();
    }

    public ServerGlobalSync state() {
        return server;
    }

    private void broadcast(byte[] data) {
        if (data == null) {
            return;
        }
        for (Object player : players.values()) {
            if (transport.canSend(player)) {
                transport.send(player, data);
            }
        }
    }
}
