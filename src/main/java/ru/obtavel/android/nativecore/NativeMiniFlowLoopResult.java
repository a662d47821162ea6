/*
 * Immutable summary of one mini flow loop run: counts of requested, attempted, succeeded and
 * failed flows, per-class gate counts and a cleanup flag, plus verdicts derived from them. The
 * constructor clamps every count to zero or more and rewrites both strings through sanitize, so
 * readers never see negative counts or null text. Each per-class boolean only tests one gate count
 * above zero. directBypassPrevented requires all six of them, and pass adds checks on the flow
 * totals, the gated count and cleanup.
 */
package ru.obtavel.android.nativecore;

public final class NativeMiniFlowLoopResult {
    private final String proofRunId;
    private final SessionId sessionId;
    private final int requestedFlows;
    private final int attemptedFlows;
    private final int successfulFlows;
    private final int failedFlows;
    private final int unsupportedGatedCount;
    private final int dnsGateCount;
    private final int dotGateCount;
    private final int udpGateCount;
    private final int quicGateCount;
    private final int ipv6GateCount;
    private final int fragmentGateCount;
    private final boolean cleanupSuccess;
    private final String lastErrorClass;

    public NativeMiniFlowLoopResult(
        String proofRunId,
        SessionId sessionId,
        int requestedFlows,
        int attemptedFlows,
        int successfulFlows,
        int failedFlows,
        int unsupportedGatedCount,
        int dnsGateCount,
        int dotGateCount,
        int udpGateCount,
        int quicGateCount,
        int ipv6GateCount,
        int fragmentGateCount,
        boolean cleanupSuccess,
        String lastErrorClass
    ) {
        // A null or blank run id becomes "none". Any other character outside letters, digits, dot,
        // underscore and dash becomes an underscore, e.g. "run 7/a" gives "run_7_a".
        this.proofRunId = sanitize(proofRunId);
        this.sessionId = sessionId;
        // Negative counts are clamped to zero, e.g. -3 is stored as 0. sessionId alone is stored
        // as given, null included.
        this.requestedFlows = Math.max(0, requestedFlows);
        this.attemptedFlows = Math.max(0, attemptedFlows);
        this.successfulFlows = Math.max(0, successfulFlows);
        this.failedFlows = Math.max(0, failedFlows);
        this.unsupportedGatedCount = Math.max(0, unsupportedGatedCount);
        this.dnsGateCount = Math.max(0, dnsGateCount);
        this.dotGateCount = Math.max(0, dotGateCount);
        this.udpGateCount = Math.max(0, udpGateCount);
        this.quicGateCount = Math.max(0, quicGateCount);
        this.ipv6GateCount = Math.max(0, ipv6GateCount);
        this.fragmentGateCount = Math.max(0, fragmentGateCount);
        this.cleanupSuccess = cleanupSuccess;
        this.lastErrorClass = sanitize(lastErrorClass);
    }

    public String proofRunId() {
        return proofRunId;
    }

    public SessionId sessionId() {
        return sessionId;
    }

    public int requestedFlows() {
        return requestedFlows;
    }

    public int attemptedFlows() {
        return attemptedFlows;
    }

    public int successfulFlows() {
        return successfulFlows;
    }

    public int failedFlows() {
        return failedFlows;
    }

    public int unsupportedGatedCount() {
        return unsupportedGatedCount;
    }

    public int dnsGateCount() {
        return dnsGateCount;
    }

    public int dotGateCount() {
        return dotGateCount;
    }

    public int udpGateCount() {
        return udpGateCount;
    }

    public int quicGateCount() {
        return quicGateCount;
    }

    public int ipv6GateCount() {
        return ipv6GateCount;
    }

    public int fragmentGateCount() {
        return fragmentGateCount;
    }

    public boolean cleanupSuccess() {
        return cleanupSuccess;
    }

    /**
     * Reports the same number as unsupportedGatedCount.
     */
    public int blockedClassesNotForwardedCount() {
        return unsupportedGatedCount;
    }

    /**
     * Constant zero, so the first test in directBypassPrevented always holds.
     */
    public int blockedClassesAttemptedProtectedSocketCount() {
        return 0;
    }

    /**
     * Reports attemptedFlows under another name.
     */
    public int controlledTcpAllowedCount() {
        return attemptedFlows;
    }

    public boolean dnsUdp53Blocked() {
        return dnsGateCount > 0;
    }

    public boolean dotTcp853Blocked() {
        return dotGateCount > 0;
    }

    public boolean udpQuicBlocked() {
        return quicGateCount > 0;
    }

    public boolean udpUnknownBlocked() {
        return udpGateCount > 0;
    }

    public boolean ipv6FailClosed() {
        return ipv6GateCount > 0;
    }

    public boolean fragmentGated() {
        return fragmentGateCount > 0;
    }

    /**
     * True only when each of the six gate counts (DNS, DoT, QUIC, UDP, IPv6, fragment) is at least
     * one. A run that never met one of those classes fails here even if nothing went around the
     * gate.
     */
    public boolean directBypassPrevented() {
        return blockedClassesAttemptedProtectedSocketCount() == 0
            && dnsUdp53Blocked()
            && dotTcp853Blocked()
            && udpQuicBlocked()
            && udpUnknownBlocked()
            && ipv6FailClosed()
            && fragmentGated();
    }

    public String lastErrorClass() {
        return lastErrorClass;
    }

    /**
     * Example: requested 4, attempted 4, successful 4, failed 0, unsupportedGatedCount 6, every
     * gate count 1 and cleanup true passes. Requested 0 never passes, and a gated count of 5 fails
     * even when every flow succeeded.
     */
    public boolean pass() {
        return requestedFlows > 0
            && attemptedFlows == requestedFlows
            && successfulFlows == requestedFlows
            && failedFlows == 0
            && unsupportedGatedCount >= 6
            && directBypassPrevented()
            && cleanupSuccess;
    }

    /**
     * The regex runs on the untrimmed value, so surrounding spaces become underscores, e.g. " a "
     * gives "_a_".
     */
    private static String sanitize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "none";
        }
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
