/*
 * Exposes native probe entry points as static Java methods. A static initializer loads a secure
 * library, trying one name and then a second, and then a separate probe library, recording which
 * loaded and the error if none did. Each public proof method checks the libraries it needs,
 * normalizes its labels and arguments, and calls a native method. The returned JSON then goes
 * through DiagnosticsSanitizer.mask, and secure-transport results are first stamped with the
 * loaded provider via NativeSecureProviderMetadata. The load flags and provider string are static
 * state read by every call, and the mini-flow proof reuses the one-flow proof as its per-flow
 * callback.
 */
package ru.obtavel.android;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;

import org.json.JSONObject;

import ru.obtavel.android.nativecore.NativeFlowDecision;
import ru.obtavel.android.nativecore.NativeFlowPolicyEngine;
import ru.obtavel.android.nativecore.NativeFlowResult;
import ru.obtavel.android.nativecore.NativeMiniFlowLoop;
import ru.obtavel.android.nativecore.NativeMiniFlowLoopResult;

public final class NativeShalCoreProbe {
    private static final String TAG = "NativeShalCoreProbe";
    private static final String LIBRARY_NAME = "shalcore_android_probe";
    private static final String CANONICAL_SECURE_LIBRARY_NAME = "shalcore";
    private static final String SECURE_BRIDGE_LIBRARY_NAME = "shalcore_securebridge";
    /**
     * This fixed host, port and path are the only target of runOneFlowProof, and so of every flow
     * the mini-flow loop attempts.
     */
    private static final String ONE_FLOW_HOST = "connectivitycheck.gstatic.com";
    private static final int ONE_FLOW_PORT = 80;
    private static final String ONE_FLOW_PATH = "/generate_204";
    /**
     * These are the only two profile ids handed to native code; safeTlsProfile maps every other
     * value to TLS_PROFILE_LAB.
     */
    public static final String TLS_PROFILE_LAB = "lab_proof";
    public static final String TLS_PROFILE_PRODUCTION_LIKE = "production_like";
    /**
     * These fields are assigned only in the static initializer. Each Throwable field stays null
     * when its matching load succeeded.
     */
    private static boolean libraryLoaded;
    private static Throwable libraryLoadError;
    private static boolean secureBridgeLoaded;
    private static Throwable secureBridgeLoadError;
    private static String secureNativeProvider;

    static {
        // Prefer the canonical secure library, fall back to the split bridge.
        String secureProvider = NativeSecureProviderMetadata.PROVIDER_UNAVAILABLE;
        // This variable has no initial value; every branch below assigns it before it is copied to
        // secureBridgeLoaded.
        boolean secureLoaded;
        try {
            System.loadLibrary(CANONICAL_SECURE_LIBRARY_NAME);
            secureLoaded = true;
            secureProvider = NativeSecureProviderMetadata.PROVIDER_CANONICAL;
            Log.i(TAG, "Canonical native secure shalCore library loaded");
        } catch (UnsatisfiedLinkError canonicalError) {
            try {
                System.loadLibrary(SECURE_BRIDGE_LIBRARY_NAME);
                secureLoaded = true;
                secureProvider = NativeSecureProviderMetadata.PROVIDER_SPLIT_BRIDGE;
                Log.i(TAG, "Split native secure bridge library loaded");
            } catch (UnsatisfiedLinkError error) {
                secureLoaded = false;
                secureProvider = NativeSecureProviderMetadata.PROVIDER_UNAVAILABLE;
                secureBridgeLoadError = error;
                Log.w(TAG, "Native secure bridge library unavailable", error);
            }
        }
        secureBridgeLoaded = secureLoaded;
        secureNativeProvider = secureProvider;
        // The probe library is loaded independently of the secure one. A failure here leaves the
        // secure state as set above, so isSecureBridgeAvailable can be true while isAvailable is
        // false.
        boolean loaded;
        try {
            System.loadLibrary(LIBRARY_NAME);
            loaded = true;
            Log.i(TAG, "Native probe library loaded");
        } catch (UnsatisfiedLinkError error) {
            loaded = false;
            libraryLoadError = error;
            Log.w(TAG, "Native probe library unavailable", error);
        }
        libraryLoaded = loaded;
    }

    private NativeShalCoreProbe() {
    }

    public static boolean isAvailable() {
        return libraryLoaded;
    }

    /**
     * Returns the simple class name of the stored error, for example "UnsatisfiedLinkError", or
     * "none" after a successful load. ensureLoaded and counters embed this value.
     */
    public static String libraryLoadErrorClass() {
        if (libraryLoadError == null) {
            return "none";
        }
        return libraryLoadError.getClass().getSimpleName();
    }

