/*
 * Chooses the route the app should use, records that choice in private shared preferences, checks
 * whether a core debug profile matches a route, and assembles a diagnostics JSON. A local pick
 * falls through the owner debug route, then the live control plane's cached recommendation, then
 * the manifest's primary enabled route; each pick is stored with its role and a failure reason of
 * "none" and then logged. A server-chosen route is accepted only if the control-plane cache knows
 * it and it is user-selectable; otherwise only a rejection reason is recorded. diagnosticsSnapshot
 * resolves a route on its own, independently of selectBestRoute, and merges control-plane fields,
 * stored counters, manifest constants and the capability matrix for that route.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

final class BetaRouteSelector {
    static final String ACTION_SELECT_OWNER_LAB_ROUTE_DEBUG = "ru.shalpin.android.SELECT_OWNER_LAB_ROUTE_DEBUG";
    static final String EXTRA_LAB_ROUTE_ID = "route_id";
    /**
     * Name of the preference file holding every KEY_ value below; it is opened in MODE_PRIVATE by
     * prefs().
     */
    private static final String PREFS = "shalpin_beta_route_selector";
    private static final String SELECTOR_VERSION = "shalmesh-lite-selector-v1";
    private static final String KEY_SELECTED_ROUTE_ID = "selected_route_id";
    private static final String KEY_SELECTED_ROUTE_ROLE = "selected_route_role";
    private static final String KEY_SELECTED_ROUTE_FAILURE_REASON = "selected_route_failure_reason";
    /**
     * These four counters are only read here, as longs defaulting to 0, in diagnosticsSnapshot.
     */
    private static final String KEY_FAILOVER_COUNT = "route_failover_count";
    private static final String KEY_PREFLIGHT_ATTEMPT_COUNT = "route_preflight_attempt_count";
    private static final String KEY_PREFLIGHT_SUCCESS_COUNT = "route_preflight_success_count";
    private static final String KEY_PREFLIGHT_ERROR_COUNT = "route_preflight_error_count";

    private BetaRouteSelector() {
    }

    /**
     * Example: with no debug route and no cached recommendation, the manifest primary
     * (node2-cronet-h3-quic-lab) is returned with source embedded_bootstrap. A null context still
     * returns a pick, but nothing is stored.
     */
    static BetaRouteManifest.Route selectBestRoute(Context context) {
        BetaRouteManifest.Route selected = debugOwnerLabRoute(context);
        // Provisional label; it is replaced whenever a later step supplies the route.
        String source = selected != null ? "owner_debug" : "embedded_bootstrap";
        if (selected == null) {
            selected = LiveRouteControlPlane.cachedRecommendedRoute(context);
            // The control plane's source label is taken even when the cached route was null; the
            // next branch then overrides it.
            source = LiveRouteControlPlane.currentRouteSource(context);
        }
        if (selected == null) {
            selected = BetaRouteManifest.primaryEnabledRoute();
            // Reset so a manifest fallback is not reported under the control plane's label.
            source = "embedded_bootstrap";
        }
        if (context != null && selected != null) {
            rememberSelectedRoute(context, selected, "none", source);
        }
        return selected;
    }

    /**
     * Does nothing when context is null; validation is used only in the rejection log line.
     */
    static void applyServerSelectedRoute(Context context, String routeId, String source, String validation) {
        if (context == null) return;
        BetaRouteManifest.Route route = LiveRouteControlPlane.cachedRouteForId(context, routeId);
        // Looks the id up in the control-plane cache, not in the embedded manifest. On rejection
        // only the failure-reason key changes, so the previously stored id and role stay in place.
        if (route == null || !route.userSelectable()) {
            prefs(context).edit().putString(KEY_SELECTED_ROUTE_FAILURE_REASON, "server_route_rejected").apply();
            // The route id, source and validation are passed through safeLabel before logging.
            AppDiagnosticsLogger.log(context, "beta_route_server_selection.rejected route_id="
                    + DiagnosticsSanitizer.safeLabel(routeId) + " source=" + DiagnosticsSanitizer.safeLabel(source)
                    + " validation=" + DiagnosticsSanitizer.safeLabel(validation)
                    + " payload_logging=false");
            return;
        }
        rememberSelectedRoute(context, route, "none", source);
    }

    /**
     * One editor writes id, role and failure reason together; apply() persists them
     * asynchronously, so a read right after may come before the disk write.
     */
    private static void rememberSelectedRoute(Context context, BetaRouteManifest.Route route, String failureReason, String source) {
        prefs(context).edit()
                .putString(KEY_SELECTED_ROUTE_ID, route.id)
                .putString(KEY_SELECTED_ROUTE_ROLE, route.role)
                .putString(KEY_SELECTED_ROUTE_FAILURE_REASON, failureReason)
                .apply();
        AppDiagnosticsLogger.log(context, "beta_route_selected route_id=" + route.id
                + " policy=" + BetaRouteManifest.DEFAULT_POLICY
                + " role=" + route.role
                + " source=" + DiagnosticsSanitizer.safeLabel(source)
                + " payload_logging=false");
    }

    /**
     * Resolves via selectedOrPrimaryRoute, not from stored preferences, and is false when no route
     * resolves.
     */
    static boolean isSelectedBetaRouteProfile(Context context, ShalCoreDebugProfile profile) {
        return isRouteProfile(selectedOrPrimaryRoute(context), profile);
    }

    static boolean isSelectedCronetLabRoute(Context context) {
        BetaRouteManifest.Route route = selectedOrPrimaryRoute(context);
        return route != null && route.isCronetLabRoute();
    }

    /**
     * expectedProfileTransport tolerates a null route, so the two expected values are computed
     * before the null checks; every listed field must match, with only the host compared
     * case-insensitively and the auth mode fixed to "none". Example: node4 expects secure_socks on
     * SHALCORE_SOCKS_PORT, and the h3 route expects cronet_h3_quic on
     * CRONET_H3_QUIC_LAB_SOCKS_PORT.
     */
    static boolean isRouteProfile(BetaRouteManifest.Route route, ShalCoreDebugProfile profile) {
        String expectedTransport = expectedProfileTransport(route);
        int expectedSocksPort = expectedSocksPort(expectedTransport);
        return route != null
                && profile != null
                && profile.enabled()
                && expectedTransport.equals(profile.transport())
                && route.tlsProfile.equals(profile.tlsProfile())
                && route.outerProfile.equals(profile.outerProfile())
                && route.host.equalsIgnoreCase(profile.edgeHost())
                && route.port == profile.edgePort()
                && expectedSocksPort == profile.socksPort()
                && "none".equals(profile.authMode())
                && route.secureCaPemFile.equals(profile.secureCaPemFile());
    }

    /**
     * The catalog's "shaltransport" routes map to "secure_socks", so for them the expected profile
     * transport differs from route.transport.
     */
    static String expectedProfileTransport(BetaRouteManifest.Route route) {
        if (route != null && BetaRouteManifest.TRANSPORT_CRONET_H2_BIDI_LAB.equals(route.transport)) {
            return BetaRouteManifest.TRANSPORT_CRONET_H2_BIDI_LAB;
        }
        if (route != null && BetaRouteManifest.TRANSPORT_CRONET_H3_QUIC_LAB.equals(route.transport)) {
            return BetaRouteManifest.TRANSPORT_CRONET_H3_QUIC_LAB;
        }
        return "secure_socks";
    }

    /**
     * Constant-first equals makes a null or unknown transport select the default core SOCKS port.
     */
    static int expectedSocksPort(String transport) {
        if (BetaRouteManifest.TRANSPORT_CRONET_H2_BIDI_LAB.equals(transport)) {
            return ProtocolRunnerConfig.CRONET_H2_BIDI_LAB_SOCKS_PORT;
        }
        if (BetaRouteManifest.TRANSPORT_CRONET_H3_QUIC_LAB.equals(transport)) {
            return ProtocolRunnerConfig.CRONET_H3_QUIC_LAB_SOCKS_PORT;
        }
        return ProtocolRunnerConfig.SHALCORE_SOCKS_PORT;
    }

    /**
     * The selected id is taken from the control plane first, then from the stored preference, then
     * from the core profile file; the id is resolved through the control-plane cache, and the
     * manifest primary is the last fallback.
     */
    static JSONObject diagnosticsSnapshot(Context context) {
        JSONObject root = new JSONObject();
        try {
            // With a null context there are no preferences, and every preference-backed field
            // below reports its default.
            SharedPreferences prefs = context != null ? prefs(context) : null;
            JSONObject liveControl = LiveRouteControlPlane.diagnosticsSnapshot(context);
            String selectedId = liveControl.optString("selected_route_id", "");
            if (selectedId == null || selectedId.trim().isEmpty()) {
                selectedId = prefs != null ? prefs.getString(KEY_SELECTED_ROUTE_ID, "") : "";
            }
            // The profile file is read only when both earlier sources gave a blank id.
            BetaRouteManifest.Route selected = LiveRouteControlPlane.cachedRouteForId(context, selectedId == null || selectedId.trim().isEmpty() ? routeIdFromProfile(context) : selectedId);
            if (selected == null) {
                selected = BetaRouteManifest.primaryEnabledRoute();
            }
            root.put("route_manifest_version", BetaRouteManifest.VERSION);
            root.put("route_selector_version", SELECTOR_VERSION);
            root.put("route_policy", BetaRouteManifest.DEFAULT_POLICY);
            // Each control-plane field is copied with a fixed default used when the key is absent;
            // the whole control-plane object is also nested below as live_route_control_plane.
            root.put("route_source", liveControl.optString("route_source", "embedded_bootstrap"));
            root.put("server_route_set_id", liveControl.optString("server_route_set_id", ""));
            root.put("server_snapshot_age_seconds", liveControl.optLong("server_snapshot_age_seconds", -1L));
            root.put("server_snapshot_ttl_seconds", liveControl.optLong("server_snapshot_ttl_seconds", 0L));
            root.put("server_recommended_route_id", liveControl.optString("server_recommended_route_id", ""));
            root.put("selected_transport_id", liveControl.optString("selected_transport_id", ""));
            root.put("route_endpoint_host", liveControl.optString("route_endpoint_host", ""));
            root.put("route_udp_port", liveControl.optInt("route_udp_port", 0));
            root.put("route_tcp_port", liveControl.optInt("route_tcp_port", 0));
            root.put("route_connect_path_class", liveControl.optString("route_connect_path_class", "none"));
            root.put("route_dns_path_class", liveControl.optString("route_dns_path_class", "none"));
            root.put("route_echo_path_class", liveControl.optString("route_echo_path_class", "none"));
            root.put("route_authority_class", liveControl.optString("route_authority_class", "none"));
            root.put("fallback_reason", liveControl.optString("fallback_reason", "none"));
            root.put("snapshot_validation_result", liveControl.optString("snapshot_validation_result", "not_loaded"));
            root.put("route_profile_version", liveControl.optInt("route_profile_version", 0));
            root.put("protocol_profile_version", liveControl.optInt("protocol_profile_version", 0));
            root.put("admission_result", liveControl.optString("admission_result", "not_loaded"));
            root.put("admission_reject_reason", liveControl.optString("admission_reject_reason", "none"));
            root.put("endpoint_metadata_complete", liveControl.optBoolean("endpoint_metadata_complete", false));
            root.put("connect_path_source", liveControl.optString("connect_path_source", "none"));
            root.put("dns_path_source", liveControl.optString("dns_path_source", "none"));
            root.put("echo_path_source", liveControl.optString("echo_path_source", "none"));
            root.put("ua_policy", liveControl.optString("ua_policy", "lab"));
            root.put("header_profile_id", liveControl.optString("header_profile_id", "lab_debug"));
            root.put("lab_headers_enabled", liveControl.optBoolean("lab_headers_enabled", true));
            root.put("fallback_allowed", liveControl.optBoolean("fallback_allowed", false));
            root.put("fallback_route_id", liveControl.optString("fallback_route_id", ""));
            root.put("node4_protected_flag", liveControl.optBoolean("node4_protected_flag", true));
            root.put("live_route_control_plane", liveControl);
            root.put("auto_engine_mode", BetaRouteManifest.AUTO_ENGINE_MODE);
            root.put("live_auto_switch_enabled", BetaRouteManifest.LIVE_AUTOSWITCH_ENABLED);
            root.put("tester_route_switching_enabled", BetaRouteManifest.TESTER_ROUTE_SWITCHING_ENABLED);
            root.put("node4_protected_stable_route", BetaRouteManifest.NODE4_PROTECTED_STABLE_ROUTE);
            // The selected_route_* fields report "unknown" or false when no route resolved.
            root.put("selected_route_id", selected != null ? selected.id : "unknown");
            root.put("selected_route_role", selected != null ? selected.role : "unknown");
            root.put("selected_route_enabled", selected != null && selected.enabled);
            root.put("selected_route_user_enabled", selected != null && selected.userSelectable());
            root.put("selected_route_owner_only", selected != null && selected.ownerOnly);
            root.put("selected_route_transport", selected != null ? selected.transport : "unknown");
            root.put("selected_route_tls_profile", selected != null ? selected.tlsProfile : "unknown");
            root.put("selected_route_outer_profile", selected != null ? selected.outerProfile : "unknown");
            root.put("selected_tls_profile", selected != null ? selected.tlsProfile : "unknown");
            root.put("selected_outer_profile", selected != null ? selected.outerProfile : "unknown");
            root.put("selected_proof_level", selected != null ? selected.proofLevel : "unknown");
            root.put("selected_route_node", selected != null ? selected.nodeId() : "unknown");
            root.put("selected_route_status", selected != null ? selected.status() : "unknown");
            root.put("selected_route_reason", selected != null ? selected.reasonCode() : "unknown");
            root.put("blocker_reason", selected != null ? selected.blockerReason : "unknown");
            // Capability fields are added only for a resolved route; otherwise they are absent,
            // not null.
            if (selected != null) {
                RouteCapabilityMatrix.Capability capability = RouteCapabilityMatrix.capabilityFor(selected);
                JSONObject capabilityJson = capability.toJson(selected);
                root.put("selected_route", selected.toJson());
                root.put("selected_route_capability", capabilityJson);
                root.put("telegram_voice_status", capability.telegramVoiceState);
                root.put("udp_realtime_status", capability.udpRealtimeState);
                root.put("android_tun_status", capability.androidTunState);
                root.put("socks_proof_status", capability.socksProofState);
                root.put("normality_lab_status", capability.normalityLabState);
                root.put("capability_source", capability.evidenceLevel);
                root.put("capability_updated_at", capability.capabilityUpdatedAt);
            }
            root.put("selected_route_latency_ms", "not_available_in_beta_scaffold");
            root.put("selected_route_failure_reason", prefs != null ? prefs.getString(KEY_SELECTED_ROUTE_FAILURE_REASON, "none") : "none");
            root.put("route_failover_count", prefs != null ? prefs.getLong(KEY_FAILOVER_COUNT, 0L) : 0L);
            root.put("route_preflight_attempt_count", prefs != null ? prefs.getLong(KEY_PREFLIGHT_ATTEMPT_COUNT, 0L) : 0L);
            root.put("route_preflight_success_count", prefs != null ? prefs.getLong(KEY_PREFLIGHT_SUCCESS_COUNT, 0L) : 0L);
            root.put("route_preflight_error_count", prefs != null ? prefs.getLong(KEY_PREFLIGHT_ERROR_COUNT, 0L) : 0L);
            // With this catalog these three counts are 2, 9 and 7.
            root.put("enabled_route_count", BetaRouteManifest.enabledRoutesByScore().size());
            root.put("route_catalog_candidate_count", BetaRouteManifest.routes().size());
            root.put("disabled_route_count", BetaRouteManifest.disabledRouteCount());
            root.put("route_capability_matrix", RouteCapabilityMatrix.toJson());
            root.put("failover_scaffold", true);
            root.put("live_autoswitch", false);
            root.put("recommendation_only", true);
            root.put("safe_diagnostics_policy", CapabilityLedgerV1.safeDiagnosticsPolicy());
            root.put("telegram_voice_gate", TelegramVoiceGate.scaffoldPolicy());
            root.put("payload_logged", false);
            root.put("contacts_logged", false);
            root.put("chat_logged", false);
            root.put("call_recording_logged", false);
        } catch (Exception ignored) {
        }
        return root;
    }

    /**
     * Differs from selectBestRoute: it uses the route id in the core profile file instead of the
     * cached recommendation, and it stores nothing.
     */
    private static BetaRouteManifest.Route selectedOrPrimaryRoute(Context context) {
        BetaRouteManifest.Route debugRoute = debugOwnerLabRoute(context);
        if (debugRoute != null) {
            return debugRoute;
        }
        BetaRouteManifest.Route profileRoute = LiveRouteControlPlane.cachedRouteForId(context, routeIdFromProfile(context));
        return profileRoute != null ? profileRoute : BetaRouteManifest.primaryEnabledRoute();
    }

    /**
     * Returns "" for a null context, a missing or empty file, a file over 65536 bytes, or any read
     * or JSON error; otherwise it returns the trimmed route_id.
     */
    private static String routeIdFromProfile(Context context) {
        if (context == null) return "";
        try {
            File profileFile = ShalCoreRunner.getProfileFile(context);
            // The size bound is checked before readAllBytes loads the whole file into memory.
            if (!profileFile.exists() || profileFile.length() <= 0L || profileFile.length() > 65536L) {
                return "";
            }
            String text = new String(Files.readAllBytes(profileFile.toPath()), StandardCharsets.UTF_8);
            JSONObject profile = new JSONObject(text);
            String routeId = profile.optString("route_id", "");
            return routeId != null ? routeId.trim() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Needs a non-null context; every caller in this class checks for null first.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean applyDebugOwnerLabRouteFromIntent(Context context, Intent intent) {
        // Owner lab route selection is not available in this build.
        return false;
    }

    private static BetaRouteManifest.Route debugOwnerLabRoute(Context context) {
        return null;
    }
}
