/*
 * Parses the control plane's answer to a material request into an immutable reference object and
 * maps it to a user-facing state. The raw text is screened for unsafe substrings before any JSON
 * parsing. Fields are then read from an optional nested "material" object, and the top-level
 * values win for the request id, decision, denied reason and reason codes. The result offers
 * decision checks, a check that the refs and the grant are present, and one state string chosen in
 * a fixed priority order.
 */
package ru.obtavel.android.controlplane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlPlaneMaterialRef {
    /**
     * rejectUnsafe lower-cases the raw text first, so these lower-case entries match in any case.
     * A match anywhere in the text rejects the whole payload, even when it sits inside an
     * unrelated value.
     */
    private static final String[] UNSAFE_MARKERS = new String[]{
            "raw_config",
            "raw_link",
            "vless://",
            "vmess://",
            "hysteria2://",
            "trojan://",
            "ss://",
            "happ://",
            "client_secret",
            "private_key",
            "-----begin"
    };

    public final String requestId;
    public final String decision;
    public final String materialRef;
    public final String credentialRef;
    public final String deniedReason;
    public final String redactionPolicy;
    public final List<String> reasonCodes;
    public final ControlPlaneSessionGrant sessionGrant;

    private ControlPlaneMaterialRef(
            String requestId,
            String decision,
            String materialRef,
            String credentialRef,
            String deniedReason,
            String redactionPolicy,
            List<String> reasonCodes,
            ControlPlaneSessionGrant sessionGrant
    ) {
        this.requestId = safe(requestId);
        this.decision = safe(decision);
        this.materialRef = safe(materialRef);
        this.credentialRef = safe(credentialRef);
        this.deniedReason = safe(deniedReason);
        this.redactionPolicy = safe(redactionPolicy);
        // The list is copied and then wrapped, so later changes to the caller's list are not seen
        // here and callers cannot modify reasonCodes.
        this.reasonCodes = Collections.unmodifiableList(new ArrayList<String>(reasonCodes));
        this.sessionGrant = sessionGrant;
    }

    /**
     * Throws IllegalArgumentException for empty or unsafe text and a JSON exception for malformed
     * text. A missing "material" key is not an error: the root object is then read as the material
     * itself.
     */
    public static ControlPlaneMaterialRef parse(String rawJson) throws Exception {
        rejectUnsafe(rawJson);
        JSONObject root = new JSONObject(rawJson);
        JSONObject material = root.optJSONObject("material");
        if (material == null) {
            material = root;
        }
        JSONObject sessionGrantJson = material.optJSONObject("session_grant");
        // Reason codes come from the root whenever it has at least one non-blank entry. The
        // material's codes are used only when that list is empty, so the two lists are never
        // merged. Example: root [" "] with material ["payment_failed"] gives ["payment_failed"].
        final List<String> reasonCodes = readReasonCodes(root.optJSONArray("reason_codes"));
        final List<String> materialReasonCodes = reasonCodes.isEmpty()
                ? readReasonCodes(material.optJSONArray("reason_codes"))
                : reasonCodes;
        // The request id and the denied reason use the root value whenever the root has the key,
        // even when that value is empty. The decision instead falls back to the material's value
        // when the root's is empty. The material ref, credential ref and grant come only from the
        // material object, and the redaction policy defaults to "reference_only".
        return new ControlPlaneMaterialRef(
                root.optString("request_id", material.optString("request_id", "")),
                firstNonEmpty(root.optString("decision", ""), material.optString("decision", "")),
                material.optString("material_ref", ""),
                material.optString("credential_ref", ""),
                root.optString("denied_reason", material.optString("denied_reason", "")),
                root.optString("redaction_policy", "reference_only"),
                materialReasonCodes,
                ControlPlaneSessionGrant.fromJson(sessionGrantJson)
        );
    }

    /**
     * The decision checks compare exactly and are case-sensitive. Any other value, "" included,
     * makes all three checks false.
     */
    public boolean isAllowed() {
        return "allowed".equals(decision);
    }

    public boolean isLimited() {
        return "limited".equals(decision);
    }

    public boolean isDenied() {
        return "denied".equals(decision);
    }

    /**
     * True only when both refs are non-empty and a session_grant object was present. The grant's
     * own fields are not checked here; isUsable does that.
     */
    public boolean hasMaterialRefs() {
        return materialRef.length() > 0 && credentialRef.length() > 0 && sessionGrant != null;
    }

    /**
     * The checks run in a fixed order and the first match wins. A limited decision ignores the
     * payment codes, and codes holding both payment_pending and device_revoked report
     * "payment_pending". Anything left unmatched, including a denied or empty decision with no
     * listed code, ends as "blocked".
     */
    public String userReadableState() {
        if (isAllowed()) {
            return "ready";
        }
        if (isLimited()) {
            return reasonCodes.contains(ControlPlaneReasonCode.LKG_ALLOWED_LIMITED) ? "limited_lkg" : "limited";
        }
        if (reasonCodes.contains(ControlPlaneReasonCode.PAYMENT_PENDING)) {
            return "payment_pending";
        }
        if (reasonCodes.contains(ControlPlaneReasonCode.PAYMENT_FAILED)) {
            return "payment_failed";
        }
        if (reasonCodes.contains(ControlPlaneReasonCode.ENTITLEMENT_EXPIRED)) {
            return "expired";
        }
        if (reasonCodes.contains(ControlPlaneReasonCode.DEVICE_REVOKED)
                || reasonCodes.contains(ControlPlaneReasonCode.LKG_DENIED_REVOCATION_OVERRIDE)) {
            return "revoked";
        }
        if (reasonCodes.contains(ControlPlaneReasonCode.ANTI_FREERIDER_LIMIT_EXCEEDED)) {
            return "sharing_limit";
        }
        return "blocked";
    }

    /**
     * Package-private, so other classes in this package can screen text too. Null or blank input
     * is rejected before the marker scan starts.
     */
    static void rejectUnsafe(String rawJson) {
        if (rawJson == null || rawJson.trim().isEmpty()) {
            throw new IllegalArgumentException("empty control plane material");
        }
        // Locale.US keeps the lower-casing the same whatever the device's default locale is.
        final String lower = rawJson.toLowerCase(Locale.US);
        for (String marker : UNSAFE_MARKERS) {
            if (lower.contains(marker)) {
                throw new IllegalArgumentException("unsafe control plane material");
            }
        }
    }

    /**
     * optString turns each entry into text, the result is trimmed, and blank entries are dropped.
     * A null array gives an empty list.
     */
    private static List<String> readReasonCodes(JSONArray array) {
        final ArrayList<String> out = new ArrayList<String>();
        if (array == null) {
            return out;
        }
        for (int i = 0; i < array.length(); i++) {
            final String code = array.optString(i, "").trim();
            if (code.length() > 0) {
                out.add(code);
            }
        }
        return out;
    }

    /**
     * Only an empty primary falls back to the trimmed fallback. The primary is returned untrimmed
     * here, and the constructor trims it afterwards.
     */
    private static String firstNonEmpty(String primary, String fallback) {
        return primary == null || primary.length() == 0 ? safe(fallback) : primary;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