    public static boolean isSecureBridgeAvailable() {
        return secureBridgeLoaded;
    }

    public static String secureBridgeLoadErrorClass() {
        if (secureBridgeLoadError == null) {
            return "none";
        }
        return secureBridgeLoadError.getClass().getSimpleName();
    }

    /**
     * Re-sanitizes the stored provider, so callers only ever see one of the three
     * NativeSecureProviderMetadata constants.
     */
    public static String secureNativeProviderClass() {
        return NativeSecureProviderMetadata.sanitizeProvider(secureNativeProvider);
    }

    public static boolean isCanonicalSecureNativeAvailable() {
        return NativeSecureProviderMetadata.PROVIDER_CANONICAL.equals(secureNativeProviderClass());
    }

    /**
     * Checks run in order: a missing probe library raises IllegalStateException before the null
     * check. ParcelFileDescriptor.dup creates a second descriptor, and detachFd hands its raw
     * integer to native code, so the Java wrapper no longer closes it. The native init, start and
     * protect probe then run in sequence. The protect probe's boolean is not used here, and the
     * method returns a counters snapshot.
     */
    public static String startWithDuplicatedTunFd(FileDescriptor tunFd, ProtectSocketBridge protectBridge) throws Exception {
        ensureLoaded();
        if (tunFd == null) {
            throw new IllegalArgumentException("tunFd is null");
        }
        ParcelFileDescriptor duplicate = ParcelFileDescriptor.dup(tunFd);
        int fd = duplicate.detachFd();
        nativeInit();
        nativeStartTunFd(fd);
        nativeProbeProtectSocket(protectBridge);
        return counters();
    }

    /**
     * The flags and the generation value are passed through unchanged; only the probe library is
     * required.
     */
    public static void setTunHardeningFlags(
        boolean dnsBlock,
        boolean dotBlock,
        boolean quicBlock,
        boolean fragmentDrop,
        boolean ipv6Block,
        int policyGenerationLow32) {
        ensureLoaded();
        nativeSetTunHardeningFlags(dnsBlock, dotBlock, quicBlock, fragmentDrop, ipv6Block, policyGenerationLow32);
    }

    /**
     * A null or blank run id becomes "native_one_flow"; any other id goes through safeLabel. The
     * native result is masked before it is returned.
     */
    public static String runOneFlowProof(String proofRunId, ProtectSocketBridge protectBridge) {
        ensureLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "native_one_flow" : DiagnosticsSanitizer.safeLabel(proofRunId);
        return DiagnosticsSanitizer.mask(nativeRunOneFlowProof(
            ONE_FLOW_HOST,
            ONE_FLOW_PORT,
            ONE_FLOW_PATH,
            protectBridge,
            safeProofRun));
    }

    public static String runSecureTransportProof(String targetHost,
                                                 int targetPort,
                                                 String tlsServerName,
                                                 String tlsProfileId,
                                                 String proofRunId,
                                                 ProtectSocketBridge protectBridge) {
        ensureLoaded();
        ensureSecureBridgeLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "secure_transport" : DiagnosticsSanitizer.safeLabel(proofRunId);
        String host = targetHost == null || targetHost.trim().isEmpty()
            ? "127.0.0.1" : targetHost.trim();
        return DiagnosticsSanitizer.mask(annotateSecureTransportResult(nativeRunSecureTransportProof(
            host,
            targetPort,
            tlsServerName == null ? "" : tlsServerName,
            safeTlsProfile(tlsProfileId),
            protectBridge,
            safeProofRun)));
    }

    /**
     * Works like runSecureTransportProof, but also filters the destination hash through
     * safeDebugHash, so an invalid hash reaches native code as an empty string.
     */
    public static String runSecureTransportEgressProof(String targetHost,
                                                       int targetPort,
                                                       String tlsServerName,
                                                       String tlsProfileId,
                                                       String destinationHashHex,
                                                       String proofRunId,
                                                       ProtectSocketBridge protectBridge) {
        ensureLoaded();
        ensureSecureBridgeLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "secure_egress" : DiagnosticsSanitizer.safeLabel(proofRunId);
        String host = targetHost == null || targetHost.trim().isEmpty()
            ? "127.0.0.1" : targetHost.trim();
        return DiagnosticsSanitizer.mask(annotateSecureTransportResult(nativeRunSecureTransportEgressProof(
            host,
            targetPort,
            tlsServerName == null ? "" : tlsServerName,
            safeTlsProfile(tlsProfileId),
            safeDebugHash(destinationHashHex),
            protectBridge,
            safeProofRun)));
    }

