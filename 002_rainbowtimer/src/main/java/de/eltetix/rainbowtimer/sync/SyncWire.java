/*
 * Encodes and decodes the binary sync messages that pass between server and client. Every message
 * starts with a four-byte magic number, a protocol byte and a type byte, followed by a body that
 * depends on the type: host id and name, a snapshot, or a one-byte disable reason. The public
 * factory methods all build bytes through write, and decode reads the same layout back in the same
 * order. Decoding validates size, header, value ranges and leftover bytes, and fails with
 * IOException instead of producing a partial message.
 */
package de.eltetix.rainbowtimer.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SyncWire {
    /**
     * Limit enforced on both sides. The largest message is a server snapshot: 6 header bytes, two
     * strings of at most 1 + 255 bytes each, and a 37-byte snapshot, 555 bytes in all.
     */
    public static final int MAX_PACKET_BYTES = 1024;

    /**
     * decode rejects any packet whose first four bytes or protocol byte differ from these values,
     * so a change to the layout should also change PROTOCOL.
     */
    private static final int MAGIC = 0x52544731;
    private static final int PROTOCOL = 1;

    public enum Type {
        SERVER_CAPABILITY(1),
        SERVER_HOST_ENABLED(2),
        SERVER_SNAPSHOT(3),
        SERVER_DISABLED(4),
        /**
         * These ids are the one-byte type tag on the wire; byId maps a tag back and throws for
         * unknown values, 5 through 9 included.
         */
        CLIENT_SNAPSHOT(10);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        static Type byId(int id) throws IOException {
            for (Type type : values()) {
                if (type.id == id) return type;
            }
            throw new IOException("Unknown RainbowTimer sync message: " + id);
        }
    }

    /**
     * Fields that a type does not carry stay null, or 0 for reason: for example, a client snapshot
     * has null host id and name.
     */
    public record Message(
        Type type,
        String hostId,
        String hostName,
        TimerSyncSnapshot snapshot,
        int reason
    ) {}

    private SyncWire() {}

    public static byte[] serverCapability() {
        return write(Type.SERVER_CAPABILITY, null, null, null, 0);
    }

    public static byte[] serverHostEnabled(String hostId, String hostName) {
        return write(Type.SERVER_HOST_ENABLED, hostId, hostName, null, 0);
    }

    public static byte[] serverSnapshot(String hostId, String hostName, TimerSyncSnapshot snapshot) {
        return write(Type.SERVER_SNAPSHOT, hostId, hostName, snapshot, 0);
    }

    public static byte[] serverDisabled(int reason) {
        return write(Type.SERVER_DISABLED, null, null, null, reason);
    }

    public static byte[] clientSnapshot(TimerSyncSnapshot snapshot) {
        return write(Type.CLIENT_SNAPSHOT, null, null, snapshot, 0);
    }

    public static Message decode(byte[] bytes) throws IOException {
        // The size is checked before parsing, so an oversized or empty packet never reaches the
        // stream reads.
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_PACKET_BYTES) {
            throw new IOException("Invalid RainbowTimer sync packet size");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // A short packet makes these reads throw EOFException, an IOException, so truncation
            // fails the same way as a bad header.
            if (input.readInt() != MAGIC || input.readUnsignedByte() != PROTOCOL) {
                throw new IOException("Unsupported RainbowTimer sync protocol");
            }
            Type type = Type.byId(input.readUnsignedByte());
            String hostId = null;
            String hostName = null;
            TimerSyncSnapshot snapshot = null;
            int disableReason = 0;
            if (type == Type.SERVER_HOST_ENABLED || type == Type.SERVER_SNAPSHOT) {
                hostId = readString(input, 64);
                hostName = readString(input, 64);
            }
            if (type == Type.SERVER_SNAPSHOT || type == Type.CLIENT_SNAPSHOT) {
                snapshot = readSnapshot(input);
            }
            if (type == Type.SERVER_DISABLED) {
                disableReason = input.readUnsignedByte();
            }
            // For a byte-array stream, available is exactly the number of unread bytes, so any
            // extra byte after the expected body rejects the packet.
            if (input.available() != 0) throw new IOException("Trailing RainbowTimer sync data");
            return new Message(type, hostId, hostName, snapshot, disableReason);
        }
    }

    private static byte[] write(
        Type type,
        String hostId,
        String hostName,
        TimerSyncSnapshot snapshot,
        int disableReason
    ) {
        try {
            // The try-with-resources must close, and so flush, the data stream before toByteArray
            // is read.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(96);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(MAGIC);
                output.writeByte(PROTOCOL);
                output.writeByte(type.id);
                if (type == Type.SERVER_HOST_ENABLED || type == Type.SERVER_SNAPSHOT) {
                    writeString(output, hostId, 64);
                    writeString(output, hostName, 64);
                }
                if (type == Type.SERVER_SNAPSHOT || type == Type.CLIENT_SNAPSHOT) {
                    writeSnapshot(output, snapshot);
                }
                if (type == Type.SERVER_DISABLED) {
                    // The reason is clamped to fit one unsigned byte: 300 is written as 255 and -5
                    // as 0.
                    output.writeByte(Math.max(0, Math.min(255, disableReason)));
                }
            }
            byte[] encoded = bytes.toByteArray();
            if (encoded.length > MAX_PACKET_BYTES) {
                throw new IllegalArgumentException("RainbowTimer sync packet is too large");
            }
            return encoded;
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Writes 37 bytes: four longs (32), one state byte, and four booleans. The order must match
     * readSnapshot field for field.
     */
    private static void writeSnapshot(DataOutputStream output, TimerSyncSnapshot snapshot) throws IOException {
        if (snapshot == null) throw new IllegalArgumentException("snapshot");
        output.writeLong(snapshot.timerMillis());
        output.writeByte(snapshot.timerStateId());
        output.writeLong(snapshot.stopwatchMillis());
        output.writeBoolean(snapshot.stopwatchRunning());
        output.writeBoolean(snapshot.stopwatchVisible());
        output.writeLong(snapshot.countdownDurationMillis());
        output.writeLong(snapshot.countdownRemainingMillis());
        output.writeBoolean(snapshot.countdownRunning());
        output.writeBoolean(snapshot.countdownVisible());
    }

    /**
     * Reading is stricter than the record constructor, which would quietly clamp. A negative time,
     * a state above 2, or remaining above duration rejects the packet instead of being repaired.
     */
    private static TimerSyncSnapshot readSnapshot(DataInputStream input) throws IOException {
        long timer = requireNonNegative(input.readLong(), "timerMillis");
        int timerState = input.readUnsignedByte();
        if (timerState > 2) throw new IOException("Invalid timer state");
        long stopwatch = requireNonNegative(input.readLong(), "stopwatchMillis");
        boolean stopwatchRunning = input.readBoolean();
        boolean stopwatchVisible = input.readBoolean();
        long countdownDuration = requireNonNegative(input.readLong(), "countdownDurationMillis");
        long countdownRemaining = requireNonNegative(input.readLong(), "countdownRemainingMillis");
        if (countdownRemaining > countdownDuration) {
            throw new IOException("Countdown remaining exceeds duration");
        }
        boolean countdownRunning = input.readBoolean();
        boolean countdownVisible = input.readBoolean();
        return new TimerSyncSnapshot(
            timer,
            timerState,
            stopwatch,
            stopwatchRunning,
            stopwatchVisible,
            countdownDuration,
            countdownRemaining,
            countdownRunning,
            countdownVisible
        );
    }

    private static long requireNonNegative(long value, String name) throws IOException {
        if (value < 0L) throw new IOException("Negative " + name);
        return value;
    }

    /**
     * Text is cut to maxLength UTF-16 chars before encoding, so 64 chars give at most 192 bytes;
     * the 255-byte check guards the single length byte.
     */
    private static void writeString(DataOutputStream output, String value, int maxLength) throws IOException {
        String safe = value == null ? "" : value;
        if (safe.length() > maxLength) safe = safe.substring(0, maxLength);
        byte[] bytes = safe.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 255) throw new IllegalArgumentException("String is too long");
        output.writeByte(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInputStream input, int maxLength) throws IOException {
        int length = input.readUnsignedByte();
        // readNBytes returns fewer bytes at the end of the stream instead of throwing, so the
        // length is compared explicitly.
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) throw new IOException("Truncated string");
        String value = new String(bytes, StandardCharsets.UTF_8);
        // The limit counts decoded UTF-16 chars, the same unit writeString uses for truncation.
        if (value.length() > maxLength) throw new IOException("String is too long");
        return value;
    }
}
