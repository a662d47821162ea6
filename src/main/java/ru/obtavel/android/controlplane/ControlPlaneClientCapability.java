/*
 * Describes which kind of client is talking to the control plane and turns that description into
 * JSON. Instances come only from the two factory methods, so each one carries one of two fixed
 * sets of type, platform and trust flags.
 */
package ru.obtavel.android.controlplane;

import org.json.JSONObject;

public final class ControlPlaneClientCapability {
    public final String clientType;
    public final String platform;
    public final boolean nativeClient;
    public final boolean reducedTrust;
    public final boolean evidenceFeedbackSupported;

    private ControlPlaneClientCapability(
            String clientType,
            String platform,
            boolean nativeClient,
            boolean reducedTrust,
            boolean evidenceFeedbackSupported
    ) {
        this.clientType = clientType;
        this.platform = platform;
        this.nativeClient = nativeClient;
        this.reducedTrust = reducedTrust;
        this.evidenceFeedbackSupported = evidenceFeedbackSupported;
    }

    /**
     * Native Android client: marked native, not reduced trust, and able to send evidence feedback.
     */
    public static ControlPlaneClientCapability nativeAndroid() {
        return new ControlPlaneClientCapability("native_android", "android", true, false, true);
    }

    /**
     * Manual profile client: not native, reduced trust, and no evidence feedback; both the type
     * and the platform are "manual_profile".
     */
    public static ControlPlaneClientCapability externalManualProfile() {
        return new ControlPlaneClientCapability("manual_profile", "manual_profile", false, true, false);
    }

    /**
     * Keys are written in snake_case. The throws clause is there because org.json's put declares a
     * checked JSONException.
     */
    public JSONObject toJson() throws Exception {
        return new JSONObject()
                .put("client_type", clientType)
                .put("platform", platform)
                .put("native_client", nativeClient)
                .put("reduced_trust", reducedTrust)
                .put("evidence_feedback_supported", evidenceFeedbackSupported);
    }
}
