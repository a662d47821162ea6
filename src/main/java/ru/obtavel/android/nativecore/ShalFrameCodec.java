/*
 * Converts frames to and from wire bytes with a 3-byte header: one type byte, then a big-endian
 * 16-bit payload length, then the payload.
 */
package ru.obtavel.android.nativecore;

public final class ShalFrameCodec {
    public static final int HEADER_SIZE = 3;

    private ShalFrameCodec() {
    }

    public static byte[] encode(ShalFrame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("frame_null");
        }
        byte[] payload = frame.payloadCopy();
        byte[] output = new byte[HEADER_SIZE + payload.length];
        output[0] = (byte) frame.type().code();
        // Two bytes are enough because frames are capped at 16384 bytes; a 300-byte payload, for
        // example, encodes as 0x01 then 0x2C.
        output[1] = (byte) ((payload.length >> 8) & 0xff);
        output[2] = (byte) (payload.length & 0xff);
        System.arraycopy(payload, 0, output, HEADER_SIZE, payload.length);
        return output;
    }

    public static ShalFrame decode(byte[] encoded) {
        if (encoded == null || encoded.length < HEADER_SIZE) {
            throw new IllegalArgumentException("frame_header_missing");
        }
        int length = ((encoded[1] & 0xff) << 8) | (encoded[2] & 0xff);
        // Bytes past the declared length are ignored, while a buffer shorter than that length, or
        // a length above the cap, is rejected.
        if (length > ShalFrame.MAX_FRAME_SIZE || encoded.length - HEADER_SIZE < length) {
            throw new IllegalArgumentException("frame_length_invalid");
        }
        byte[] payload = new byte[length];
        System.arraycopy(encoded, HEADER_SIZE, payload, 0, length);
        // Masking with 0xff turns the signed byte back into 0 to 255; unknown codes come back as
        // STREAM_CLOSE through fromCode.
        return new ShalFrame(ShalFrameType.fromCode(encoded[0] & 0xff), payload);
    }
}
