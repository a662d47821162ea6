/*
 * Static factory for three fixed NativeTransportConstraints presets, one per
 * NativeTransportFamily; the private constructor prevents instances. All three use STREAM mode,
 * require a handshake and backpressure, allow retry, lack datagram support and ask for
 * ShalFrame.MAX_FRAME_SIZE as the frame limit.
 */
package ru.obtavel.android.nativecore;

public final class NativeTransportPersonalityAlpha {
    private NativeTransportPersonalityAlpha() {
    }

    /**
     * Only preset with fingerprintRequired false. ShalFrame.MAX_FRAME_SIZE is also the constraint
     * clamp ceiling.
     */
    public static NativeTransportConstraints framedTcp() {
        return new NativeTransportConstraints(
            NativeTransportFamily.NATIVE_FRAMED_TCP,
            NativeTransportMode.STREAM,
            true,
            false,
            true,
            true,
            false,
            ShalFrame.MAX_FRAME_SIZE,
            "alpha_frame_codec_ready"
        );
    }

    /**
     * Differs from framedTcp only in family, in fingerprintRequired being true and in its status
     * label.
     */
    public static NativeTransportConstraints tcpMasked() {
        return new NativeTransportConstraints(
            NativeTransportFamily.TCP_MASKED,
            NativeTransportMode.STREAM,
            true,
            true,
            true,
            true,
            false,
            ShalFrame.MAX_FRAME_SIZE,
            "design_constraints_only"
        );
    }

    /**
     * Same flags and label as tcpMasked; only the family differs.
     */
    public static NativeTransportConstraints xhttpClass() {
        return new NativeTransportConstraints(
            NativeTransportFamily.XHTTP_CLASS,
            NativeTransportMode.STREAM,
            true,
            true,
            true,
            true,
            false,
            ShalFrame.MAX_FRAME_SIZE,
            "design_constraints_only"
        );
    }
}
