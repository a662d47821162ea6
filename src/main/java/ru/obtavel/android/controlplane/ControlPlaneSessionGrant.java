/*
 * Holds the session grant that arrives inside control plane material: which session and device it
 * binds, its catalog epoch and its validity window. Strings are trimmed and nulls become empty
 * strings. Missing numbers default to 0 and a missing revoked flag defaults to false. isUsable
 * combines all of these into one check against a time the caller supplies.
 */
package ru.obtavel.android.controlplane;

import org.json.JSONObject;

public final class ControlPlaneSessionGrant {
    public final String sessionId;
    public final String deviceId;
    public final String clientType;
    public final long catalogEpoch;
    public final String materialClass;
    public final long issuedAt;
    public final long expiresAt;
    public final boolean revoked;

    private ControlPlaneSessionGrant(
            String sessionId,
            String deviceId,
            String clientType,
            long catalogEpoch,
            String materialClass,
            long issuedAt,
            long expiresAt,
            boolean revoked
    ) {
        this.sessionId = safe(sessionId);
        this.deviceId = safe(deviceId);
        this.clientType = safe(clientType);
        this.catalogEpoch = catalogEpoch;
        this.materialClass = safe(materialClass);
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.revoked = revoked;
    }

    /**
     * Returns null for a missing object, and ControlPlaneMaterialRef.hasMaterialRefs treats that
     * null as no grant.
     */
    public static ControlPlaneSessionGrant fromJson(JSONObject material) {
        if (material == null) {
            return null;
        }
        return new ControlPlaneSessionGrant(
                material.optString("session_id", ""),
                material.optString("device_id", ""),
                material.optString("client_type", ""),
                material.optLong("catalog_epoch", 0),
                material.optString("material_class", ""),
                material.optLong("issued_at", 0),
                material.optLong("expires_at", 0),
                material.optBoolean("revoked", false)
        );
    }

    /**
     * A zero epoch or issue time, as produced by a missing key, makes the grant unusable. The
     * expiry check is strict: with expiresAt 1000, now 999 passes and now 1000 fails. now must be
     * in the same units as expiresAt.
     */
    public boolean isUsable(long now) {
        return !revoked
                && sessionId.length() > 0
                && deviceId.length() > 0
                && catalogEpoch > 0
                && issuedAt > 0
                && expiresAt > now;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
