/*
 * Fixed-capacity byte array with a separate count of valid bytes, passed to PacketReader and
 * PacketWriter.
 */
package ru.obtavel.android.nativecore;

import java.util.Arrays;

public final class PacketBuffer {
    private final byte[] bytes;
    private int length;

    public PacketBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.bytes = new byte[capacity];
        this.length = 0;
    }

    public int capacity() {
        return bytes.length;
    }

    public int length() {
        return length;
    }

    /**
     * Returns the live backing array, not a copy, so writes through it change the buffer. The
     * valid bytes are indexes 0 up to length().
     */
    public byte[] bytes() {
        return bytes;
    }

    /**
     * Accepts 0 through capacity inclusive and leaves the array contents untouched.
     */
    public void setLength(int length) {
        if (length < 0 || length > bytes.length) {
            throw new IllegalArgumentException("invalid packet length");
        }
        this.length = length;
    }

    public void clear() {
        // Zeroes the whole array, not just the first length bytes.
        Arrays.fill(bytes, (byte) 0);
        length = 0;
    }
}
