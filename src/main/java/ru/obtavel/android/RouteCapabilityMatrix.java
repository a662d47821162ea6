/*
 * Builds a JSON report of per-route capability evidence by pairing each route from
 * BetaRouteManifest with a hard-coded Capability record. The static toJson walks the manifest's
 * routes, asks capabilityFor for each route's record, and lets that record serialise itself
 * together with the route's own manifest fields. It then wraps the resulting array in fixed policy
 * flags and in policies supplied by CapabilityLedgerV1 and TelegramVoiceGate. Nothing is cached,
 * so each call rebuilds the whole report from the current manifest.
 */
package ru.obtavel.android;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteCapabilityMatrix {
    /**
     * Emitted unchanged as the top-level "version" value of the report.
     */
    static final String VERSION = "capability-ledger-v1";

    /**
     * Holds only static members, so no instance is ever created.
     */
    private RouteCapabilityMatrix() {
    }

    /**
     * Immutable evidence record for one route; all fields are final and set only by the
     * constructor. The state strings are not validated, so a misspelt verdict such as "Pass" makes
     * every exact "pass" check in toJson false.
     */
    static final class Capability {
        final String routeId;
        /**
         * Written under both evidence_level and capability_source.
         */
        final String evidenceLevel;
        /**
         * From here through noBlackholeState, each field holds a free-form verdict such as pass,
         * fail, not_proven or unknown; toJson writes each one under two keys and derives a boolean
         * from most of them.
         */
        final String generalHttpsState;
        final String dnsState;
        final String youtubeState;
        final String telegramTextState;
        final String telegramVoiceState;
        final String udpRealtimeState;
        final String normalityLabState;
        final String androidTunState;
        final String windowsFullVpnState;
        final String socksProofState;
        final String disconnectCleanupState;
        final String noBlackholeState;
        /**
         * Combined with ownerOnly only for the safe_for_users key; the user_enabled key itself
         * comes from the manifest route instead.
         */
        final boolean userEnabled;
        final boolean labEnabled;
        final boolean ownerOnly;
        /**
         * Only the node4-native-18443 branch sets this to true.
         */
        final boolean protectedStableRoute;
        /**
         * Copied as is with no range check; the branches below use values between 0 and 80.
         */
        final int stabilityScore;
        final double normalityScore;
        /**
         * Written under both capability_updated_at and last_checked_at.
         */
        final String capabilityUpdatedAt;
        /**
         * Written under blocker and limitation; it reaches blocker_reason only when toJson gets a
         * null route.
         */
        final String blocker;

        /**
         * Arguments are positional and mostly Strings, so swapping two adjacent verdicts still
         * compiles and silently moves a result onto another key; keep the order aligned with the
         * field list.
         */
        Capability(
                String routeId,
                String evidenceLevel,
                String generalHttpsState,
                String dnsState,
                String youtubeState,
                String telegramTextState,
                String telegramVoiceState,
                String udpRealtimeState,
                String normalityLabState,
                String androidTunState,
                String windowsFullVpnState,
                String socksProofState,
                String disconnectCleanupState,
                String noBlackholeState,
                boolean userEnabled,
                boolean labEnabled,
                boolean ownerOnly,
                boolean protectedStableRoute,
                int stabilityScore,
                double normalityScore,
                String capabilityUpdatedAt,
                String blocker
        ) {
            this.routeId = routeId;
            this.evidenceLevel = evidenceLevel;
            this.generalHttpsState = generalHttpsState;
            this.dnsState = dnsState;
            this.youtubeState = youtubeState;
            this.telegramTextState = telegramTextState;
            this.telegramVoiceState = telegramVoiceState;
            this.udpRealtimeState = udpRealtimeState;
            this.normalityLabState = normalityLabState;
            this.androidTunState = androidTunState;
            this.windowsFullVpnState = windowsFullVpnState;
            this.socksProofState = socksProofState;
            this.disconnectCleanupState = disconnectCleanupState;
            this.noBlackholeState = noBlackholeState;
            this.userEnabled = userEnabled;
            this.labEnabled = labEnabled;
            this.ownerOnly = ownerOnly;
            this.protectedStableRoute = protectedStableRoute;
            this.stabilityScore = stabilityScore;
            this.normalityScore = normalityScore;
            this.capabilityUpdatedAt = capabilityUpdatedAt;
            this.blocker = blocker;
        }

        /**
         * Placeholder with no proof: every boolean is false, both scores are zero and the
         * timestamp is "not_checked". Only the caller-supplied blocker varies, which is how
         * capabilityFor tells a null route apart from an unlisted id.
         */
        static Capability unknown(String routeId, String blocker) {
            return new Capability(
                    routeId,
                    "unproven",
                    "unknown",
                    "unknown",
                    "unknown",
                    "unknown",
                    "not_proven",
                    "unknown",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "unknown",
                    "unknown",
                    false,
                    false,
                    false,
                    false,
                    0,
                    0.0,
                    "not_checked",
                    blocker
            );
        }

        /**
         * Merges manifest facts from the route with this record's verdicts into one flat object.
         * Many values appear under several key names, so a renamed or removed field must be
         * updated in each of them.
         */
        JSONObject toJson(BetaRouteManifest.Route route) {
            JSONObject json = new JSONObject();
            try {
                json.put("route_id", routeId);
                // A null route still yields a complete object, with "unknown", port 0, false or an
                // empty string in place of the manifest values.
                json.put("node_id", route != null ? route.nodeId() : "unknown");
                json.put("host", route != null ? route.host : "unknown");
                json.put("port", route != null ? route.port : 0);
                json.put("transport", route != null ? route.transport : "unknown");
                json.put("tls_profile", route != null ? route.tlsProfile : "unknown");
                json.put("outer_profile", route != null ? route.outerProfile : "unknown");
                // Taken from effectiveDialHost() rather than host, so it can differ from the
                // "host" key.
                json.put("egress_ip", route != null ? route.effectiveDialHost() : "");
                json.put("enabled", route != null && route.enabled);
                // Derived from the route's userSelectable(), not from this record's userEnabled,
                // so it can disagree with safe_for_users below.
                json.put("user_enabled", route != null && route.userSelectable());
                json.put("selected_route_user_enabled", route != null && route.userSelectable());
                json.put("role", route != null ? route.role : "unknown");
                json.put("route_role", route != null ? route.role : "unknown");
                json.put("selected_route_role", route != null ? route.role : "unknown");
                json.put("owner_only", route != null && route.ownerOnly);
                json.put("selected_route_owner_only", route != null && route.ownerOnly);
                json.put("proof_level", route != null ? route.proofLevel : "unknown");
                json.put("selected_proof_level", route != null ? route.proofLevel : "unknown");
                // Prefers the manifest's blockerReason; this record's blocker is used only when
                // the route is null.
                json.put("blocker_reason", route != null ? route.blockerReason : blocker);
                json.put("evidence_level", evidenceLevel);
                json.put("capability_source", evidenceLevel);
                json.put("capability_updated_at", capabilityUpdatedAt);
                json.put("general_https", generalHttpsState);
                json.put("dns", dnsState);
                json.put("youtube", youtubeState);
                json.put("telegram_text", telegramTextState);
                json.put("telegram_voice", telegramVoiceState);
                json.put("udp_realtime", udpRealtimeState);
                json.put("normality_lab", normalityLabState);
                json.put("android_tun", androidTunState);
                json.put("windows_full_vpn", windowsFullVpnState);
                json.put("socks_proof", socksProofState);
                json.put("disconnect_cleanup", disconnectCleanupState);
                json.put("no_blackhole", noBlackholeState);
                // Each _ok flag is true only for the exact string "pass". For example, a
                // "not_proven" or "unknown" verdict gives false, and a null state also gives false
                // because the literal is the receiver.
                json.put("web_ok", "pass".equals(generalHttpsState));
                json.put("dns_ok", "pass".equals(dnsState));
                // Also accepts "basic_reachability_pass". For example, the node4 record's youtube
                // verdict makes youtube_ok true even though it is not a plain "pass".
                json.put("youtube_ok", "pass".equals(youtubeState) || "basic_reachability_pass".equals(youtubeState));
                json.put("telegram_text_ok", "pass".equals(telegramTextState));
                // The only flag whose pass rule lives outside this method, in
                // TelegramVoiceGate.isPass.
                json.put("telegram_voice_ok", TelegramVoiceGate.isPass(telegramVoiceState));
                json.put("udp_realtime_ok", "pass".equals(udpRealtimeState));
                json.put("udp_ok", "pass".equals(udpRealtimeState));
                json.put("android_tun_ok", "pass".equals(androidTunState));
                json.put("windows_full_vpn_ok", "pass".equals(windowsFullVpnState));
                json.put("disconnect_cleanup_ok", "pass".equals(disconnectCleanupState));
                json.put("no_blackhole_ok", "pass".equals(noBlackholeState));
                // For example, node4 (userEnabled true, ownerOnly false) gives true, while every
                // node2 and node5 record gives false because userEnabled is false.
                json.put("safe_for_users", userEnabled && !ownerOnly);
                json.put("web_state", generalHttpsState);
                json.put("dns_state", dnsState);
                json.put("youtube_state", youtubeState);
                json.put("telegram_text_state", telegramTextState);
                json.put("telegram_voice_state", telegramVoiceState);
                json.put("udp_state", udpRealtimeState);
                json.put("udp_realtime_state", udpRealtimeState);
                json.put("normality_lab_state", normalityLabState);
                json.put("android_tun_state", androidTunState);
                json.put("windows_full_vpn_state", windowsFullVpnState);
                json.put("socks_proof_state", socksProofState);
                json.put("disconnect_cleanup_state", disconnectCleanupState);
                json.put("no_blackhole_state", noBlackholeState);
                json.put("lab_enabled", labEnabled);
                json.put("protected_stable_route", protectedStableRoute);
                json.put("stability_score", stabilityScore);
                json.put("normality_score", normalityScore);
                json.put("last_checked_at", capabilityUpdatedAt);
                json.put("blocker", blocker);
                json.put("limitation", blocker);
                // These four logging flags are constant literals, not derived from the record or
                // the route.
                json.put("payload_logged", false);
                json.put("contacts_logged", false);
                json.put("chat_logged", false);
                json.put("call_recording_logged", false);
            } catch (Exception ignored) {
            }
            // If any put throws, the exception is swallowed and the object is returned with only
            // the keys written before the failure.
            return json;
        }
    }

    /**
     * Builds the full report. The route loop runs inside the same try as the top-level keys, so an
     * exception there returns an object with none of those keys.
     */
    static JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray routes = new JSONArray();
            // Each route is looked up and serialised in manifest order, so the array index matches
            // the manifest's iteration order.
            for (BetaRouteManifest.Route route : BetaRouteManifest.routes()) {
                routes.put(capabilityFor(route).toJson(route));
            }
            // Written only after every route has been serialised.
            json.put("version", VERSION);
            json.put("capability_keys", CapabilityLedgerV1.capabilityKeys());
            json.put("routes", routes);
            json.put("auto_engine_mode", "read_only_recommendation");
            json.put("live_auto_switch_enabled", false);
            json.put("tester_route_switching_enabled", false);
            // A constant literal that does not depend on any record's protectedStableRoute value.
            json.put("node4_protected_stable_route", true);
            json.put("payload_logged", false);
            json.put("matrix_scope", "safe_route_capability_metadata");
            json.put("safe_diagnostics_policy", CapabilityLedgerV1.safeDiagnosticsPolicy());
            json.put("telegram_voice_gate", TelegramVoiceGate.scaffoldPolicy());
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Picks a record by exact, case-sensitive match on route.id. The ids are distinct, so the
     * order of the checks has no effect. An id with no branch gets the placeholder, so a new
     * manifest route shows as unproven until it gets a branch here.
     */
    static Capability capabilityFor(BetaRouteManifest.Route route) {
        String routeId = route == null ? "unknown" : route.id;
        // The placeholder for a null route carries "unknown" as both its id and its blocker.
        if (route == null) {
            return Capability.unknown("unknown", "unknown");
        }
        // The only record with userEnabled and protectedStableRoute both true, and the highest
        // stability score, 80. Its mixed states such as "not_proven_or_fail_observed" and
        // "unknown_or_unsupported" make the matching _ok flags false.
        if ("node4-native-18443".equals(routeId)) {
            return new Capability(
                    routeId,
                    "zfold7_final_proof_20260610",
                    "pass",
                    "pass",
                    "basic_reachability_pass",
                    "not_proven",
                    "not_proven_or_fail_observed",
                    "unknown_or_unsupported",
                    "not_4of4_stable_user_route",
                    "pass",
                    "not_proven",
                    "not_applicable",
                    "pass",
                    "pass",
                    true,
                    false,
                    false,
                    true,
                    80,
                    2.5,
                    "2026-06-10",
                    "telegram_voice_gate_not_executed"
            );
        }
        // Lab and owner-only: web, dns, tunnel, cleanup and no-blackhole pass, but userEnabled is
        // false, so safe_for_users is false despite a stability score of 65.
        if ("node2-p205-raw-go-lab".equals(routeId)) {
            return new Capability(
                    routeId,
                    "android_node2_raw_tun_hardening_20260614_0901",
                    "pass",
                    "pass",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "unknown",
                    "pass",
                    "not_proven",
                    "not_proven",
                    "pass",
                    "pass",
                    false,
                    true,
                    true,
                    false,
                    65,
                    0.0,
                    "2026-06-14",
                    "lab_only_not_user_route_normality_not_4of4_telegram_voice_not_tested"
            );
        }
        // Owner-only but not lab-enabled. The socks proof passes while dns and the Android tunnel
        // fail, so dns_ok and android_tun_ok are false even though the cleanup checks pass.
        if ("node2-p206-raw-utls-lab".equals(routeId)) {
            return new Capability(
                    routeId,
                    "android_node2_rnd_normality_maxrun_20260614_1530",
                    "not_proven",
                    "fail",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "partial_improvement",
                    "fail",
                    "not_proven",
                    "pass",
                    "pass",
                    "pass",
                    false,
                    false,
                    true,
                    false,
                    15,
                    2.5,
                    "2026-06-14",
                    "android_arm64_utls_raw_socks_pass_but_tun_preflight_timeout_no_blackhole"
            );
        }
        // Almost entirely not_proven or unknown, with zero scores, as the blocker string records.
        if ("node2-p207-h2-utls-lab".equals(routeId)) {
            return new Capability(
                    routeId,
                    "android_node2_rnd_normality_maxrun_20260614_1530",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "unknown",
                    false,
                    false,
                    true,
                    false,
                    0,
                    0.0,
                    "2026-06-14",
                    "node2_h2_like_not_run_because_utls_tun_blocked"
            );
        }
        // Lab and owner-only: web, dns, tunnel, socks and cleanup checks pass, giving a stability
        // score of 35, but it stays off for users.
        if ("node2-cronet-h2-bidi-lab".equals(routeId)) {
            return new Capability(
                    routeId,
                    "android_node2_cronet_h2_vpn_pass_20260614_2110",
                    "pass",
                    "pass",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "not_proven",
                    "pass",
                    "not_proven",
                    "pass",
                    "pass",
                    "pass",
                    false,
                    true,
                    true,
                    false,
                    35,
                    0.0,
                    "2026-06-14",
                    "lab_only_not_user_route_no_dpi_or_4of4_claim"
            );
        }
        // Lab-enabled and owner-only with no passing verdict, so all _ok flags from exact "pass"
        // checks are false.
        if ("node2-cronet-h3-quic-lab".equals(routeId)) {
            return new Capability(
                    routeId,
                    "android_node2_cronet_h3_quic_lab_20260615",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "not_proven",
                    "not_proven",
                    "not_proven",
                    "not_proven",
                    "unknown",
                    "unknown",
                    false,
                    true,
                    true,
                    false,
                    0,
                    0.0,
                    "2026-06-15",
                    "h3_quic_lab_not_yet_android_proven"
            );
        }
        // Owner-only with web, dns, normality and socks marked fail; scores are zero.
        if ("node5-degraded".equals(routeId)) {
            return new Capability(
                    routeId,
                    "node5_degraded_route_rnd_20260614_1512",
                    "fail",
                    "fail",
                    "not_proven",
                    "not_proven",
                    "not_proven",
                    "not_proven",
                    "fail",
                    "not_proven",
                    "not_proven",
                    "fail",
                    "not_proven",
                    "not_proven",
                    false,
                    false,
                    true,
                    false,
                    0,
                    0.0,
                    "2026-06-14",
                    "node5_raw_tls_or_transport_handshake_fail_not_safe_for_users"
            );
        }
        // Any other non-null id falls back to the placeholder with blocker "not_proven_for_beta".
        return Capability.unknown(routeId, "not_proven_for_beta");
    }
}
