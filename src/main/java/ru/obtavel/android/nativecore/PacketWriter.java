/*
 * Writes from a caller-supplied PacketBuffer, returns an int and may throw IOException.
 */
package ru.obtavel.android.nativecore;

import java.io.IOException;

public interface PacketWriter {
    int write(PacketBuffer buffer) throws IOException;
}