    /**
     * Works like runSecureTransportEgressProof, with maxResponseBytes passed to native code
     * unchanged.
     */
    public static String runTunEgressResponseProxy(String targetHost,
                                                   int targetPort,
                                                   String tlsServerName,
                                                   String tlsProfileId,
                                                   String destinationHashHex,
                                                   String proofRunId,
                                                   ProtectSocketBridge protectBridge,
                                                   int maxResponseBytes) {
        ensureLoaded();
        ensureSecureBridgeLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "tun_egress_proxy" : DiagnosticsSanitizer.safeLabel(proofRunId);
        String host = targetHost == null || targetHost.trim().isEmpty()
            ? "127.0.0.1" : targetHost.trim();
        return DiagnosticsSanitizer.mask(annotateSecureTransportResult(nativeRunTunEgressResponseProxy(
            host,
            targetPort,
            tlsServerName == null ? "" : tlsServerName,
            safeTlsProfile(tlsProfileId),
            safeDebugHash(destinationHashHex),
            protectBridge,
            safeProofRun,
            maxResponseBytes)));
    }

    /**
     * Only the probe library is required. observeMs goes to native code as given, and a blank run
     * id defaults to "native_tun_observe".
     */
    public static String observeTunPackets(String proofRunId, int observeMs) {
        ensureLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "native_tun_observe" : DiagnosticsSanitizer.safeLabel(proofRunId);
        return DiagnosticsSanitizer.mask(nativeObserveTunPackets(observeMs, safeProofRun));
    }

    /**
     * This method shares the guard and labeling of observeTunPackets but uses the default id
     * "native_active_reject".
     */
    public static String observeTunPacketsWithActiveReject(String proofRunId, int observeMs) {
        ensureLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "native_active_reject" : DiagnosticsSanitizer.safeLabel(proofRunId);
        return DiagnosticsSanitizer.mask(nativeObserveTunPacketsWithActiveReject(observeMs, safeProofRun));
    }

    /**
     * A blank run id defaults to "packet_to_flow"; the id is the only input to the native call.
     */
    public static String markPacketToFlowDecision(String proofRunId) {
        ensureLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "packet_to_flow" : DiagnosticsSanitizer.safeLabel(proofRunId);
        return DiagnosticsSanitizer.mask(nativeMarkPacketToFlowDecision(safeProofRun));
    }

    /**
     * Each call builds a fresh policy engine and loop, so no gate counts carry over between runs.
     * The callback ignores the session and calls runProtectedSocketFlow, which means each
     * attempted flow is a full native one-flow run against the fixed host. The run id is sanitized
     * only once here, and attempts is passed to the loop unchanged.
     */
    public static String runMiniFlowLoopProof(String proofRunId, int attempts, ProtectSocketBridge protectBridge) {
        ensureLoaded();
        String safeProofRun = proofRunId == null || proofRunId.trim().isEmpty()
            ? "native_mini_flow" : DiagnosticsSanitizer.safeLabel(proofRunId);
        NativeFlowPolicyEngine policyEngine = new NativeFlowPolicyEngine();
        NativeMiniFlowLoopResult result = new NativeMiniFlowLoop(policyEngine).runRegression(
            safeProofRun,
            attempts,
            (flowId, session, decision) -> runProtectedSocketFlow(flowId, protectBridge, decision)
        );
        return DiagnosticsSanitizer.mask(toMiniLoopJson(result));
    }

    /**
     * When the probe library is missing this is a silent no-op, whereas the proof methods throw in
     * that case.
     */
    public static void stop() {
        if (!libraryLoaded) {
            return;
        }
        nativeStop();
    }

    /**
     * This method follows the same rule as stop: nothing happens when the probe library did not
     * load.
     */
    public static void shutdown() {
        if (!libraryLoaded) {
            return;
        }
        nativeShutdown();
    }

    /**
     * Without the library, the JSON is built by string concatenation, so the error class goes
     * through safeLabel before it is embedded. That branch is not passed through mask.
     */
    public static String counters() {
        if (!libraryLoaded) {
            return "{\"native_probe_available\":false,\"native_probe_error\":\""
                + DiagnosticsSanitizer.safeLabel(libraryLoadErrorClass()) + "\"}";
        }
        return DiagnosticsSanitizer.mask(nativeGetCounters());
    }

    /**
     * The provider is read at call time, and the JSON edit is delegated to
     * NativeSecureProviderMetadata.
     */
    static String annotateSecureTransportResult(String json) {
        return NativeSecureProviderMetadata.annotateSecureTransportResult(json, secureNativeProviderClass());
    }

