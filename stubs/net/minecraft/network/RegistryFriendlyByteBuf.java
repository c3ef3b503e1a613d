// Stand-in for Minecraft's RegistryFriendlyByteBuf: length-prefixed byte arrays with the reader's size limit.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final DataInputStream in;

    public RegistryFriendlyByteBuf() { in = null; }
    public RegistryFriendlyByteBuf(byte[] data) { in = new DataInputStream(new ByteArrayInputStream(data)); }

    public void writeByteArray(byte[] array) {
        // Length goes as a four-byte int here; the game writes it as a VarInt.
        try { out.writeInt(array.length); out.write(array); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public byte[] readByteArray(int maxSize) {
        try {
            int size = in.readInt();
            // The game throws DecoderException here.
            if (size > maxSize) throw new IllegalStateException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
            return in.readNBytes(size);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public byte[] toByteArray() { return bytes.toByteArray(); }
}
