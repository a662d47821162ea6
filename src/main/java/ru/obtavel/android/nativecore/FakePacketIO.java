/*
 * In-memory PacketIO. Packets queued with enqueueInbound are returned by read in FIFO order, and
 * packets passed to write are stored and counted by outboundCount. Once closed, both read and
 * write throw "packet_io_closed".
 */
package ru.obtavel.android.nativecore;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

public final class FakePacketIO implements PacketIO {
    private final Queue<byte[]> inbound = new ArrayDeque<byte[]>();
    private final Queue<byte[]> outbound = new ArrayDeque<byte[]>();
    private boolean closed;

    public void enqueueInbound(byte[] packet) {
        if (packet == null) {
            throw new IllegalArgumentException("packet is null");
        }
        // The packet is cloned, so the caller can reuse its array without changing the queued
        // packet.
        inbound.add(packet.clone());
    }

    public int outboundCount() {
        return outbound.size();
    }

    @Override
    public String adapterName() {
        return "fake_packet_io";
    }

    @Override
    public int read(PacketBuffer buffer) throws IOException {
        ensureOpen();
        byte[] packet = inbound.poll();
        // An empty queue returns 0 instead of blocking, and the buffer is left untouched in that
        // case.
        if (packet == null) {
            return 0;
        }
        // Longer packets are cut short without any error: a 2000-byte packet read into a 1500-byte
        // buffer copies 1500 bytes and the rest is lost.
        int copyLen = Math.min(packet.length, buffer.capacity());
        System.arraycopy(packet, 0, buffer.bytes(), 0, copyLen);
        buffer.setLength(copyLen);
        return copyLen;
    }

    @Override
    public int write(PacketBuffer buffer) throws IOException {
        ensureOpen();
        if (buffer == null) {
            throw new IOException("packet_null");
        }
        // Only the first length() bytes are copied, so reusing the buffer later does not change
        // the stored packet.
        byte[] copy = new byte[buffer.length()];
        System.arraycopy(buffer.bytes(), 0, copy, 0, buffer.length());
        outbound.add(copy);
        return copy.length;
    }

    @Override
    public void close() {
        // Closing also drops every queued packet, so outboundCount returns 0 afterwards.
        closed = true;
        inbound.clear();
        outbound.clear();
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("packet_io_closed");
        }
    }
}
