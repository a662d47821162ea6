/*
 * Immutable frame made of a type and a payload capped at 16 KiB; the payload is copied both in and
 * out, so callers cannot change a frame's bytes.
 */
package ru.obtavel.android.nativecore;

public final class ShalFrame {
    public static final int MAX_FRAME_SIZE = 16 * 1024;

    private final ShalFrameType type;
    private final byte[] payload;

    public ShalFrame(ShalFrameType type, byte[] payload) {
        // A null type falls back to STREAM_CLOSE, and a null payload becomes an empty array.
        this.type = type == null ? ShalFrameType.STREAM_CLOSE : type;
        byte[] defensiveCopy = payload == null ? new byte[0] : payload.clone();
        // A payload of exactly 16384 bytes is accepted; 16385 throws.
        if (defensiveCopy.length > MAX_FRAME_SIZE) {
            throw new IllegalArgumentException("frame_too_large");
        }
        this.payload = defensiveCopy;
    }

    public ShalFrameType type() {
        return type;
    }

    public int length() {
        return payload.length;
    }

    public byte[] payloadCopy() {
        return payload.clone();
    }
}
