/*
 * Defines the reason code strings the control plane can return and checks whether a given string
 * is one of them. Each constant is a lower-case snake_case literal, and KNOWN gathers all sixteen
 * into a read-only set that isKnown uses.
 */
package ru.obtavel.android.controlplane;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ControlPlaneReasonCode {
    public static final String DEVICE_UNKNOWN = "device_unknown";
    public static final String DEVICE_REVOKED = "device_revoked";
    public static final String DEVICE_MISMATCH = "device_mismatch";
    public static final String ENTITLEMENT_EXPIRED = "entitlement_expired";
    public static final String PAYMENT_PENDING = "payment_pending";
    public static final String PAYMENT_FAILED = "payment_failed";
    public static final String MANUAL_BETA_EXPIRED = "manual_beta_expired";
    public static final String CATALOG_EPOCH_MISMATCH = "catalog_epoch_mismatch";
    public static final String CATALOG_SIGNATURE_REF_MISSING = "catalog_signature_ref_missing";
    /**
     * ControlPlaneMaterialRef uses this code to tell a limited decision that carries it
     * ("limited_lkg") apart from a plain limited one.
     */
    public static final String LKG_ALLOWED_LIMITED = "lkg_allowed_limited";
    /**
     * Shown to the user as "revoked", the same as DEVICE_REVOKED.
     */
    public static final String LKG_DENIED_REVOCATION_OVERRIDE = "lkg_denied_revocation_override";
    public static final String RUNTIME_MATERIAL_DENIED = "runtime_material_denied";
    public static final String EXTERNAL_PROFILE_REDUCED = "external_profile_reduced";
    public static final String ANTI_FREERIDER_LIMIT_EXCEEDED = "anti_freerider_limit_exceeded";
    public static final String CLEANUP_FAILURE_BLOCKS_TRUST = "cleanup_failure_blocks_trust";
    public static final String AUDIT_REQUIRED = "audit_required";

    /**
     * Any new constant must be added here as well, or isKnown will return false for it.
     */
    private static final Set<String> KNOWN = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            DEVICE_UNKNOWN,
            DEVICE_REVOKED,
            DEVICE_MISMATCH,
            ENTITLEMENT_EXPIRED,
            PAYMENT_PENDING,
            PAYMENT_FAILED,
            MANUAL_BETA_EXPIRED,
            CATALOG_EPOCH_MISMATCH,
            CATALOG_SIGNATURE_REF_MISSING,
            LKG_ALLOWED_LIMITED,
            LKG_DENIED_REVOCATION_OVERRIDE,
            RUNTIME_MATERIAL_DENIED,
            EXTERNAL_PROFILE_REDUCED,
            ANTI_FREERIDER_LIMIT_EXCEEDED,
            CLEANUP_FAILURE_BLOCKS_TRUST,
            AUDIT_REQUIRED
    )));

    private ControlPlaneReasonCode() {
    }

    /**
     * The lookup is exact and case-sensitive with no trimming, so "Device_Revoked" and "
     * device_revoked" are both unknown. A null code returns false instead of throwing.
     */
    public static boolean isKnown(String reasonCode) {
        return reasonCode != null && KNOWN.contains(reasonCode);
    }
}
