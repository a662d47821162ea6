/*
 * Reads into a caller-supplied PacketBuffer, returns an int and may throw IOException.
 */
package ru.obtavel.android.nativecore;

import java.io.IOException;

public interface PacketReader {
    int read(PacketBuffer buffer) throws IOException;
}
