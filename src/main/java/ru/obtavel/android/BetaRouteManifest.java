/*
 * Holds a fixed, in-code catalog of candidate proxy routes, together with the policy flags
 * published with it, and turns that catalog into a ranked pick, lookups, counts and JSON. Each
 * call to routes() builds a fresh unmodifiable list, so every query method rebuilds and scans the
 * catalog and no state is shared between calls. Route is an immutable value, and its derived
 * methods feed both the selection order and the JSON export. Selection keeps only routes that are
 * enabled and not owner-only, then ranks them by priority, then weight, then id.
 */
package ru.obtavel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor below blocks instances, and every member is reached
 * through the class.
 */
final class BetaRouteManifest {
    /**
     * Written as "version" by toJson and reported by the selector's diagnostics as
     * route_manifest_version.
     */
    static final String VERSION = "beta-node-route-v2";
    // Live auto-switching stays off; the auto engine only gives a read-only recommendation.
    static final String DEFAULT_POLICY = "selected_tester_h3_route_no_live_autoswitch";
    /**
     * These three flags and AUTO_ENGINE_MODE are copied unchanged into the manifest JSON and into
     * the selector's diagnostics snapshot.
     */
    static final boolean LIVE_AUTOSWITCH_ENABLED = false;
    static final boolean TESTER_ROUTE_SWITCHING_ENABLED = false;
    static final boolean NODE4_PROTECTED_STABLE_ROUTE = true;
    static final String AUTO_ENGINE_MODE = "read_only_recommendation";

    /**
     * The two transport constants are what isCronetLabRoute and the selector's transport and
     * SOCKS-port mapping compare against, so renaming a value changes which routes count as Cronet
     * routes.
     */
    static final String TRANSPORT_CRONET_H2_BIDI_LAB = "cronet_h2_bidi_lab";
    static final String TRANSPORT_CRONET_H3_QUIC_LAB = "cronet_h3_quic";
    static final String OUTER_PROFILE_RAW = "raw";
    static final String OUTER_PROFILE_H2_LIKE_LAB = "h2_like_lab";
    static final String TLS_PROFILE_GO = "go";
    static final String TLS_PROFILE_UTLS_CHROME_AUTO_LAB = "utls_chrome_auto_lab";

    /**
     * Immutable route description: every field is final and set once by the constructor.
     */
    static final class Route {
        final String id;
        final String host;
        /**
         * May be an empty string, as in the node1, node3 and node5 entries; effectiveDialHost then
         * falls back to host.
         */
        final String dialHost;
        final int port;
        final String transport;
        final String tlsProfile;
        final String outerProfile;
        /**
         * Either a PEM file name or "system"; the selector compares it with equals against the
         * profile's value, so it must not be null.
         */
        final String secureCaPemFile;
        /**
         * Priority and weight are the first and second sort keys in enabledRoutesByScore, higher
         * first.
         */
        final int priority;
        final int weight;
        final String role;
        final boolean enabled;
        /**
         * An owner-only route is excluded from user selection even when enabled.
         */
        final boolean ownerOnly;
        final String proofLevel;
        final String blockerReason;
        final String purpose;

        Route(String id, String host, String dialHost, int port, String transport, String tlsProfile, String outerProfile,
              String secureCaPemFile, int priority, int weight, String role, boolean enabled, boolean ownerOnly,
              String proofLevel, String blockerReason, String purpose) {
            this.id = id;
            this.host = host;
            this.dialHost = dialHost;
            this.port = port;
            this.transport = transport;
            this.tlsProfile = tlsProfile;
            this.outerProfile = outerProfile;
            this.secureCaPemFile = secureCaPemFile;
            this.priority = priority;
            this.weight = weight;
            this.role = role;
            this.enabled = enabled;
            this.ownerOnly = ownerOnly;
            this.proofLevel = proofLevel;
            this.blockerReason = blockerReason;
            this.purpose = purpose;
        }

