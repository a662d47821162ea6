/*
 * Wraps a JNI library in static entry points for CONNECT-IP proof runs. These cover one-shot
 * datagram, packet, DNS and UDP probes, and a session lifecycle of open, send, receive and close
 * keyed by a long handle. A static initializer tries once to load the library and records the
 * outcome in shared static fields. Every public method except isAvailable and
 * libraryLoadErrorClass calls ensureLoaded first, so a failed load shows up as
 * IllegalStateException rather than UnsatisfiedLinkError. Null strings become "" and null byte
 * arrays become empty arrays before reaching native code, and each native call returns its result
 * as a String.
 */
package ru.obtavel.android;

import android.util.Log;

public final class ConnectIpNativeProof {
    private static final String TAG = "ConnectIpNativeProof";
    private static final String LIBRARY_NAME = "shalconnectip_poc";
    /**
     * Written only in the static initializer. Class initialization completes before any static
     * method here runs, so readers always see the final value.
     */
    private static boolean libraryLoaded;
    /**
     * Stays null after a successful load, in which case libraryLoadErrorClass reports "none".
     */
    private static Throwable libraryLoadError;

    private ConnectIpNativeProof() {
    }

    static {
        // On Android, loadLibrary maps the base name to a file such as libshalconnectip_poc.so.
        // Only UnsatisfiedLinkError is caught; any other throwable here fails class initialization
        // itself.
        try {
            System.loadLibrary(LIBRARY_NAME);
            libraryLoaded = true;
            Log.i(TAG, "CONNECT-IP native PoC library loaded");
        } catch (UnsatisfiedLinkError error) {
            libraryLoaded = false;
            libraryLoadError = error;
            Log.w(TAG, "CONNECT-IP native PoC library unavailable", error);
        }
    }

    /**
     * Reflects the single load attempt made during class initialization; nothing retries it.
     */
    public static boolean isAvailable() {
        return libraryLoaded;
    }

    /**
     * Returns only the simple class name, for example "UnsatisfiedLinkError", and leaves out the
     * error message.
     */
    public static String libraryLoadErrorClass() {
        return libraryLoadError == null ? "none" : libraryLoadError.getClass()
            .getSimpleName();
    }

    public static String version() {
        ensureLoaded();
        return nativeVersion();
    }

    public static String capabilities() {
        ensureLoaded();
        return nativeCapabilities();
    }

    /**
     * Null endpoint and token reach native code as "". timeoutMs is passed through unchecked, so
     * zero or negative values are left to the native side.
     */
    public static String runDatagramProof(String endpoint, String token, int timeoutMs) {
        ensureLoaded();
        return nativeRunDatagramProof(endpoint == null ? "" : endpoint, token == null ? "" : token, timeoutMs);
    }

    /**
     * Same null handling as the datagram proof, with a null payload sent as a zero-length array.
     */
    public static String runSinglePacketProof(
        String endpoint,
        String token,
        byte[] packetPayload,
        int timeoutMs
    ) {
        ensureLoaded();
        return nativeRunSinglePacketProof(
            endpoint == null ? "" : endpoint,
            token == null ? "" : token,
            packetPayload == null ? new byte[0] : packetPayload,
            timeoutMs
        );
    }

    /**
     * capsulePath is handed to the native parameter named entryBase; null becomes "".
     */
    public static String prepareProtectedSocketProof(String capsulePath, int timeoutMs) {
        ensureLoaded();
        return nativePrepareProtectedSocketProof(capsulePath == null ? "" : capsulePath, timeoutMs);
    }

    /**
     * protectedFd is a descriptor number widened to long. This wrapper does not check that it is
     * open or protected.
     */
    public static String runProtectedSocketProof(
        long protectedFd,
        String capsulePath,
        String bearerToken,
        boolean udpConnected,
        int timeoutMs
    ) {
        ensureLoaded();
        return nativeRunProtectedSocketProof(
            protectedFd,
            capsulePath == null ? "" : capsulePath,
            bearerToken == null ? "" : bearerToken,
            udpConnected,
            timeoutMs
        );
    }

    /**
     * closeFd is handed to native code as is; this class neither closes nor tracks the descriptor.
     */
    public static String runControlledDNSProof(
        long protectedUdpFd,
        String dnsEndpoint,
        String domain,
        boolean closeFd,
        int timeoutMs
    ) {
        ensureLoaded();
        return nativeRunControlledDNSProof(
            protectedUdpFd,
            dnsEndpoint == null ? "" : dnsEndpoint,
            domain == null ? "" : domain,
            closeFd,
            timeoutMs
        );
    }

