/*
 * Holds one evidence report about a session and turns it into a JSON object for the control plane.
 * Text fields are trimmed and nulls become empty strings at construction, so toJson never writes a
 * null for them. fromMaterial builds a report from a parsed ControlPlaneMaterialRef and takes the
 * session and device ids from its session grant.
 */
package ru.obtavel.android.controlplane;

import org.json.JSONObject;

public final class ControlPlaneEvidenceFeedback {
    public final String evidenceId;
    public final String sessionId;
    public final String deviceId;
    public final String serviceClass;
    public final String result;
    public final boolean cleanupSuccess;
    public final long timestampUnix;
    public final boolean noPayloadLogging;

    public ControlPlaneEvidenceFeedback(
            String evidenceId,
            String sessionId,
            String deviceId,
            String serviceClass,
            String result,
            boolean cleanupSuccess,
            long timestampUnix,
            boolean noPayloadLogging
    ) {
        // The normalizing here means a null evidenceId is stored as "" and " abc " is stored as
        // "abc".
        this.evidenceId = safe(evidenceId);
        this.sessionId = safe(sessionId);
        this.deviceId = safe(deviceId);
        this.serviceClass = safe(serviceClass);
        this.result = safe(result);
        this.cleanupSuccess = cleanupSuccess;
        this.timestampUnix = timestampUnix;
        this.noPayloadLogging = noPayloadLogging;
    }

    public static ControlPlaneEvidenceFeedback fromMaterial(
            ControlPlaneMaterialRef material,
            String evidenceId,
            String result,
            boolean cleanupSuccess,
            long timestampUnix
    ) {
        // Without a grant there is no session or device id to report, so the call fails here
        // rather than sending empty ids.
        if (material == null || material.sessionGrant == null) {
            throw new IllegalArgumentException("material session grant required");
        }
        // Reports built this way always have the service class "general_web" and
        // no_payload_logging set to true; only the evidence id, result, cleanup flag and timestamp
        // come from the caller.
        return new ControlPlaneEvidenceFeedback(
                evidenceId,
                material.sessionGrant.sessionId,
                material.sessionGrant.deviceId,
                "general_web",
                result,
                cleanupSuccess,
                timestampUnix,
                true
        );
    }

    /**
     * The timestampUnix field is written under the key "timestamp", and its value is passed
     * through unchanged.
     */
    public JSONObject toJson() throws Exception {
        return new JSONObject()
                .put("evidence_id", evidenceId)
                .put("session_id", sessionId)
                .put("device_id", deviceId)
                .put("service_class", serviceClass)
                .put("result", result)
                .put("cleanup_success", cleanupSuccess)
                .put("timestamp", timestampUnix)
                .put("no_payload_logging", noPayloadLogging);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