        /**
         * The node4 id gets a fixed short name; any other id has each character outside letters,
         * digits, dot, underscore and hyphen replaced by an underscore, so "a b" becomes
         * "native-shaltransport-a_b" and "node2-p205-raw-go-lab" is kept as is after the prefix.
         */
        String profileName() {
            if ("node4-native-18443".equals(id)) {
                return "native-shaltransport-node4";
            }
            return "native-shaltransport-" + id.replaceAll("[^A-Za-z0-9._-]", "_");
        }

        String effectiveDialHost() {
            // A null or blank dial host (checked after trimming) yields host; for node3-control,
            // whose dialHost is "", the result is "node3.example".
            return dialHost == null || dialHost.trim().isEmpty() ? host : dialHost;
        }

        String nodeId() {
            // Takes the text before the first dash: "node2-cronet-h3-quic-lab" gives "node2". An
            // id with no dash, or one that starts with a dash (dash == 0), is returned whole.
            int dash = id.indexOf('-');
            return dash > 0 ? id.substring(0, dash) : id;
        }

        String status() {
            return enabled ? "enabled" : "disabled";
        }

        /**
         * Matches by id prefix or by either Cronet transport; both node2-cronet entries in the
         * catalog match on both counts.
         */
        boolean isCronetLabRoute() {
            return id.startsWith("node2-cronet-")
                    || TRANSPORT_CRONET_H2_BIDI_LAB.equals(transport)
                    || TRANSPORT_CRONET_H3_QUIC_LAB.equals(transport);
        }

        /**
         * Gates both enabledRoutesByScore and the selector's acceptance of server-chosen routes.
         */
        boolean userSelectable() {
            return enabled && !ownerOnly;
        }

        /**
         * The enabled check comes first, so any enabled route reports primary_beta_proven whatever
         * its id; the h3 branch below is reached only if that entry is disabled.
         */
        String reasonCode() {
            if (enabled) {
                return "primary_beta_proven";
            }
            if ("node2-cronet-h3-quic-lab".equals(id)) {
                return "owner_lab_route_user_disabled_after_android_vpn_proof";
            }
            // This prefix test must stay after the exact h3 id check, because that id also starts
            // with "node2-cronet-"; swapping them would give the h3 route the generic lab code.
            if (id.startsWith("node2-p205-")
                    || id.startsWith("node2-p206-")
                    || id.startsWith("node2-p207-")
                    || id.startsWith("node2-cronet-")) {
                return "rd_lab_disabled_until_android_tun_proof";
            }
            if ("node5-degraded".equals(id)) {
                return "degraded_reference_disabled";
            }
            return "not_proven_for_beta";
        }

        /**
         * Exports the stored fields plus the derived values; egress_expected_class receives the
         * dial host after the blank fallback, and user_enabled reflects userSelectable rather than
         * enabled alone.
         */
        JSONObject toJson() {
            JSONObject item = new JSONObject();
            try {
                item.put("id", id);
                item.put("node_id", nodeId());
                item.put("host", host);
                item.put("port", port);
                item.put("transport", transport);
                item.put("tls_profile", tlsProfile);
                item.put("outer_profile", outerProfile);
                item.put("secure_ca_pem_file", secureCaPemFile);
                item.put("egress_expected_class", effectiveDialHost());
                item.put("priority", priority);
                item.put("weight", weight);
                item.put("role", role);
                item.put("enabled", enabled);
                item.put("user_enabled", userSelectable());
                item.put("owner_only", ownerOnly);
                item.put("proof_level", proofLevel);
                item.put("blocker_reason", blockerReason);
                item.put("purpose", purpose);
                item.put("status", status());
                item.put("reason_code", reasonCode());
            } catch (Exception ignored) {
            }
            return item;
        }
    }

    private BetaRouteManifest() {
    }

