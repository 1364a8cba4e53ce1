// Stand-in for Minecraft's FriendlyByteBuf: a byte buffer with length-prefixed byte arrays.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        // The length is a four-byte int here; Minecraft writes a VarInt.
        written.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
        written.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(Integer.MAX_VALUE);
    }

    public byte[] readByteArray(int maxLength) {
        if (reading == null) reading = ByteBuffer.wrap(written.toByteArray());
        int length = reading.getInt();
        if (length < 0 || length > maxLength || length > reading.remaining()) {
            // Minecraft throws a DecoderException instead.
            throw new IllegalArgumentException("Byte array of " + length + " bytes, at most " + maxLength + " allowed");
        }
        byte[] bytes = new byte[length];
        reading.get(bytes);
        return bytes;
    }
}
