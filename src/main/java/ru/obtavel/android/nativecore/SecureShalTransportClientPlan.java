/*
 * Immutable connection plan for the secure bridge: mode, host and port, session and flow ids,
 * requirement flags and reason codes. bridgeSmokeAllowed is the gate that both the TLS dialer and
 * the bridge client check before opening a socket. Every field is stored as given, except that the
 * reason list is copied.
 */
package ru.obtavel.android.nativecore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SecureShalTransportClientPlan {
    private final SecureShalTransportMode mode;
    private final String host;
    private final int port;
    private final String sessionId;
    private final String flowId;
    private final boolean requiresProtectedSocket;
    private final boolean usesPlatformTls;
    private final boolean strictNativeProofSatisfied;
    private final boolean noPayloadLogging;
    private final List<String> reasonCodes;

    public SecureShalTransportClientPlan(
        SecureShalTransportMode mode,
        String host,
        int port,
        String sessionId,
        String flowId,
        boolean requiresProtectedSocket,
        boolean usesPlatformTls,
        boolean strictNativeProofSatisfied,
        boolean noPayloadLogging,
        List<String> reasonCodes
    ) {
        this.mode = mode;
        this.host = host;
        this.port = port;
        this.sessionId = sessionId;
        this.flowId = flowId;
        this.requiresProtectedSocket = requiresProtectedSocket;
        this.usesPlatformTls = usesPlatformTls;
        this.strictNativeProofSatisfied = strictNativeProofSatisfied;
        this.noPayloadLogging = noPayloadLogging;
        // Read-only copy, so later edits to the argument do not change the plan; a null list
        // throws NullPointerException.
        this.reasonCodes = Collections.unmodifiableList(new ArrayList<String>(reasonCodes));
    }

    public SecureShalTransportMode mode() { return mode; }
    public String host() { return host; }
    public int port() { return port; }
    public String sessionId() { return sessionId; }
    public String flowId() { return flowId; }
    public boolean requiresProtectedSocket() { return requiresProtectedSocket; }
    public boolean usesPlatformTls() { return usesPlatformTls; }
    public boolean strictNativeProofSatisfied() { return strictNativeProofSatisfied; }
    public boolean noPayloadLogging() { return noPayloadLogging; }
    public List<String> reasonCodes() { return reasonCodes; }

    /**
     * True only in PLATFORM_TLS_DEBUG_BRIDGE mode with platform TLS, a required protected socket,
     * no payload logging and the secure_ready_for_bridge_smoke code. strictNativeProofSatisfied,
     * host and port play no part in this check.
     */
    public boolean bridgeSmokeAllowed() {
        return mode == SecureShalTransportMode.PLATFORM_TLS_DEBUG_BRIDGE
            && usesPlatformTls
            && requiresProtectedSocket
            && noPayloadLogging
            && reasonCodes.contains("secure_ready_for_bridge_smoke");
    }
}
