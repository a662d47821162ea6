/*
 * Records the policy outcome for one flow: its id, whether it was allowed, the chosen flow class
 * and the reason. The class and reason are sanitized at construction. A null or blank value
 * becomes "unknown", and any character other than a letter, digit, dot, underscore or hyphen
 * becomes an underscore.
 */
package ru.obtavel.android.nativecore;

public final class NativeFlowDecision {
    private final FlowId flowId;
    private final boolean allowed;
    private final String selectedFlowClass;
    private final String reason;

    public NativeFlowDecision(FlowId flowId, boolean allowed, String selectedFlowClass, String reason) {
        if (flowId == null) {
            throw new IllegalArgumentException("flow id is null");
        }
        this.flowId = flowId;
        this.allowed = allowed;
        this.selectedFlowClass = sanitize(selectedFlowClass);
        this.reason = sanitize(reason);
    }

    public FlowId flowId() {
        return flowId;
    }

    public boolean allowed() {
        return allowed;
    }

    public String selectedFlowClass() {
        return selectedFlowClass;
    }

    public String reason() {
        return reason;
    }

    private static String sanitize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "unknown";
        }
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