    /**
     * Adds entries in a fixed order, which is also their order in toJson's endpoints array and in
     * routeById's linear scan; the list is wrapped as unmodifiable, so callers that need to sort
     * must copy it first.
     */
    static List<Route> routes() {
        List<Route> routes = new ArrayList<>();
        // Enabled and not owner-only at priority 90 and weight 70, so it ranks second behind the
        // h3 route.
        routes.add(new Route(
                "node4-native-18443",
                "node4.example",
                "203.0.113.10",
                18443,
                "shaltransport",
                TLS_PROFILE_GO,
                OUTER_PROFILE_RAW,
                "node4-shaltransport-public.pem",
                90,
                70,
                "stable_user_route",
                true,
                false,
                "android_node4_tun_proven",
                "none",
                "Protected stable fallback route. Node4 must not be modified by lab work."
        ));
        // Owner-only lab routes: disabled and not user selectable.
        routes.add(new Route(
                "node2-p205-raw-go-lab",
                "node2-lab.example",
                "203.0.113.20",
                443,
                "shaltransport",
                TLS_PROFILE_GO,
                OUTER_PROFILE_RAW,
                "system",
                80,
                0,
                "rd_android_tun_recovery",
                false,
                true,
                "android_node2_raw_tun_hardening_pass",
                "lab_only_not_user_route_normality_not_4of4",
                "Node2 raw Android TUN lab proof passed DNS/HTTPS/egress/disconnect/no-blackhole on S23; owner-only lab route, not a user route."
        ));
        // Disabled and owner-only; its "node2-p206-" prefix makes reasonCode return the lab code.
        routes.add(new Route(
                "node2-p206-raw-utls-lab",
                "node2-lab.example",
                "203.0.113.20",
                443,
                "shaltransport",
                TLS_PROFILE_UTLS_CHROME_AUTO_LAB,
                OUTER_PROFILE_RAW,
                "system",
                75,
                0,
                "rd_tls_profile_lab",
                false,
                true,
                "android_tun_blocked_parked",
                "underlay_change_no_effect_android_or_profile_sensitive",
                "p206 uTLS post-TUN is parked after protect/bind/MSS/edge/parser exclusions and S23 underlay A/B no-effect."
        ));
        // Target of the "node2-p207-lab" alias in routeById.
        routes.add(new Route(
                "node2-p207-h2-utls-lab",
                "node2-lab.example",
                "203.0.113.20",
                443,
                "shaltransport",
                TLS_PROFILE_UTLS_CHROME_AUTO_LAB,
                OUTER_PROFILE_H2_LIKE_LAB,
                "system",
                70,
                0,
                "rd_normality_lab",
                false,
                true,
                "blocked",
                "node2_h2_like_not_run_because_utls_tun_blocked",
                "Preserved p207 normality lab path; h2_like remains blocked until uTLS raw Android TUN passes."
        ));
        // Android Cronet lab routes use their own local SOCKS5 ports.
        routes.add(new Route(
                "node2-cronet-h2-bidi-lab",
                "node2-lab.example",
                "203.0.113.20",
                11443,
                TRANSPORT_CRONET_H2_BIDI_LAB,
                TLS_PROFILE_GO,
                OUTER_PROFILE_RAW,
                "system",
                65,
                0,
                "rd_cronet_outer_lab",
                false,
                true,
                "android_node2_cronet_h2_vpn_lab_pass",
                "lab_only_not_user_route_no_dpi_or_4of4_claim",
                "Android Cronet HTTP/2 BidirectionalStream lab route passed S23 VPN DNS/HTTPS/egress/cleanup proof; not a user route, not a normality or 4/4 claim."
        ));
        // Enabled and not owner-only at priority 120, above node4's 90, so primaryEnabledRoute
        // returns this entry.
        routes.add(new Route(
                "node2-cronet-h3-quic-lab",
                "node2-lab.example",
                "203.0.113.20",
                11444,
                TRANSPORT_CRONET_H3_QUIC_LAB,
                TLS_PROFILE_GO,
                OUTER_PROFILE_RAW,
                "system",
                120,
                100,
                "selected_tester_h3_route",
                true,
                false,
                "android_node2_cronet_h3_vpn_lab_pass",
                "none",
                "Android HTTP/3 QUIC lab route for selected tester builds. No DPI-proof, undetectable, or 4/4 claim."
        ));

        // Future candidates and the node5 reference stay disabled.
        routes.add(new Route(
                "node3-control",
                "node3.example",
                "",
                443,
                "shaltransport",
                "production_like",
                OUTER_PROFILE_RAW,
                "node4-shaltransport-public.pem",
                50,
                20,
                "control_candidate",
                false,
                true,
                "not_proven",
                "not_proven_for_beta",
                "Future isolated lab candidate; not selectable in user mode."
        ));
        // Disabled and owner-only; its id matches no special case, so reasonCode falls through to
        // not_proven_for_beta.
        routes.add(new Route(
                "node1-candidate",
                "node1.example",
                "",
                18443,
                "shaltransport",
                "production_like",
                OUTER_PROFILE_RAW,
                "node4-shaltransport-public.pem",
                30,
                10,
                "future_candidate",
                false,
                true,
                "not_proven",
                "not_proven_for_beta",
                "Future isolated lab candidate; not selectable in user mode."
        ));
        // Its exact id is matched in reasonCode and yields degraded_reference_disabled.
        routes.add(new Route(
                "node5-degraded",
                "node5.example",
                "",
                18443,
                "shaltransport",
                "production_like",
                OUTER_PROFILE_RAW,
                "node4-shaltransport-public.pem",
                10,
                0,
                "degraded_reference",
                false,
                true,
                "not_proven",
                "node5_protected_do_not_touch",
                "Protected reference only; not selectable in user mode."
        ));
        return Collections.unmodifiableList(routes);
    }

