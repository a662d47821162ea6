/*
 * Reduces any secure provider label to one of three known constants and uses that label to shape
 * JSON reports. annotateSecureTransportResult adds provider fields to an existing result object.
 * The two strict* methods instead build a new object holding only a fixed set of keys, filling
 * defaults for missing keys. When the input cannot be parsed, they return an all-default object.
 */
package ru.obtavel.android;

import org.json.JSONObject;

final class NativeSecureProviderMetadata {
    /**
     * These three values are the only provider labels that leave this class; any other input is
     * mapped to PROVIDER_UNAVAILABLE.
     */
    static final String PROVIDER_CANONICAL = "canonical_libshalcore";
    static final String PROVIDER_SPLIT_BRIDGE = "split_securebridge";
    static final String PROVIDER_UNAVAILABLE = "unavailable";

    private NativeSecureProviderMetadata() {
    }

    /**
     * Each comparison calls equals on a constant, so a null argument simply yields false.
     */
    static boolean isKnownProvider(String provider) {
        return PROVIDER_CANONICAL.equals(provider)
            || PROVIDER_SPLIT_BRIDGE.equals(provider)
            || PROVIDER_UNAVAILABLE.equals(provider);
    }

    /**
     * For example, "foo", a label differing only in letter case, or null all come back as
     * "unavailable".
     */
    static String sanitizeProvider(String provider) {
        if (isKnownProvider(provider)) {
            return provider;
        }
        return PROVIDER_UNAVAILABLE;
    }

    /**
     * Both boolean flags are derived from the sanitized provider, so at most one of them is true,
     * and any existing keys with these names are overwritten. Only a null json is replaced by
     * "{}". A blank or non-object string throws during parsing, and the catch then returns the
     * input unchanged and unannotated.
     */
    static String annotateSecureTransportResult(String json, String provider) {
        String safeProvider = sanitizeProvider(provider);
        try {
            JSONObject object = new JSONObject(json == null ? "{}" : json);
            object.put("secure_native_provider", safeProvider);
            object.put("canonical_libshalcore_secure_client", PROVIDER_CANONICAL.equals(safeProvider));
            object.put("split_securebridge_fallback", PROVIDER_SPLIT_BRIDGE.equals(safeProvider));
            return object.toString();
        } catch (Exception e) {
            return json == null ? "{}" : json;
        }
    }

    /**
     * The provider already recorded in the input wins over the argument, but it is still passed
     * through sanitizeProvider. Each flag is read from the input when present; otherwise it is
     * derived from that provider. For example, input {"native_tun_fd_received":2} with provider
     * "canonical_libshalcore" yields canonical true, fallback false, received 2 and the other
     * counters 0. Input keys not listed here are dropped.
     */
    static String strictSecureTransportCounters(String json, String provider) {
        String safeProvider = sanitizeProvider(provider);
        try {
            JSONObject object = new JSONObject(json == null || json.trim().isEmpty() ? "{}" : json);
            JSONObject out = new JSONObject();
            out.put("proof_run_id", object.optString("proof_run_id", "native_secure_transport"));
            String resultProvider = sanitizeProvider(object.optString("secure_native_provider", safeProvider));
            out.put("secure_native_provider", resultProvider);
            out.put("canonical_libshalcore_secure_client", object.optBoolean("canonical_libshalcore_secure_client", PROVIDER_CANONICAL.equals(resultProvider)));
            out.put("split_securebridge_fallback", object.optBoolean("split_securebridge_fallback", PROVIDER_SPLIT_BRIDGE.equals(resultProvider)));
            out.put("native_tun_fd_received", object.optLong("native_tun_fd_received", 0));
            out.put("native_tun_fd_validated", object.optLong("native_tun_fd_validated", 0));
            out.put("native_tun_fd_dup_used", object.optLong("native_tun_fd_dup_used", 0));
            out.put("protect_success_count", object.optLong("protect_success_count", 0));
            out.put("native_connect_success_count", object.optLong("native_connect_success_count", 0));
            out.put("native_cleanup_success", object.optLong("native_cleanup_success", 0));
            out.put("payload_logged", object.optBoolean("payload_logged", false));
            return out.toString();
        } catch (Exception e) {
            try {
                JSONObject out = new JSONObject();
                out.put("proof_run_id", "native_secure_transport");
                out.put("secure_native_provider", safeProvider);
                out.put("canonical_libshalcore_secure_client", PROVIDER_CANONICAL.equals(safeProvider));
                out.put("split_securebridge_fallback", PROVIDER_SPLIT_BRIDGE.equals(safeProvider));
                out.put("native_tun_fd_received", 0L);
                out.put("native_tun_fd_validated", 0L);
                out.put("native_tun_fd_dup_used", 0L);
                out.put("protect_success_count", 0L);
                out.put("native_connect_success_count", 0L);
                out.put("native_cleanup_success", 0L);
                out.put("payload_logged", false);
                return out.toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }
    }

    /**
     * Follows the same rebuild pattern without provider fields: booleans default to false, counts
     * to 0, and the run id to "native_mini_flow_loop".
     */
    static String strictMiniFlowLoopCounters(String json) {
        try {
            JSONObject object = new JSONObject(json == null || json.trim().isEmpty() ? "{}" : json);
            JSONObject out = new JSONObject();
            out.put("proof_run_id", object.optString("proof_run_id", "native_mini_flow_loop"));
            out.put("runtime_leak_enforcement_pass", object.optBoolean("runtime_leak_enforcement_pass", false));
            out.put("controlled_tcp_allowed_count", object.optLong("controlled_tcp_allowed_count", 0));
            out.put("protected_socket_flow_success_count", object.optLong("protected_socket_flow_success_count", 0));
            out.put("blocked_classes_not_forwarded_count", object.optLong("blocked_classes_not_forwarded_count", 0));
            out.put("blocked_classes_attempted_protected_socket_count", object.optLong("blocked_classes_attempted_protected_socket_count", 0));
            out.put("direct_bypass_prevented", object.optBoolean("direct_bypass_prevented", false));
            out.put("native_mini_cleanup_success", object.optBoolean("native_mini_cleanup_success", false));
            out.put("payload_logging", object.optBoolean("payload_logging", false));
            return out.toString();
        } catch (Exception e) {
            try {
                JSONObject out = new JSONObject();
                out.put("proof_run_id", "native_mini_flow_loop");
                out.put("runtime_leak_enforcement_pass", false);
                out.put("controlled_tcp_allowed_count", 0L);
                out.put("protected_socket_flow_success_count", 0L);
                out.put("blocked_classes_not_forwarded_count", 0L);
                out.put("blocked_classes_attempted_protected_socket_count", 0L);
                out.put("direct_bypass_prevented", false);
                out.put("native_mini_cleanup_success", false);
                out.put("payload_logging", false);
                return out.toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }
    }
}
