/*
 * Holds the frame type, session, flow and service-class fields of one frame header and checks them
 * in validate(). The type must be one of the five names in FRAME_TYPES, and each of the other
 * three must pass safeId. The first field that fails throws IllegalArgumentException with an error
 * code naming that field.
 */
package ru.obtavel.android.nativecore;

import java.util.Arrays;
import java.util.List;

/**
 * Frame header of one envelope. Stored as given; the envelope calls validate() on construction.
 */
public final class SecureShalTransportFrameMetadata {
    /**
     * contains compares with equals, so the match is case-sensitive: "hello" fails, and so does a
     * null frameType.
     */
    private static final List<String> FRAME_TYPES = Arrays.asList("HELLO", "HELLO_ACK", "REQUEST", "RESPONSE", "CLOSE");

    private final String frameType;
    private final String sessionId;
    private final String flowId;
    private final String serviceClass;

    public SecureShalTransportFrameMetadata(String frameType, String sessionId, String flowId, String serviceClass) {
        this.frameType = frameType;
        this.sessionId = sessionId;
        this.flowId = flowId;
        this.serviceClass = serviceClass;
    }

    public String frameType() {
        return frameType;
    }

    public String sessionId() {
        return sessionId;
    }

    public String flowId() {
        return flowId;
    }

    public String serviceClass() {
        return serviceClass;
    }

    /**
     * The checks run in a fixed order, so a header with a bad type and a bad session reports only
     * the frame-type code.
     */
    public void validate() {
        if (!FRAME_TYPES.contains(frameType)) {
            throw new IllegalArgumentException("secure_shaltransport_frame_type_invalid");
        }
        if (!safeId(sessionId)) {
            throw new IllegalArgumentException("secure_shaltransport_session_invalid");
        }
        if (!safeId(flowId)) {
            throw new IllegalArgumentException("secure_shaltransport_flow_invalid");
        }
        if (!safeId(serviceClass)) {
            throw new IllegalArgumentException("secure_shaltransport_service_class_invalid");
        }
    }

    /**
     * matches must cover the whole string, so "node-1:a.b" passes, "_node" fails on its first
     * character, and an id of 129 characters fails on length.
     */
    private static boolean safeId(String value) {
        // The envelope's nonce rule: a letter or digit first, up to 128 characters in total.
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}");
    }
}
