/*
 * Immutable set of transport settings: family, mode, several requirement flags, a maximum frame
 * size and a status label. Missing enums fall back to NATIVE_FRAMED_TCP and STREAM. The frame size
 * is clamped into a fixed range and the status text is sanitized, so every getter returns a usable
 * value.
 */
package ru.obtavel.android.nativecore;

public final class NativeTransportConstraints {
    private final NativeTransportFamily family;
    private final NativeTransportMode mode;
    private final boolean handshakeRequired;
    private final boolean fingerprintRequired;
    private final boolean backpressureRequired;
    private final boolean retryAllowed;
    private final boolean datagramSupported;
    private final int maxFrameSize;
    private final String alphaStatus;

    public NativeTransportConstraints(
        NativeTransportFamily family,
        NativeTransportMode mode,
        boolean handshakeRequired,
        boolean fingerprintRequired,
        boolean backpressureRequired,
        boolean retryAllowed,
        boolean datagramSupported,
        int maxFrameSize,
        String alphaStatus
    ) {
        this.family = family == null ? NativeTransportFamily.NATIVE_FRAMED_TCP : family;
        this.mode = mode == null ? NativeTransportMode.STREAM : mode;
        this.handshakeRequired = handshakeRequired;
        this.fingerprintRequired = fingerprintRequired;
        this.backpressureRequired = backpressureRequired;
        this.retryAllowed = retryAllowed;
        this.datagramSupported = datagramSupported;
        // Clamped to 1..ShalFrame.MAX_FRAME_SIZE: a larger value drops to the ceiling, and zero or
        // a negative value becomes 1.
        this.maxFrameSize = Math.max(1, Math.min(maxFrameSize, ShalFrame.MAX_FRAME_SIZE));
        // A null or blank status becomes "alpha_design_only". Other characters outside letters,
        // digits, dot, underscore and dash become underscores, e.g. "ready now" gives "ready_now".
        this.alphaStatus = sanitize(alphaStatus);
    }

    public NativeTransportFamily family() {
        return family;
    }

    public NativeTransportMode mode() {
        return mode;
    }

    public boolean handshakeRequired() {
        return handshakeRequired;
    }

    public boolean fingerprintRequired() {
        return fingerprintRequired;
    }

    public boolean backpressureRequired() {
        return backpressureRequired;
    }

    public boolean retryAllowed() {
        return retryAllowed;
    }

    public boolean datagramSupported() {
        return datagramSupported;
    }

    public int maxFrameSize() {
        return maxFrameSize;
    }

    public String alphaStatus() {
        return alphaStatus;
    }

    /**
     * Same rewrite as the sanitize in NativeMiniFlowLoopResult, differing only in the fallback
     * label. The regex runs on the untrimmed value, so leading or trailing spaces turn into
     * underscores.
     */
    private static String sanitize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "alpha_design_only";
        }
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
