/*
 * Holds the server's global sync state: whether it is enabled, the host player's id and display
 * name, and the latest snapshot. Every public method is synchronized on the instance, so
 * transitions and reads happen atomically across threads. Methods return encoded SyncWire messages
 * for the caller to send, or null when nothing should be sent.
 */
package de.eltetix.rainbowtimer.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ServerGlobalSync {
    /**
     * Reason codes passed to SyncWire.serverDisabled.
     */
    public static final int DISABLED_BY_COMMAND = 1;
    public static final int HOST_DISCONNECTED = 2;
    public static final int SERVER_STOPPED = 3;

    private boolean enabled;
    private String hostId;
    private String hostName;
    private TimerSyncSnapshot lastSnapshot;

    /**
     * Replaces any earlier host without sending a disable message and drops the old snapshot. A
     * blank id throws IllegalArgumentException, and the stored id is trimmed.
     */
    public synchronized byte[] enable(String playerId, String playerName) {
        this.hostId = requireText(playerId, "playerId");
        this.hostName = safeName(playerName);
        this.lastSnapshot = null;
        this.enabled = true;
        return SyncWire.serverHostEnabled(hostId, hostName);
    }

    public synchronized byte[] disable(int reason) {
        enabled = false;
        hostId = null;
        hostName = null;
        lastSnapshot = null;
        return SyncWire.serverDisabled(reason);
    }

    public synchronized byte[] acceptClientPacket(String playerId, byte[] data) {
        // Only the current host's packets are used while sync is enabled; undecodable data and
        // other message types are dropped.
        if (!enabled || !Objects.equals(hostId, playerId)) {
            return null;
        }
        try {
            SyncWire.Message message = SyncWire.decode(data);
            if (message.type() != SyncWire.Type.CLIENT_SNAPSHOT
                    || message.snapshot() == null) {
                return null;
            }
            // Stored so that players who join later receive the latest state through
            // messagesForJoin.
            lastSnapshot = message.snapshot();
            return SyncWire.serverSnapshot(hostId, hostName, lastSnapshot);
        } catch (IOException ignored) {
            return null;
        }
    }

    public synchronized List<byte[]> messagesForJoin() {
        // The capacity of 3 matches the most messages added: capability, host enabled and
        // snapshot, in that order.
        List<byte[]> messages = new ArrayList<>(3);
        messages.add(SyncWire.serverCapability());
        if (!enabled) {
            return messages;
        }
        messages.add(SyncWire.serverHostEnabled(hostId, hostName));
        if (lastSnapshot != null) {
            messages.add(SyncWire.serverSnapshot(hostId, hostName, lastSnapshot));
        }
        return messages;
    }

    public synchronized byte[] playerDisconnected(String playerId) {
        // Only the host's disconnect turns sync off; any other player leaving returns null.
        if (!enabled || !Objects.equals(hostId, playerId)) {
            return null;
        }
        return disable(HOST_DISCONNECTED);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized String hostId() {
        return hostId;
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name);
        }
        return value.trim();
    }

    /**
     * A blank name becomes "Host", and longer names are cut to 64 characters, so a name of 70
     * characters keeps its first 64.
     */
    private static String safeName(String value) {
        if (value == null || value.isBlank()) {
            return "Host";
        }
        String trimmed = value.trim();
        return trimmed.length() <= 64 ? trimmed : trimmed.substring(0, 64);
    }
}
