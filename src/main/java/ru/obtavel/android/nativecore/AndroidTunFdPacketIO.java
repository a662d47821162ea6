/*
 * Wraps an Android TUN file descriptor behind the PacketIO interface without doing any packet I/O
 * in Java. Reads and writes always fail with "native_fd_loop_required", and the descriptor is
 * exposed only through tunFd().
 */
package ru.obtavel.android.nativecore;

import java.io.FileDescriptor;
import java.io.IOException;

public final class AndroidTunFdPacketIO implements PacketIO {
    private final FileDescriptor tunFd;
    private boolean closed;

    public AndroidTunFdPacketIO(FileDescriptor tunFd) {
        if (tunFd == null) {
            throw new IllegalArgumentException("tunFd is null");
        }
        this.tunFd = tunFd;
        this.closed = false;
    }

    public FileDescriptor tunFd() {
        return tunFd;
    }

    @Override
    public String adapterName() {
        return "android_tun_fd";
    }

    @Override
    public int read(PacketBuffer buffer) throws IOException {
        throw new IOException("native_fd_loop_required");
    }

    @Override
    public int write(PacketBuffer buffer) throws IOException {
        throw new IOException("native_fd_loop_required");
    }

    /**
     * This only sets a flag; the descriptor itself is not closed here, and read and write never
     * check the flag.
     */
    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