    /**
     * Same argument shape and null handling as runControlledDNSProof, but it calls a separate
     * native entry.
     */
    public static String runRealDNSProof(
        long protectedUdpFd,
        String dnsEndpoint,
        String domain,
        boolean closeFd,
        int timeoutMs
    ) {
        ensureLoaded();
        return nativeRunRealDNSProof(
            protectedUdpFd,
            dnsEndpoint == null ? "" : dnsEndpoint,
            domain == null ? "" : domain,
            closeFd,
            timeoutMs
        );
    }

    /**
     * The payload here is a String rather than bytes, and null becomes "".
     */
    public static String runControlledUDPProof(
        long protectedUdpFd,
        String udpEndpoint,
        String payload,
        boolean closeFd,
        int timeoutMs
    ) {
        ensureLoaded();
        return nativeRunControlledUDPProof(
            protectedUdpFd,
            udpEndpoint == null ? "" : udpEndpoint,
            payload == null ? "" : payload,
            closeFd,
            timeoutMs
        );
    }

    /**
     * The session calls below take a long handle that this class never stores. The caller keeps it
     * and passes the same value to send, receive and close.
     */
    public static String openProtectedSession(
        long protectedFd,
        String capsulePath,
        String bearerToken,
        boolean udpConnected,
        int timeoutMs
    ) {
        ensureLoaded();
        return nativeOpenProtectedSession(
            protectedFd,
            capsulePath == null ? "" : capsulePath,
            bearerToken == null ? "" : bearerToken,
            udpConnected,
            timeoutMs
        );
    }

    /**
     * A null payload becomes an empty array. The handle is not checked against any open session on
     * the Java side.
     */
    public static String sendSessionPacket(long sessionHandle, byte[] packetPayload) {
        ensureLoaded();
        return nativeSendSessionPacket(sessionHandle, packetPayload == null ? new byte[0] : packetPayload);
    }

    public static String receiveSessionPacket(long sessionHandle, int timeoutMs) {
        ensureLoaded();
        return nativeReceiveSessionPacket(sessionHandle, timeoutMs);
    }

    /**
     * Nothing in Java marks the handle as closed, so reuse after close is left to the caller and
     * native code.
     */
    public static String closeSession(long sessionHandle) {
        ensureLoaded();
        return nativeCloseSession(sessionHandle);
    }

    /**
     * The activity wraps this call in safeStats, so a missing library yields a FAIL string there
     * instead of an exception.
     */
    public static String stats() {
        ensureLoaded();
        return nativeGetStats();
    }

    /**
     * Guards every native call. The recorded load error is attached as the cause, so stack traces
     * show why linking failed.
     */
    private static void ensureLoaded() {
        if (!libraryLoaded) {
            throw new IllegalStateException(
                "CONNECT-IP native PoC library unavailable: " + libraryLoadErrorClass(),
                libraryLoadError
            );
        }
    }

    /**
     * These resolve through JNI naming to symbols in the loaded library. Keeping them private
     * means every call first passes ensureLoaded.
     */
    private static native String nativeVersion();

    private static native String nativeCapabilities();

    private static native String nativeRunDatagramProof(
        String entryBase,
        String bearerToken,
        int timeoutMs
    );

    private static native String nativeRunSinglePacketProof(
        String entryBase,
        String bearerToken,
        byte[] packetPayload,
        int timeoutMs
    );

    private static native String nativePrepareProtectedSocketProof(String entryBase, int timeoutMs);

    private static native String nativeRunProtectedSocketProof(
        long protectedFd,
        String capsulePath,
        String bearerToken,
        boolean udpConnected,
        int timeoutMs
    );

    private static native String nativeRunControlledDNSProof(
        long protectedUdpFd,
        String dnsEndpoint,
        String domain,
        boolean closeFd,
        int timeoutMs
    );

    private static native String nativeRunRealDNSProof(
        long protectedUdpFd,
        String dnsEndpoint,
        String domain,
        boolean closeFd,
        int timeoutMs
    );

    private static native String nativeRunControlledUDPProof(
        long protectedUdpFd,
        String udpEndpoint,
        String payload,
        boolean closeFd,
        int timeoutMs
    );

    private static native String nativeOpenProtectedSession(
        long protectedFd,
        String capsulePath,
        String bearerToken,
        boolean udpConnected,
        int timeoutMs
    );

    private static native String nativeSendSessionPacket(long sessionHandle, byte[] packetPayload);

    private static native String nativeReceiveSessionPacket(long sessionHandle, int timeoutMs);

    private static native String nativeCloseSession(long sessionHandle);

    private static native String nativeGetStats();
}
