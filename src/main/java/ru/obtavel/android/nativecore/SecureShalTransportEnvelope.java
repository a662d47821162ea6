/*
 * Immutable message wrapper carrying a protocol name, a version, a sequence number, a nonce
 * reference and frame metadata. Both constructors end in validate, so an instance exists only when
 * its name and version equal the constants, its sequence is positive, its nonce matches the id
 * pattern and its frame validates.
 */
package ru.obtavel.android.nativecore;

public final class SecureShalTransportEnvelope {
    public static final String PROTOCOL_NAME = "shalTransport Secure v0";
    public static final int VERSION = 0;
    public static final int MAX_ENVELOPE_SIZE = 18 * 1024;

    private final String protocolName;
    private final int version;
    private final long sequence;
    private final String nonceRef;
    private final SecureShalTransportFrameMetadata frame;

    public SecureShalTransportEnvelope(
        long sequence,
        String nonceRef,
        SecureShalTransportFrameMetadata frame
    ) {
        this(PROTOCOL_NAME, VERSION, sequence, nonceRef, frame);
    }

    public SecureShalTransportEnvelope(
        String protocolName,
        int version,
        long sequence,
        String nonceRef,
        SecureShalTransportFrameMetadata frame
    ) {
        // Null name and nonce become empty strings, which validate then rejects. Null arguments
        // therefore fail with IllegalArgumentException rather than NullPointerException.
        this.protocolName = protocolName == null ? "" : protocolName;
        this.version = version;
        this.sequence = sequence;
        this.nonceRef = nonceRef == null ? "" : nonceRef;
        // A missing frame is replaced by a CLOSE placeholder rather than rejected, and the
        // placeholder still goes through frame.validate.
        this.frame = frame == null
            ? new SecureShalTransportFrameMetadata("CLOSE", "session_missing", "flow_missing", "unknown")
            : frame;
        validate();
    }

    public String protocolName() {
        return protocolName;
    }

    public int version() {
        return version;
    }

    public long sequence() {
        return sequence;
    }

    public String nonceRef() {
        return nonceRef;
    }

    public SecureShalTransportFrameMetadata frame() {
        return frame;
    }

    public void validate() {
        if (!PROTOCOL_NAME.equals(protocolName)) {
            throw new IllegalArgumentException("secure_shaltransport_protocol_invalid");
        }
        if (version != VERSION) {
            throw new IllegalArgumentException("secure_version_mismatch");
        }
        // Sequence numbers must be at least 1; the bridge client uses 1, 2 and 3.
        if (sequence <= 0L) {
            throw new IllegalArgumentException("secure_shaltransport_sequence_invalid");
        }
        if (!safeId(nonceRef)) {
            throw new IllegalArgumentException("secure_shaltransport_nonce_invalid");
        }
        frame.validate();
    }

    private static boolean safeId(String value) {
        // One leading letter or digit, then up to 127 letters, digits, underscores, dots, colons
        // or dashes, so 1 to 128 characters. For example, nonce_android_bridge_1 passes and a
        // value starting with an underscore fails.
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}");
    }
}
