/*
 * Checks that SyncWire.decode rejects every malformed packet with an IOException, by patching
 * single bytes of a valid encoding at the offsets given in the layout comment. The limits tested
 * are total length, header fields, value ranges and string lengths. SNAP is also shared with
 * GlobalSyncTest.
 */
package de.eltetix.rainbowtimer.sync;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SyncWireTest {
    /**
     * State code 2 decodes to PAUSED in the client; the countdown has 30 of 60 s left.
     */
    static final TimerSyncSnapshot SNAP = new TimerSyncSnapshot(90_000, 2, 1_500, false, true, 60_000, 30_000, false, true);

    @Test
    void malformedOrOversizedPacketsAreRejected() throws IOException {
        assertEquals(255, SyncWire.decode(SyncWire.serverDisabled(300)).reason());  // clamped, not wrapped
        // Client snapshot layout: magic 0-3, protocol 4, type 5, timer 6-13, state 14, stopwatch 15-22,
        // flags 23-24, countdown duration 25-32, remaining 33-40, flags 41-42.
        byte[] good = SyncWire.clientSnapshot(new TimerSyncSnapshot(1, 0, 1, false, false, 0, 0, false, false));
        // 43 bytes is the end of the layout above: the last flag bytes sit at 41 and 42.
        assertEquals(43, good.length);
        assertBad(null);
        assertBad(new byte[0]);
        // One byte over MAX_PACKET_BYTES is rejected before the contents are looked at.
        assertBad(Arrays.copyOf(SyncWire.serverCapability(), SyncWire.MAX_PACKET_BYTES + 1));
        assertBad(Arrays.copyOf(good, good.length - 1));             // truncated
        assertBad(Arrays.copyOf(good, good.length + 1));             // trailing byte
        assertBad(with(good, 0, 0x53));                               // magic
        assertBad(with(good, 4, 2));                                  // protocol
        assertBad(with(good, 5, 5));                                  // unknown type
        assertBad(with(good, 14, 3));                                 // timer state
        // 0x80 in the first byte of the 8-byte value sets its sign bit, so the decoded value is
        // negative.
        assertBad(with(good, 6, 0x80));                               // negative timer
        assertBad(with(good, 15, 0x80));                              // negative stopwatch
        // Byte 40 is the last byte of the remaining time: it becomes 1 while the duration stays 0.
        assertBad(with(good, 40, 1));                                 // remaining > duration
        // Byte 6 of a host-enabled packet is the id length; 9 claims more bytes than the
        // single-character id that follows.
        assertBad(with(SyncWire.serverHostEnabled("a", "b"), 6, 9));  // string runs past the end
        // 64 characters is the largest id accepted; 65 is rejected.
        assertEquals("x".repeat(64), SyncWire.decode(rawHostEnabled(64)).hostId());
        assertBad(rawHostEnabled(65));                                // id over 64 chars
    }

    static byte[] with(byte[] bytes, int index, int value) {
        byte[] copy = bytes.clone();
        copy[index] = (byte) value;
        return copy;
    }

    /**
     * Builds the packet by hand: the 5-byte header from serverCapability, type byte 2, a one-byte
     * id length, the id and a zero name length.
     */
    static byte[] rawHostEnabled(int idLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SyncWire.serverCapability(), 0, 5);
        out.write(2);
        out.write(idLength);
        out.writeBytes("x".repeat(idLength).getBytes());
        out.write(0);
        return out.toByteArray();
    }

    /**
     * null input must also surface as IOException, not as a NullPointerException.
     */
    static void assertBad(byte[] bytes) {
        assertThrows(IOException.class, () -> SyncWire.decode(bytes));
    }
}