    /**
     * The comparison is exact and case-sensitive: "production_like" is kept, while null, "" or
     * "Production_Like" all become "lab_proof".
     */
    public static String safeTlsProfile(String profile) {
        if (TLS_PROFILE_PRODUCTION_LIKE.equals(profile)) {
            return TLS_PROFILE_PRODUCTION_LIKE;
        }
        return TLS_PROFILE_LAB;
    }

    /**
     * Trims the input and accepts 1 to 128 characters drawn from ASCII letters, digits, '_', '-'
     * and '.'. Any other character empties the whole value. For example, " a1-b2 " becomes
     * "a1-b2", while "ab:cd" or a 129-character string becomes "".
     */
    public static String safeDebugHash(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.trim();
        if (clean.isEmpty() || clean.length() > 128) {
            return "";
        }
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.';
            if (!ok) {
                return "";
            }
        }
        return clean;
    }

    /**
     * Rebuilds the counters with the current provider as the default, then masks the result.
     */
    static String strictSecureTransportCounters(String json) {
        return DiagnosticsSanitizer.mask(NativeSecureProviderMetadata.strictSecureTransportCounters(json, secureNativeProviderClass()));
    }

    static String strictMiniFlowLoopCounters(String json) {
        return DiagnosticsSanitizer.mask(NativeSecureProviderMetadata.strictMiniFlowLoopCounters(json));
    }

    /**
     * This guard throws IllegalStateException naming the load error class; every native-calling
     * method except stop, shutdown and counters calls it first.
     */
    private static void ensureLoaded() {
        if (!libraryLoaded) {
            throw new IllegalStateException("Native shalCore probe library unavailable: " + libraryLoadErrorClass());
        }
    }

    private static void ensureSecureBridgeLoaded() {
        if (!secureBridgeLoaded) {
            throw new IllegalStateException("Native shalCore secure bridge library unavailable: " + secureBridgeLoadErrorClass());
        }
    }

    /**
     * Any JSON parse exception propagates to the loop. A flow passes only if the connect, write
     * and read counts are each above 0 and the status class is exactly "2xx". For example, counts
     * of 1, 1 and 0 fail. The status reported back defaults to "unknown", while the pass check
     * treats a missing status as "".
     */
    private static NativeFlowResult runProtectedSocketFlow(String flowId,
                                                           ProtectSocketBridge protectBridge,
                                                           NativeFlowDecision decision) throws Exception {
        String json = runOneFlowProof(flowId, protectBridge);
        JSONObject object = new JSONObject(json);
        boolean protectedFlowPass = object.optLong("native_flow_connect_success_count", 0) > 0
            && object.optLong("native_flow_write_success_count", 0) > 0
            && object.optLong("native_flow_read_success_count", 0) > 0
            && "2xx".equals(object.optString("native_flow_http_status_class", ""));
        return new NativeFlowResult(decision, protectedFlowPass, object.optString("native_flow_http_status_class", "unknown"));
    }

    /**
     * Flattens the loop result into one JSON object. session_created, selected_flow_class, the
     * debug_* enforcement modes and the trailing booleans are constants rather than measurements.
     * flow_id_assigned is true once at least one flow was attempted, and both
     * native_mini_loop_pass and runtime_leak_enforcement_pass mirror result.pass().
     */
    private static String toMiniLoopJson(NativeMiniFlowLoopResult result) {
        try {
            JSONObject object = new JSONObject();
            object.put("native_mini_loop_schema_version", "v0.69b");
            object.put("proof_run_id", result.proofRunId());
            object.put("session_id", result.sessionId().value());
            object.put("session_created", true);
            object.put("session_closed", result.cleanupSuccess());
            object.put("flow_id_assigned", result.attemptedFlows() > 0);
            object.put("selected_flow_class", "tcp_syn");
            object.put("tcp_syn_controlled_debug_flow_allowed", true);
            object.put("controlled_tcp_allowed_count", result.controlledTcpAllowedCount());
            object.put("dns_policy_gate_count", result.dnsGateCount());
            object.put("dot_policy_gate_count", result.dotGateCount());
            object.put("udp_policy_gate_count", result.udpGateCount());
            object.put("quic_policy_gate_count", result.quicGateCount());
            object.put("ipv6_policy_gate_count", result.ipv6GateCount());
            object.put("fragment_policy_gate_count", result.fragmentGateCount());
            object.put("unsupported_packet_class_gated_count", result.unsupportedGatedCount());
            object.put("blocked_classes_not_forwarded_count", result.blockedClassesNotForwardedCount());
            object.put("blocked_classes_attempted_protected_socket_count", result.blockedClassesAttemptedProtectedSocketCount());
            object.put("dns_udp53_blocked", result.dnsUdp53Blocked());
            object.put("dot_tcp853_blocked", result.dotTcp853Blocked());
            object.put("udp_quic_blocked", result.udpQuicBlocked());
            object.put("udp_unknown_blocked", result.udpUnknownBlocked());
            object.put("ipv6_fail_closed", result.ipv6FailClosed());
            object.put("fragment_gate_required", result.fragmentGated());
            object.put("direct_bypass_prevented", result.directBypassPrevented());
            object.put("debug_dns_enforcement_mode", "blocked_until_supported");
            object.put("debug_dot_853_enforcement_mode", "reject_until_supported");
            object.put("debug_ipv6_enforcement_mode", "unsupported_fail_closed");
            object.put("debug_udp_enforcement_mode", "reject_until_supported");
            object.put("debug_quic_enforcement_mode", "reject_until_supported");
            object.put("debug_fragment_enforcement_mode", "fragment_gate_required");
            object.put("debug_fail_closed_until_supported", true);
            object.put("protected_socket_flow_requested_count", result.requestedFlows());
            object.put("protected_socket_flow_attempt_count", result.attemptedFlows());
            object.put("protected_socket_flow_success_count", result.successfulFlows());
            object.put("protected_socket_flow_error_count", result.failedFlows());
            object.put("regression_requested_count", result.requestedFlows());
            object.put("regression_success_count", result.successfulFlows());
            object.put("native_mini_loop_pass", result.pass());
            object.put("runtime_leak_enforcement_pass", result.pass());
            object.put("native_mini_cleanup_success", result.cleanupSuccess());
            object.put("native_mini_last_error_class", result.lastErrorClass());
            object.put("baseline_interference_detected", false);
            object.put("payload_logging", false);
            object.put("per_packet_jni_byte_bridge", false);
            object.put("java_second_tun_reader", false);
            return object.toString();
        } catch (Exception e) {
            return "{\"native_mini_loop_schema_version\":\"v0.69b\",\"native_mini_loop_pass\":false,\"native_mini_last_error_class\":\""
                + DiagnosticsSanitizer.safeLabel(e.getClass().getSimpleName()) + "\"}";
        }
    }

    /**
     * The bodies of these native methods come from the library loaded by System.loadLibrary above.
     * Calling one without that library raises UnsatisfiedLinkError, which is why the public
     * methods check libraryLoaded first.
     */
    private static native void nativeInit();

    private static native void nativeStartTunFd(int fd);

    private static native boolean nativeProbeProtectSocket(ProtectSocketBridge protectBridge);

    private static native void nativeSetTunHardeningFlags(
        boolean dnsBlock,
        boolean dotBlock,
        boolean quicBlock,
        boolean fragmentDrop,
        boolean ipv6Block,
        int policyGenerationLow32);

    private static native String nativeRunOneFlowProof(String host,
                                                      int port,
                                                      String path,
                                                      ProtectSocketBridge protectBridge,
                                                      String proofRunId);

    private static native String nativeRunSecureTransportProof(String targetHost,
                                                               int targetPort,
                                                               String tlsServerName,
                                                               String tlsProfileId,
                                                               ProtectSocketBridge protectBridge,
                                                               String proofRunId);

    private static native String nativeRunSecureTransportEgressProof(String targetHost,
                                                                     int targetPort,
                                                                     String tlsServerName,
                                                                     String tlsProfileId,
                                                                     String destinationHashHex,
                                                                     ProtectSocketBridge protectBridge,
                                                                     String proofRunId);

    private static native String nativeRunTunEgressResponseProxy(String targetHost,
                                                                 int targetPort,
                                                                 String tlsServerName,
                                                                 String tlsProfileId,
                                                                 String destinationHashHex,
                                                                 ProtectSocketBridge protectBridge,
                                                                 String proofRunId,
                                                                 int maxResponseBytes);

    private static native String nativeObserveTunPackets(int observeMs, String proofRunId);

    private static native String nativeObserveTunPacketsWithActiveReject(int observeMs, String proofRunId);

    private static native String nativeMarkPacketToFlowDecision(String proofRunId);

    private static native String nativeGetCounters();

    private static native void nativeStop();

    private static native void nativeShutdown();

    /**
     * Callers implement this callback, which is handed to several native methods. It receives an
     * integer file descriptor and reports success as a boolean.
     */
    public interface ProtectSocketBridge {
        boolean protectSocketFd(int fd);
    }
}
