/*
 * Pairs a flow decision with the outcome of running it and a status class string. A null status
 * becomes "unknown". Other values keep letters, digits, dots, underscores and hyphens and turn
 * every other character into an underscore, and an empty string stays empty, unlike in
 * NativeFlowDecision.
 */
package ru.obtavel.android.nativecore;

public final class NativeFlowResult {
    private final NativeFlowDecision decision;
    private final boolean success;
    private final String statusClass;

    public NativeFlowResult(NativeFlowDecision decision, boolean success, String statusClass) {
        if (decision == null) {
            throw new IllegalArgumentException("decision is null");
        }
        this.decision = decision;
        this.success = success;
        this.statusClass = statusClass == null ? "unknown" : statusClass.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public NativeFlowDecision decision() {
        return decision;
    }

    public boolean success() {
        return success;
    }

    public String statusClass() {
        return statusClass;
    }
}