    /**
     * With this catalog only two routes pass the filter, node2-cronet-h3-quic-lab (120/100) and
     * node4-native-18443 (90/70), and they come out in that order; the returned ArrayList is a new
     * mutable copy.
     */
    static List<Route> enabledRoutesByScore() {
        List<Route> enabled = new ArrayList<>();
        for (Route route : routes()) {
            if (route.userSelectable()) {
                enabled.add(route);
            }
        }
        // reversed() is applied to the priority comparator before thenComparing, so only priority
        // is inverted there; weight is inverted on its own, and the id is the final ascending
        // tie-break that keeps the order deterministic.
        enabled.sort(Comparator
                .comparingInt((Route route) -> route.priority).reversed()
                .thenComparing(Comparator.comparingInt((Route route) -> route.weight).reversed())
                .thenComparing(route -> route.id));
        return enabled;
    }

    static Route primaryEnabledRoute() {
        List<Route> enabled = enabledRoutesByScore();
        // Returns null when no route is user-selectable, so callers must handle a null pick.
        return enabled.isEmpty() ? null : enabled.get(0);
    }

    /**
     * Returns a route whether or not it is enabled; matching is exact and case-sensitive, and a
     * null id or an unknown id yields null.
     */
    static Route routeById(String id) {
        if (id == null) {
            return null;
        }
        // Alias rewrite: "node2-p207-lab" resolves to the p207 entry.
        if ("node2-p207-lab".equals(id)) {
            id = "node2-p207-h2-utls-lab";
        }
        for (Route route : routes()) {
            if (route.id.equals(id)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Counts only !enabled and ignores ownerOnly, so with this catalog it returns 7 of 9. A route
     * that is enabled but owner-only would count neither here nor in enabledRoutesByScore.
     */
    static int disabledRouteCount() {
        int count = 0;
        for (Route route : routes()) {
            if (!route.enabled) {
                count++;
            }
        }
        return count;
    }

    /**
     * Unlike the selection methods, the endpoints array includes disabled and owner-only entries,
     * in catalog order.
     */
    static JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Route route : routes()) {
                array.put(route.toJson());
            }
            root.put("version", VERSION);
            root.put("default_policy", DEFAULT_POLICY);
            root.put("auto_engine_mode", AUTO_ENGINE_MODE);
            root.put("live_auto_switch_enabled", LIVE_AUTOSWITCH_ENABLED);
            root.put("tester_route_switching_enabled", TESTER_ROUTE_SWITCHING_ENABLED);
            root.put("node4_protected_stable_route", NODE4_PROTECTED_STABLE_ROUTE);
            root.put("endpoints", array);
        } catch (Exception ignored) {
        }
        return root;
    }
}
