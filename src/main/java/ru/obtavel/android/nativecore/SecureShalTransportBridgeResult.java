/*
 * Immutable outcome of one bridge smoke run. It holds the pass and mode flags, whether a protected
 * socket was used, counts of frames sent and received, a cleanup flag, reason codes and the
 * failure's error class. The constructor stores the flags and counts as given, without range
 * checks.
 */
package ru.obtavel.android.nativecore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SecureShalTransportBridgeResult {
    private final boolean pass;
    private final boolean bridgeOnly;
    private final boolean strictNativeProofSatisfied;
    private final boolean protectedSocketUsed;
    private final int encryptedFramesSent;
    private final int encryptedFramesReceived;
    private final boolean cleanupSuccess;
    private final List<String> reasonCodes;
    private final String errorClass;

    public SecureShalTransportBridgeResult(
        boolean pass,
        boolean bridgeOnly,
        boolean strictNativeProofSatisfied,
        boolean protectedSocketUsed,
        int encryptedFramesSent,
        int encryptedFramesReceived,
        boolean cleanupSuccess,
        List<String> reasonCodes,
        String errorClass
    ) {
        this.pass = pass;
        this.bridgeOnly = bridgeOnly;
        this.strictNativeProofSatisfied = strictNativeProofSatisfied;
        this.protectedSocketUsed = protectedSocketUsed;
        this.encryptedFramesSent = encryptedFramesSent;
        this.encryptedFramesReceived = encryptedFramesReceived;
        this.cleanupSuccess = cleanupSuccess;
        // Copies the list into a read-only view, so later changes to the caller's list do not show
        // here. A null list throws NullPointerException.
        this.reasonCodes = Collections.unmodifiableList(new ArrayList<String>(reasonCodes));
        // Null becomes the empty string, which is also what a passing run supplies.
        this.errorClass = errorClass == null ? "" : errorClass;
    }

    public boolean pass() {
        return pass;
    }

    public boolean bridgeOnly() {
        return bridgeOnly;
    }

    public boolean strictNativeProofSatisfied() {
        return strictNativeProofSatisfied;
    }

    public boolean protectedSocketUsed() {
        return protectedSocketUsed;
    }

    public int encryptedFramesSent() {
        return encryptedFramesSent;
    }

    public int encryptedFramesReceived() {
        return encryptedFramesReceived;
    }

    public boolean cleanupSuccess() {
        return cleanupSuccess;
    }

    /**
     * The returned list throws on any attempt to change it.
     */
    public List<String> reasonCodes() {
        return reasonCodes;
    }

    public String errorClass() {
        return errorClass;
    }
}
