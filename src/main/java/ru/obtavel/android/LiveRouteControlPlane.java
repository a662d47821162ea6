/*
 * Fetches, checks, caches and serves a server-issued route snapshot that decides which route and
 * endpoint the client connects through. refreshBeforeConnect is the entry point: it needs a stored
 * auth token, reuses a fresh cached snapshot when it is young or a refresh backoff is active, and
 * otherwise GETs the snapshot, unwraps and signature-checks its envelope and validates the chosen
 * route in parseSnapshot. Every field of an accepted snapshot goes into one private
 * SharedPreferences file through cacheSnapshot, and the lookup methods read it back through
 * cachedInfo, which returns null once the snapshot is older than its TTL, so callers then get
 * their fallbacks. Failed fetches grow an exponential backoff stored in the same file, and a later
 * success resets it. Each branch that returns a success result also hands the chosen route id to
 * BetaRouteSelector.applyServerSelectedRoute.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

final class LiveRouteControlPlane {
    /**
     * Package-visible route id that clearDebugNode6Override compares with the stored selected
     * route; a match makes it wipe the cached snapshot as well as the override flags.
     */
    static final String NODE2_DUALSTACK_ROUTE_ID = "node2-connect-ip-masque-dualstack-ipv6-rc";
    private static final String TAG = "LiveRouteControl";
    /**
     * Joined with SNAPSHOT_PATH in fetchSnapshot to form the request URL; query parameters are
     * appended after them.
     */
    private static final String API_BASE = "https://api.routeops.example";
    private static final String SNAPSHOT_PATH = "/api/client/routes/snapshot";
    /**
     * Separate preferences file from which only KEY_TOKEN is read; every other key below is stored
     * in the PREFS file returned by prefs().
     */
    private static final String APP_PREFS = "obtavel";
    private static final String PREFS = "shalpin_live_route_control_plane";
    /**
     * Most KEY_ constants name entries that cacheSnapshot writes in one edit and that cachedInfo
     * and diagnosticsSnapshot read back, so a key added here needs a write, a read and a default
     * in those places to round-trip.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_RAW_SNAPSHOT = "raw_snapshot";
    private static final String KEY_FETCHED_AT_MS = "fetched_at_ms";
    private static final String KEY_TTL_SECONDS = "ttl_seconds";
    private static final String KEY_ROUTE_SOURCE = "route_source";
    private static final String KEY_ROUTE_SET_ID = "route_set_id";
    private static final String KEY_SNAPSHOT_VERSION = "route_snapshot_version";
    private static final String KEY_ROUTE_PROFILE_VERSION = "route_profile_version";
    private static final String KEY_PROTOCOL_PROFILE_VERSION = "protocol_profile_version";
    private static final String KEY_RECOMMENDED_ROUTE_ID = "recommended_route_id";
    private static final String KEY_SELECTED_ROUTE_ID = "selected_route_id";
    private static final String KEY_TRANSPORT_ID = "transport_id";
    private static final String KEY_TRANSPORT_FAMILY = "transport_family";
    private static final String KEY_ENDPOINT_HOST = "endpoint_host";
    private static final String KEY_ENDPOINT_IP = "endpoint_ip";
    private static final String KEY_UDP_PORT = "udp_port";
    private static final String KEY_TCP_PORT = "tcp_port";
    private static final String KEY_CONNECT_PATH = "connect_path";
    private static final String KEY_DNS_PATH = "dns_path";
    private static final String KEY_ECHO_PATH = "echo_path";
    private static final String KEY_HEALTH_PATH = "health_path";
    private static final String KEY_AUTHORITY = "authority";
    private static final String KEY_SNI = "sni";
    private static final String KEY_CERT_TRUST_MODE = "cert_trust_mode";
    private static final String KEY_UA_POLICY = "ua_policy";
    private static final String KEY_HEADER_PROFILE_ID = "header_profile_id";
    private static final String KEY_LAB_HEADERS_ENABLED = "lab_headers_enabled";
    private static final String KEY_FALLBACK_ALLOWED = "fallback_allowed";
    private static final String KEY_FALLBACK_ROUTE_ID = "fallback_route_id";
    private static final String KEY_NODE4_PROTECTED_FLAG = "node4_protected_flag";
    /**
     * Holds the last outcome label, such as "ok", "cached_fresh", "cached_backoff", "cached_ok",
     * "local_debug_override" or a fallback reason written by recordFallback.
     */
    private static final String KEY_VALIDATION = "validation_result";
    private static final String KEY_FALLBACK_REASON = "fallback_reason";
    private static final String KEY_LAST_ERROR_CLASS = "last_error_class";
    private static final String KEY_LAST_REFRESH_TRIGGER = "last_refresh_trigger";
    private static final String KEY_ADMISSION_RESULT = "admission_result";
    private static final String KEY_ADMISSION_REJECT_REASON = "admission_reject_reason";
    private static final String KEY_ENDPOINT_METADATA_COMPLETE = "endpoint_metadata_complete";
    private static final String KEY_CONNECT_PATH_SOURCE = "connect_path_source";
    private static final String KEY_DNS_PATH_SOURCE = "dns_path_source";
    private static final String KEY_ECHO_PATH_SOURCE = "echo_path_source";
    private static final String KEY_ENVELOPE_MODE = "route_envelope_mode";
    private static final String KEY_ENVELOPE_KID = "route_envelope_kid";
    private static final String KEY_POLICY_EPOCH = "route_policy_epoch";
    private static final String KEY_SIGNATURE_RESULT = "snapshot_signature_result";
    private static final String KEY_SIGNATURE_PROVIDER = "snapshot_signature_provider";
    private static final String KEY_DECRYPTION_RESULT = "snapshot_decryption_result";
    private static final String KEY_NONCE = "snapshot_nonce";
    private static final String KEY_NONCE_SEEN = "snapshot_nonce_seen";
    private static final String KEY_ALLOCATION_PRIMARY = "route_allocation_primary";
    private static final String KEY_ALLOCATION_BACKUP_COUNT = "route_allocation_backup_count";
    private static final String KEY_CANONICAL_PAYLOAD_HASH = "canonical_payload_hash";
    private static final String KEY_ROUTE_TOKEN_PRESENT = "route_token_present";
    private static final String KEY_ROUTE_TOKEN_VALIDATION_RESULT = "route_token_validation_result";
    private static final String KEY_LEAST_PRIVILEGE_ROUTES_COUNT = "least_privilege_routes_count";
    /**
     * These three keys drive refresh backoff: recordRefreshAttempt writes the attempt time,
     * recordRefreshFailure raises the count and deadline, and clearRefreshBackoff resets both
     * after a successful fetch.
     */
    private static final String KEY_LAST_REFRESH_ATTEMPT_MS = "last_refresh_attempt_ms";
    private static final String KEY_REFRESH_BACKOFF_UNTIL_MS = "refresh_backoff_until_ms";
    private static final String KEY_REFRESH_FAILURE_COUNT = "refresh_failure_count";
    /**
     * Removed by clearDebugNode6Override together with the dual-stack keys below.
     */
    private static final String KEY_DEBUG_NODE6_OVERRIDE_ENABLED = "debug_node6_override_enabled";
    private static final String KEY_DEBUG_NODE6_OVERRIDE_UNTIL_MS = "debug_node6_override_until_ms";
    private static final String KEY_DEBUG_NODE2_DUALSTACK_OVERRIDE_ENABLED = "debug_node2_dualstack_override_enabled";
    private static final String KEY_DEBUG_NODE2_DUALSTACK_OVERRIDE_UNTIL_MS = "debug_node2_dualstack_override_until_ms";
    private static final String KEY_ROUTE_POLICY_VERSION = "route_policy_version";
    private static final String KEY_FALLBACK_CHAIN = "fallback_chain";
    private static final String KEY_CANDIDATE_ROUTE_IDS = "candidate_route_ids";
    private static final String KEY_POLICY_REJECT_REASONS = "policy_reject_reasons";
    private static final String KEY_CLIENT_CAPABILITIES_SENT = "client_capabilities_sent";
    private static final String KEY_SELECTED_NODE = "selected_node";
    private static final String KEY_SELECTED_ENDPOINT_SUMMARY = "selected_endpoint_summary";
    /**
     * Source labels stored under KEY_ROUTE_SOURCE and returned in RefreshResult.source;
     * currentRouteSource and diagnosticsSnapshot report SOURCE_EMBEDDED when nothing is stored.
     */
    private static final String SOURCE_EMBEDDED = "embedded_bootstrap";
    private static final String SOURCE_CACHED = "cached_snapshot";
    private static final String SOURCE_SERVER = "server_snapshot";
    private static final String SOURCE_EMERGENCY = "emergency_fallback";
    private static final String SOURCE_DEBUG_NODE6_OVERRIDE = "local_debug_node6_override";
    private static final String SOURCE_DEBUG_NODE2_DUALSTACK_OVERRIDE = "local_debug_node2_dualstack_ipv6_override";
    /**
     * Compared with the stored selected route in clearDebugNode6Override and named in the node6
     * override log line of refreshBeforeConnect.
     */
    private static final String NODE6_ROUTE_ID = "node6-connect-ip-masque-ipv4-lab";
    private static final String NODE6_SELECTED_NODE = "node6-am";
    private static final String NODE2_SELECTED_NODE = "node2";
    private static final String NODE6_ENDPOINT_HOST = "node6.routeops.example";
    private static final String NODE6_ENDPOINT_IP = "203.0.113.6";
    private static final int NODE6_ENDPOINT_PORT = 18446;
    private static final String NODE2_DUALSTACK_ENDPOINT_HOST = "node2.routeops.example";
    private static final String NODE2_DUALSTACK_ENDPOINT_IP = "203.0.113.2";
    private static final int NODE2_DUALSTACK_ENDPOINT_PORT = 18447;
    private static final long DEBUG_NODE6_OVERRIDE_TTL_MS = 10L * 60L * 1000L;
    /**
     * Sent URL-encoded as the capabilities query parameter of every snapshot request and copied
     * into each parsed snapshot as clientCapabilitiesSent.
     */
    private static final String CLIENT_CAPABILITIES = "h3_udp443,connect_ip_masque,full_ipv4_tun,ipv6_failclosed,normal_power_button_connectip,connect_ip_ipv6,full_ipv6_tun,ipv6_connectip_egress,dual_stack_connect_ip";
    /**
     * Used when the snapshot omits ttl_seconds or gives zero or less, and as the read default when
     * no TTL is stored.
     */
    private static final long DEFAULT_TTL_SECONDS = 300L;
    /**
     * A snapshot within its TTL and no older than 45 000 ms is reused without a network call even
     * when no backoff is active.
     */
    private static final long SNAPSHOT_REUSE_WINDOW_MS = 45L * 1000L;
    /**
     * Base and cap of the doubling backoff computed in refreshBackoffMsForFailureCount: 15 000 ms
     * doubling per failure, limited to 300 000 ms.
     */
    private static final long REFRESH_BACKOFF_BASE_MS = 15L * 1000L;
    private static final long REFRESH_BACKOFF_MAX_MS = 5L * 60L * 1000L;
    /**
     * 131 072 bytes; readBounded throws snapshot_too_large as soon as the running total passes
     * this, so larger bodies are never parsed.
     */
    private static final int MAX_RESPONSE_BYTES = 128 * 1024;
    /**
     * Both timeouts are set on each connection in fetchSnapshot; a timeout surfaces as an
     * exception and counts as a refresh failure.
     */
    private static final int CONNECT_TIMEOUT_MS = 3500;
    private static final int READ_TIMEOUT_MS = 5000;
    /**
     * An ed25519-signed envelope must carry exactly this key id, otherwise unwrapEnvelope throws
     * snapshot_signature_kid_unknown before any signature work.
     */
    private static final String SNAPSHOT_SIGNING_KID = "route-snapshot-ed25519-v1";
    /**
     * Base64 of the raw 32-byte verification key for snapshot signatures;
     * verifyEd25519WithPublicKey rejects any key that does not decode to exactly 32 bytes.
     */
    private static final String SNAPSHOT_ED25519_PUBLIC_KEY_B64 =
            "s0mPOmJIFN6xFGvYAXyQFqhV/LdLFvGwc+BkbBmgg8I=";
    // DER SubjectPublicKeyInfo header for a raw 32-byte Ed25519 key.
    private static final String ED25519_X509_PREFIX_HEX = "302a300506032b6570032100";
    /**
     * Inclusive bounds on a route's protocol_profile_version; parseSnapshot rejects a route
     * outside 1..2 with unsupported_protocol_profile_version.
     */
    private static final int MIN_PROTOCOL_PROFILE_VERSION = 1;
    private static final int MAX_PROTOCOL_PROFILE_VERSION = 2;

    /**
     * All members are static, so the class is never instantiated.
     */
    private LiveRouteControlPlane() {}

    /**
     * Returns the same fixed list that fetchSnapshot sends, so callers can report exactly what the
     * server was told.
     */
    static String clientCapabilitiesCsv() {
        return CLIENT_CAPABILITIES;
    }

    /**
     * Picks and applies a route before a connection, trying in order a local debug override, a
     * reusable cached snapshot, a fresh server fetch, the still-fresh cache after a failed fetch,
     * and finally the embedded bootstrap route. Only the last case and the missing-context or
     * missing-token exits return a skipped result with an empty route id; every other branch
     * returns success with the applied route id and a validation label.
     */
    static RefreshResult refreshBeforeConnect(Context context, String trigger) {
        // Returns before touching any preferences, so nothing about this attempt is recorded.
        if (context == null) {
            return RefreshResult.skipped(SOURCE_EMBEDDED, "context_missing");
        }
        // All later preference writes, selector calls and log calls use the application context.
        Context appContext = context.getApplicationContext();
        // A null or blank trigger is stored and logged as "unknown"; other values are sanitized by
        // safeLabel.
        String safeTrigger = safeLabel(trigger, "unknown");
        long now = System.currentTimeMillis();
        // The token lives in the APP_PREFS file, not in this class's own PREFS file.
        String token = appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, "");
        // Without a token no request is made; recordFallback marks the embedded source but leaves
        // any cached route keys in place.
        if (token == null || token.trim().isEmpty()) {
            recordFallback(appContext, SOURCE_EMBEDDED, "auth_token_missing", "none", safeTrigger);
            return RefreshResult.skipped(SOURCE_EMBEDDED, "auth_token_missing");
        }
        // The dual-stack override is checked before the node6 override, and both come before the
        // cache and the network; only a non-null override snapshot takes this branch, which caches
        // it under its own source label and makes no request.
        SnapshotInfo dualstackDebugSnapshot = debugNode2DualStackOverrideInfo(appContext, now);
        if (dualstackDebugSnapshot != null) {
            cacheSnapshot(appContext, dualstackDebugSnapshot, SOURCE_DEBUG_NODE2_DUALSTACK_OVERRIDE,
                    now, "local_debug_override", "none", safeTrigger);
            BetaRouteSelector.applyServerSelectedRoute(appContext, dualstackDebugSnapshot.routeId,
                    SOURCE_DEBUG_NODE2_DUALSTACK_OVERRIDE, "local_debug_override");
            AppDiagnosticsLogger.log(appContext, "live_route_snapshot.debug_node2_dualstack_override "
                    + "result=ok route_id=" + NODE2_DUALSTACK_ROUTE_ID
                    + " selected_node=node2 endpoint_class=node2_udp18447_dualstack payload_logging=false");
            return RefreshResult.success(SOURCE_DEBUG_NODE2_DUALSTACK_OVERRIDE,
                    dualstackDebugSnapshot.routeId, "local_debug_override");
        }
        SnapshotInfo debugSnapshot = debugNode6OverrideInfo(appContext, now);
        if (debugSnapshot != null) {
            cacheSnapshot(appContext, debugSnapshot, SOURCE_DEBUG_NODE6_OVERRIDE,
                    now, "local_debug_override", "none", safeTrigger);
            BetaRouteSelector.applyServerSelectedRoute(appContext, debugSnapshot.routeId,
                    SOURCE_DEBUG_NODE6_OVERRIDE, "local_debug_override");
            AppDiagnosticsLogger.log(appContext, "live_route_snapshot.debug_node6_override "
                    + "result=ok route_id=" + NODE6_ROUTE_ID
                    + " selected_node=node6-am endpoint_class=node6_am_udp18446 payload_logging=false");
            return RefreshResult.success(SOURCE_DEBUG_NODE6_OVERRIDE, debugSnapshot.routeId, "local_debug_override");
        }
        // requireFresh is true, so this is null when no route is selected, when the manifest marks
        // the selected route as not user-selectable, or when the snapshot is older than its TTL.
        SnapshotInfo cached = cachedInfo(appContext, now, true);
        SharedPreferences p = prefs(appContext);
        // Zero when no failure has been recorded or after clearRefreshBackoff removed the key, so
        // "now < backoffUntil" is then false.
        long backoffUntil = p.getLong(KEY_REFRESH_BACKOFF_UNTIL_MS, 0L);
        // Example with TTL 300 s: fetched 30 s ago reuses as cached_fresh; fetched 120 s ago with
        // no backoff goes to the network; fetched 120 s ago while a backoff deadline lies ahead
        // reuses as cached_backoff; fetched 400 s ago never reuses.
        if (shouldReuseCachedSnapshotForRefresh(cached, now, backoffUntil)) {
            // The label is whatever the last cacheSnapshot or recordFallback stored, so a reused
            // server snapshot keeps reporting server_snapshot.
            String cachedSource = safeLabel(p.getString(KEY_ROUTE_SOURCE, SOURCE_CACHED), SOURCE_CACHED);
            BetaRouteSelector.applyServerSelectedRoute(appContext, cached.routeId, cachedSource, "cached_fresh");
            // fetchedAt is not rewritten here, so reuse never extends the snapshot's life; it
            // still expires at fetch time plus TTL.
            p.edit()
                    .putString(KEY_VALIDATION, now < backoffUntil ? "cached_backoff" : "cached_fresh")
                    .putString(KEY_LAST_REFRESH_TRIGGER, safeTrigger)
                    .apply();
            AppDiagnosticsLogger.log(appContext, "live_route_snapshot.refresh result=cached_fresh"
                    + " source=" + cachedSource
                    + " route_set_id=" + safeLabel(cached.routeSetId, "unknown")
                    + " route_id=" + safeLabel(cached.routeId, "unknown")
                    + " age_ms=" + Math.max(0L, now - cached.fetchedAtMs)
                    + " backoff_active=" + (now < backoffUntil)
                    + " payload_logging=false");
            return RefreshResult.success(cachedSource, cached.routeId,
                    (now < backoffUntil) ? "cached_backoff" : "cached_fresh");
        }
        try {
            // The attempt time is stored before the request so it is recorded even when
            // fetchSnapshot throws.
            recordRefreshAttempt(appContext, now);
            SnapshotInfo fetched = fetchSnapshot(token.trim(), now);
            // Caching before applying means cachedInfo, which the URL lookups use, already returns
            // the new snapshot when the selector is told about the route, because apply() updates
            // the in-memory preferences at once.
            cacheSnapshot(appContext, fetched, SOURCE_SERVER, now, "ok", "none", safeTrigger);
            // A successful fetch resets the failure count to zero and drops the backoff deadline,
            // so the next failure starts again at 15 s.
            clearRefreshBackoff(appContext);
            BetaRouteSelector.applyServerSelectedRoute(appContext, fetched.routeId, SOURCE_SERVER, "ok");
            AppDiagnosticsLogger.log(appContext, "live_route_snapshot.refresh result=ok"
                    + " source=" + SOURCE_SERVER
                    + " route_set_id=" + safeLabel(fetched.routeSetId, "unknown")
                    + " route_id=" + safeLabel(fetched.routeId, "unknown")
                    + " transport=" + safeLabel(fetched.transportId, "unknown")
                    + " versionCode=" + BuildConfig.VERSION_CODE
                    + " capabilities_sent=" + safeLabel(fetched.clientCapabilitiesSent, "none")
                    + " fallback_chain=" + safeLabel(fetched.fallbackChain, "none")
                    + " reject_reasons=" + safeLabel(fetched.policyRejectReasons, "none")
                    + " payload_logging=false");
            return RefreshResult.success(SOURCE_SERVER, fetched.routeId, "ok");
        } catch (Exception e) {
            recordRefreshFailure(appContext, now, e.getClass().getSimpleName());
            // Failure bookkeeping does not change freshness, so this finds the cache whenever it
            // is still within TTL, for instance a 120 s old snapshot with TTL 300 s that was too
            // old for the 45 s reuse window.
            SnapshotInfo cachedAfterFailure = cachedInfo(appContext, now, true);
            if (cachedAfterFailure != null) {
                // The snapshot is rewritten with its original fetchedAtMs so its age keeps
                // counting from the real fetch, while the source becomes cached_snapshot and the
                // error class is recorded.
                cacheSnapshot(appContext, cachedAfterFailure, SOURCE_CACHED,
                        cachedAfterFailure.fetchedAtMs, "cached_ok", e.getClass().getSimpleName(), safeTrigger);
                BetaRouteSelector.applyServerSelectedRoute(appContext, cachedAfterFailure.routeId, SOURCE_CACHED, "cached_ok");
                AppDiagnosticsLogger.log(appContext, "live_route_snapshot.refresh result=cached"
                        + " source=" + SOURCE_CACHED
                        + " route_set_id=" + safeLabel(cachedAfterFailure.routeSetId, "unknown")
                        + " route_id=" + safeLabel(cachedAfterFailure.routeId, "unknown")
                        + " error_class=" + safeLabel(e.getClass().getSimpleName(), "none")
                        + " payload_logging=false");
                return RefreshResult.success(SOURCE_CACHED, cachedAfterFailure.routeId, "cached_ok");
            }
            // No fresh cache is left, so the embedded bootstrap route is reported; the stale route
            // keys remain stored but cachedInfo ignores them because of their age.
            recordFallback(appContext, SOURCE_EMBEDDED, "server_snapshot_unavailable",
                    e.getClass().getSimpleName(), safeTrigger);
            Log.i(TAG, "Route snapshot unavailable; using embedded bootstrap route. error=" + e.getClass().getSimpleName());
            return RefreshResult.skipped(SOURCE_EMBEDDED, "server_snapshot_unavailable");
        }
    }

    /**
     * Returns the fresh cached route converted by SnapshotInfo.toRoute, or null when nothing is
     * cached or the snapshot has expired.
     */
    static BetaRouteManifest.Route cachedRecommendedRoute(Context context) {
        SnapshotInfo active = cachedInfo(context, System.currentTimeMillis(), true);
        return active == null ? null : active.toRoute();
    }

    /**
     * The snapshot answers only when its selected route id equals the requested one; any other id,
     * or a stale or missing cache, is looked up in BetaRouteManifest.
     */
    static BetaRouteManifest.Route cachedRouteForId(Context context, String routeId) {
        SnapshotInfo active = cachedInfo(context, System.currentTimeMillis(), true);
        if (active != null && routeId != null && routeId.equals(active.routeId)) {
            return active.toRoute();
        }
        return BetaRouteManifest.routeById(routeId);
    }

    /**
     * Returns the stored label without a freshness check, so it can name a snapshot whose TTL has
     * already passed.
     */
    static String currentRouteSource(Context context) {
        if (context == null) return SOURCE_EMBEDDED;
        return prefs(context).getString(KEY_ROUTE_SOURCE, SOURCE_EMBEDDED);
    }

    static String connectUrlForRoute(Context context, String routeId, boolean cronetH3, String fallbackConnectUrl) {
        SnapshotInfo active = cachedInfo(context, System.currentTimeMillis(), true);
        if (active == null || routeId == null || !routeId.equals(active.routeId)) return fallbackConnectUrl;
        String host = firstNonEmpty(active.host, active.ip, "");
        String path = firstNonEmpty(active.connectPath,
                cronetH3 ? "/_shal_lab/cronet-h3/connect" : "/_shal_lab/cronet-h2/connect", "");
        // As in parseSnapshot, a non-H3 route falls back to udp_port when it gives no tcp_port.
        int port = cronetH3 ? active.udpPort : firstPositive(active.tcpPort, active.udpPort);
        // Any missing host, port or path sends the caller back to its own fallbackConnectUrl
        // rather than producing a partial URL.
        if (host.isEmpty() || port <= 0 || path.isEmpty()) return fallbackConnectUrl;
        String authority = port == 443 ? host : host + ":" + port;
        return "https://" + authority + path;
    }

    static String connectIpEndpointForRoute(Context context, String routeId, String fallbackConnectUrl) {
        SnapshotInfo active = cachedInfo(context, System.currentTimeMillis(), true);
        if (active == null || routeId == null || !routeId.equals(active.routeId)) return fallbackConnectUrl;
        if (!("masque_h3".equalsIgnoreCase(active.transportFamily)
                || "connect_ip_masque".equalsIgnoreCase(active.transportId))) {
            return fallbackConnectUrl;
        }
        String host = firstNonEmpty(active.host, active.ip, "");
        // The last argument is a non-empty default, so path is never empty here and only host or
        // port can trigger the fallback below.
        String path = firstNonEmpty(active.connectPath, "/masque/connect-ip");
        int port = firstPositive(active.udpPort, active.tcpPort);
        if (host.isEmpty() || port <= 0 || path.isEmpty()) return fallbackConnectUrl;
        String authority = port == 443 ? host : host + ":" + port;
        return "https://" + authority + path;
    }

    /**
     * Builds a label from node, family and UDP port without exposing the host, e.g. node "n1",
     * transport connect_ip_masque and udp 18446 gives "n1_connect_ip_udp18446"; family "h2" with
     * no ports and no node gives "node_unknown_h2".
     */
    static String connectIpEndpointClassForRoute(Context context, String routeId) {
        SnapshotInfo active = cachedInfo(context, System.currentTimeMillis(), true);
        if (active == null || routeId == null || !routeId.equals(active.routeId)) {
            return "unknown_connect_ip_endpoint";
        }
        String selected = safeLabel(active.selectedNode, "node_unknown");
        int port = firstPositive(active.udpPort, active.tcpPort);
        String family = "masque_h3".equalsIgnoreCase(active.transportFamily)
                || "connect_ip_masque".equalsIgnoreCase(active.transportId)
                ? "connect_ip" : safeLabel(active.transportFamily, "route");
        return selected + "_" + family + (port > 0 ? "_udp" + port : "");
    }

    /**
     * SnapshotInfo keeps no egress lists, so this re-reads the stored response body and reparses
     * it; a null context, a blank id, a stale cache, a different route or any parse error all
     * yield the same missing expectation.
     */
    static ConnectIpFullIpv4TunnelController.EgressExpectation connectIpEgressExpectationForRoute(
            Context context,
            String routeId
    ) {
        if (context == null || routeId == null || routeId.trim().isEmpty()) {
            return ConnectIpFullIpv4TunnelController.EgressExpectation.missing(
                    "missing_expected_egress_metadata"
            );
        }
        Context appContext = context.getApplicationContext();
        SnapshotInfo active = cachedInfo(appContext, System.currentTimeMillis(), true);
        if (active == null || !routeId.equals(active.routeId)) {
            return ConnectIpFullIpv4TunnelController.EgressExpectation.missing(
                    "missing_expected_egress_metadata"
            );
        }
        try {
            String raw = prefs(appContext).getString(KEY_RAW_SNAPSHOT, "");
            // The stored body is the whole server response, so unwrapEnvelope runs again to reach
            // the inner snapshot, and for ed25519 envelopes this repeats the signature check; a
            // failure lands in the catch below.
            JSONObject envelope = new JSONObject(raw == null ? "" : raw);
            JSONObject snapshot = unwrapEnvelope(envelope).snapshot;
            return egressExpectationFromSnapshot(snapshot, routeId);
        } catch (Exception e) {
            Log.w(TAG, "connect_ip_expected_egress_parse_failed"
                    + " class=" + e.getClass().getSimpleName()
                    + " payload_logging=false");
            return ConnectIpFullIpv4TunnelController.EgressExpectation.missing(
                    "missing_expected_egress_metadata"
            );
        }
    }

    static String dnsUrlForRoute(Context context, String routeId, String connectUrl, String fallbackDnsUrl) {
        SnapshotInfo active = cachedInfo(context, System.currentTimeMillis(), true);
        if (active == null || routeId == null || !routeId.equals(active.routeId)
                || active.dnsPath == null || active.dnsPath.trim().isEmpty()) {
            return fallbackDnsUrl;
        }
        return replacePath(connectUrl, active.dnsPath, fallbackDnsUrl);
    }

    /**
     * A fresh matching route supplies its stored header settings, and blank values become "lab"
     * and "lab_debug" in the constructor; otherwise the lab default profile is used.
     */
    static RouteTrafficProfile trafficProfileForRoute(Context context, String routeId, boolean cronetH3) {
        SnapshotInfo active = cachedInfo(context, System.currentTimeMillis(), true);
        if (active == null || routeId == null || !routeId.equals(active.routeId)) {
            return RouteTrafficProfile.labDefault(cronetH3);
        }
        return new RouteTrafficProfile(active.uaPolicy, active.headerProfileId, active.labHeadersEnabled);
    }

    /**
     * Builds a flat report straight from stored preferences without the freshness gate of
     * cachedInfo, so stale values still appear; with a null context every field takes its default.
     * Any exception stops filling and returns the fields written so far.
     */
    static JSONObject diagnosticsSnapshot(Context context) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences p = context == null ? null : prefs(context);
            long now = System.currentTimeMillis();
            long fetchedAt = p == null ? 0L : p.getLong(KEY_FETCHED_AT_MS, 0L);
            long ttl = p == null ? DEFAULT_TTL_SECONDS : p.getLong(KEY_TTL_SECONDS, DEFAULT_TTL_SECONDS);
            // Whole seconds by integer division, e.g. 125 500 ms gives 125; -1 marks a snapshot
            // that was never fetched.
            long ageSec = fetchedAt <= 0L ? -1L : Math.max(0L, (now - fetchedAt) / 1000L);
            out.put("route_source", p == null ? SOURCE_EMBEDDED : p.getString(KEY_ROUTE_SOURCE, SOURCE_EMBEDDED));
            out.put("server_route_set_id", p == null ? "" : p.getString(KEY_ROUTE_SET_ID, ""));
            out.put("server_snapshot_age_seconds", ageSec);
            out.put("server_snapshot_ttl_seconds", ttl);
            out.put("server_recommended_route_id", p == null ? "" : p.getString(KEY_RECOMMENDED_ROUTE_ID, ""));
            out.put("selected_route_id", p == null ? "" : p.getString(KEY_SELECTED_ROUTE_ID, ""));
            out.put("selected_transport_id", p == null ? "" : p.getString(KEY_TRANSPORT_ID, ""));
            // Host, paths and authority are reported through safeHost, pathClass and
            // authorityClass, so only a few recognised values appear as written and the rest
            // become class labels.
            out.put("route_endpoint_host", p == null ? "" : safeHost(p.getString(KEY_ENDPOINT_HOST, "")));
            out.put("route_udp_port", p == null ? 0 : p.getInt(KEY_UDP_PORT, 0));
            out.put("route_tcp_port", p == null ? 0 : p.getInt(KEY_TCP_PORT, 0));
            out.put("route_connect_path_class", p == null ? "none" : pathClass(p.getString(KEY_CONNECT_PATH, "")));
            out.put("route_dns_path_class", p == null ? "none" : pathClass(p.getString(KEY_DNS_PATH, "")));
            out.put("route_echo_path_class", p == null ? "none" : pathClass(p.getString(KEY_ECHO_PATH, "")));
            out.put("route_authority_class", p == null ? "none" : authorityClass(p.getString(KEY_AUTHORITY, "")));
            out.put("fallback_reason", p == null ? "none" : p.getString(KEY_FALLBACK_REASON, "none"));
            out.put("snapshot_validation_result", p == null ? "not_loaded" : p.getString(KEY_VALIDATION, "not_loaded"));
            out.put("route_profile_version", p == null ? 0 : p.getInt(KEY_ROUTE_PROFILE_VERSION, 0));
            out.put("protocol_profile_version", p == null ? 0 : p.getInt(KEY_PROTOCOL_PROFILE_VERSION, 0));
            out.put("transport_family", p == null ? "" : p.getString(KEY_TRANSPORT_FAMILY, ""));
            out.put("admission_result", p == null ? "not_loaded" : p.getString(KEY_ADMISSION_RESULT, "not_loaded"));
            out.put("admission_reject_reason", p == null ? "none" : p.getString(KEY_ADMISSION_REJECT_REASON, "none"));
            out.put("endpoint_metadata_complete", p != null && p.getBoolean(KEY_ENDPOINT_METADATA_COMPLETE, false));
            out.put("connect_path_source", p == null ? "none" : p.getString(KEY_CONNECT_PATH_SOURCE, "none"));
            out.put("dns_path_source", p == null ? "none" : p.getString(KEY_DNS_PATH_SOURCE, "none"));
            out.put("echo_path_source", p == null ? "none" : p.getString(KEY_ECHO_PATH_SOURCE, "none"));
            out.put("ua_policy", p == null ? "lab" : p.getString(KEY_UA_POLICY, "lab"));
            out.put("header_profile_id", p == null ? "lab_debug" : p.getString(KEY_HEADER_PROFILE_ID, "lab_debug"));
            out.put("lab_headers_enabled", p == null || p.getBoolean(KEY_LAB_HEADERS_ENABLED, true));
            out.put("fallback_allowed", p != null && p.getBoolean(KEY_FALLBACK_ALLOWED, false));
            out.put("fallback_route_id", p == null ? "" : p.getString(KEY_FALLBACK_ROUTE_ID, ""));
            out.put("node4_protected_flag", p == null || p.getBoolean(KEY_NODE4_PROTECTED_FLAG, true));
            // Freshness here compares whole seconds of age with the stored TTL and needs a
            // recorded fetch time.
            out.put("snapshot_fresh", fetchedAt > 0L && ageSec >= 0L && ageSec <= ttl);
            out.put("last_error_class", p == null ? "none" : p.getString(KEY_LAST_ERROR_CLASS, "none"));
            out.put("last_refresh_trigger", p == null ? "" : p.getString(KEY_LAST_REFRESH_TRIGGER, ""));
            out.put("route_envelope_mode", p == null ? "legacy_plain_snapshot" : p.getString(KEY_ENVELOPE_MODE, "legacy_plain_snapshot"));
            out.put("route_envelope_kid", p == null ? "" : p.getString(KEY_ENVELOPE_KID, ""));
            out.put("route_snapshot_version", p == null ? 0 : p.getInt(KEY_SNAPSHOT_VERSION, 0));
            out.put("route_policy_epoch", p == null ? 0 : p.getInt(KEY_POLICY_EPOCH, 0));
            out.put("snapshot_signature_result", p == null ? "not_loaded" : p.getString(KEY_SIGNATURE_RESULT, "not_loaded"));
            out.put("snapshot_signature_provider", p == null ? "not_loaded" : p.getString(KEY_SIGNATURE_PROVIDER, "not_loaded"));
            out.put("snapshot_decryption_result", p == null ? "not_loaded" : p.getString(KEY_DECRYPTION_RESULT, "not_loaded"));
            out.put("snapshot_nonce_seen", p != null && p.getBoolean(KEY_NONCE_SEEN, false));
            out.put("route_allocation_primary", p == null ? "" : p.getString(KEY_ALLOCATION_PRIMARY, ""));
            out.put("route_allocation_backup_count", p == null ? 0 : p.getInt(KEY_ALLOCATION_BACKUP_COUNT, 0));
            out.put("route_policy_version", p == null ? "" : p.getString(KEY_ROUTE_POLICY_VERSION, ""));
            out.put("fallback_chain", p == null ? "" : p.getString(KEY_FALLBACK_CHAIN, ""));
            out.put("candidate_route_ids", p == null ? "" : p.getString(KEY_CANDIDATE_ROUTE_IDS, ""));
            out.put("policy_reject_reasons", p == null ? "" : p.getString(KEY_POLICY_REJECT_REASONS, ""));
            out.put("client_capabilities_sent", p == null ? "" : p.getString(KEY_CLIENT_CAPABILITIES_SENT, ""));
            out.put("selected_node", p == null ? "" : p.getString(KEY_SELECTED_NODE, ""));
            out.put("selected_endpoint", p == null ? "" : p.getString(KEY_SELECTED_ENDPOINT_SUMMARY, ""));
            // Goes through connectIpEgressExpectationForRoute, so the counts depend on the cache
            // still being fresh and the stored body reparsing.
            ConnectIpFullIpv4TunnelController.EgressExpectation expectedEgress =
                    p == null
                            ? null
                            : connectIpEgressExpectationForRoute(
                                    context,
                                    p.getString(KEY_SELECTED_ROUTE_ID, "")
                            );
            out.put("expected_egress_ipv4_count", expectedEgress == null ? 0 : expectedEgress.expectedIpv4Count());
            out.put("expected_egress_ipv6_count", expectedEgress == null ? 0 : expectedEgress.expectedIpv6Count());
            out.put("route_token_present", p != null && p.getBoolean(KEY_ROUTE_TOKEN_PRESENT, false));
            out.put("route_token_validation_result", p == null ? "not_loaded" : p.getString(KEY_ROUTE_TOKEN_VALIDATION_RESULT, "not_loaded"));
            out.put("least_privilege_routes_count", p == null ? 0 : p.getInt(KEY_LEAST_PRIVILEGE_ROUTES_COUNT, 0));
            out.put("canonical_payload_hash", p == null ? "" : p.getString(KEY_CANONICAL_PAYLOAD_HASH, ""));
            out.put("last_refresh_attempt_ms", p == null ? 0L : p.getLong(KEY_LAST_REFRESH_ATTEMPT_MS, 0L));
            out.put("refresh_backoff_active", p != null && now < p.getLong(KEY_REFRESH_BACKOFF_UNTIL_MS, 0L));
            out.put("refresh_failure_count", p == null ? 0 : p.getInt(KEY_REFRESH_FAILURE_COUNT, 0));
            // Reads the same preference key as snapshot_signature_result.
            out.put("signature_validation", p == null ? "not_loaded" : p.getString(KEY_SIGNATURE_RESULT, "not_loaded"));
            out.put("payload_logged", false);
        } catch (Exception ignored) {
        }
        return out;
    }

    static void enableDebugNode6Override(Context context) {
    }

    static void enableDebugNode2DualStackOverride(Context context) {
    }

    /**
     * Removes the override flags for both node6 and dual-stack overrides; the cached snapshot and
     * route keys are removed too only when the stored source or selected route belongs to an
     * override, so an ordinary server snapshot survives. All removals are applied in one edit.
     */
    static void clearDebugNode6Override(Context context) {
        if (context == null) return;
        SharedPreferences p = prefs(context.getApplicationContext());
        SharedPreferences.Editor edit = p.edit()
                .remove(KEY_DEBUG_NODE6_OVERRIDE_ENABLED)
                .remove(KEY_DEBUG_NODE6_OVERRIDE_UNTIL_MS)
                .remove(KEY_DEBUG_NODE2_DUALSTACK_OVERRIDE_ENABLED)
                .remove(KEY_DEBUG_NODE2_DUALSTACK_OVERRIDE_UNTIL_MS);
        // These reads see the values from before the pending removals, because the editor has not
        // been applied yet.
        String source = p.getString(KEY_ROUTE_SOURCE, "");
        String selected = p.getString(KEY_SELECTED_ROUTE_ID, "");
        if (SOURCE_DEBUG_NODE6_OVERRIDE.equals(source)
                || SOURCE_DEBUG_NODE2_DUALSTACK_OVERRIDE.equals(source)
                || NODE6_ROUTE_ID.equals(selected)
                || NODE2_DUALSTACK_ROUTE_ID.equals(selected)) {
            edit.remove(KEY_RAW_SNAPSHOT)
                .remove(KEY_FETCHED_AT_MS)
                .remove(KEY_ROUTE_SOURCE)
                .remove(KEY_ROUTE_SET_ID)
                .remove(KEY_TTL_SECONDS)
                .remove(KEY_RECOMMENDED_ROUTE_ID)
                .remove(KEY_SELECTED_ROUTE_ID)
                .remove(KEY_TRANSPORT_ID)
                .remove(KEY_ENDPOINT_HOST)
                .remove(KEY_ENDPOINT_IP)
                .remove(KEY_UDP_PORT)
                .remove(KEY_TCP_PORT)
                .remove(KEY_CONNECT_PATH)
                .remove(KEY_DNS_PATH)
                .remove(KEY_ECHO_PATH)
                .remove(KEY_TRANSPORT_FAMILY)
                .remove(KEY_ROUTE_POLICY_VERSION)
                .remove(KEY_FALLBACK_CHAIN)
                .remove(KEY_CANDIDATE_ROUTE_IDS)
                .remove(KEY_POLICY_REJECT_REASONS)
                .remove(KEY_SELECTED_NODE)
                .remove(KEY_SELECTED_ENDPOINT_SUMMARY);
        }
        edit.apply();
        AppDiagnosticsLogger.log(context, "live_route_snapshot.debug_node6_override enabled=false payload_logging=false");
    }

    // Local debug overrides are disabled in this build.
    private static SnapshotInfo debugNode6OverrideInfo(Context context, long now) {
        return null;
    }

    private static SnapshotInfo debugNode2DualStackOverrideInfo(Context context, long now) {
        return null;
    }

    /**
     * Performs one authenticated GET and returns the parsed snapshot, throwing on any transport,
     * HTTP, envelope or validation problem. Application id and capabilities are URL-encoded;
     * version code and envelope version 2 are sent as they are.
     */
    private static SnapshotInfo fetchSnapshot(String token, long nowMs) throws Exception {
        String url = API_BASE + SNAPSHOT_PATH
                + "?platform=android"
                + "&version_code=" + BuildConfig.VERSION_CODE
                + "&envelope_version=2"
                + "&package=" + URLEncoder.encode(BuildConfig.APPLICATION_ID, "UTF-8")
                + "&capabilities=" + URLEncoder.encode(CLIENT_CAPABILITIES, "UTF-8");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            // For a non-2xx code the error stream is still read through readBounded before
            // throwing, and the exception message carries the code, e.g. "snapshot_http_503".
            int code = conn.getResponseCode();
            String body = readBounded(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code < 200 || code >= 300) {
                throw new IOException("snapshot_http_" + code);
            }
            JSONObject root = new JSONObject(body);
            // A missing "ok" field counts as true; only an explicit false rejects the body.
            if (!root.optBoolean("ok", true)) {
                throw new IOException("snapshot_not_ok");
            }
            EnvelopeInfo envelope = unwrapEnvelope(root);
            // A body without route_envelope is unwrapped as a legacy snapshot, which is accepted
            // only when the application id ends with ".lab"; other builds throw
            // snapshot_signature_missing.
            if ("lab_placeholder_legacy".equals(envelope.signatureResult)
                    && !BuildConfig.APPLICATION_ID.endsWith(".lab")) {
                throw new IllegalArgumentException("snapshot_signature_missing");
            }
            // The full response body is passed on as rawBody and becomes what cacheSnapshot stores
            // and what the egress lookup reparses.
            return parseSnapshot(envelope.snapshot, body, nowMs, envelope);
        } finally {
            // The connection is released whether parsing succeeds or throws.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Accepts three shapes: no route_envelope gives a legacy result holding the "snapshot" object
     * or the root itself; a route_envelope whose mode starts with "plaintext_lab" is checked and
     * unwrapped; any other mode throws snapshot_encryption_unsupported.
     */
    private static EnvelopeInfo unwrapEnvelope(JSONObject root) throws Exception {
        if (root == null) throw new IllegalArgumentException("snapshot_missing");
        JSONObject routeEnvelope = root.optJSONObject("route_envelope");
        if (routeEnvelope == null) {
            JSONObject legacy = root.optJSONObject("snapshot");
            return EnvelopeInfo.legacy(legacy == null ? root : legacy);
        }
        // "mode" wins over "encryption_mode"; when both are blank the default "unknown" then fails
        // the prefix check.
        String mode = firstNonEmpty(
                routeEnvelope.optString("mode", ""),
                routeEnvelope.optString("encryption_mode", ""),
                "unknown");
        String modeLower = mode.toLowerCase(Locale.ROOT);
        if (!modeLower.startsWith("plaintext_lab")) {
            throw new IllegalArgumentException("snapshot_encryption_unsupported");
        }
        JSONObject plaintext = routeEnvelope.optJSONObject("plaintext");
        if (plaintext == null) throw new IllegalArgumentException("snapshot_plaintext_missing");
        // The nonce inside plaintext wins over the envelope's; an envelope with neither is
        // rejected.
        String nonce = firstNonEmpty(
                plaintext.optString("nonce", ""),
                routeEnvelope.optString("nonce", ""));
        if (nonce.isEmpty()) throw new IllegalArgumentException("snapshot_nonce_missing");
        JSONObject metadata = routeEnvelope.optJSONObject("signature_metadata");
        // Key id order is envelope kid, then metadata key_id, then "lab-placeholder", which
        // differs from SNAPSHOT_SIGNING_KID, so an ed25519 envelope without a key id fails the kid
        // check.
        String kid = firstNonEmpty(
                routeEnvelope.optString("kid", ""),
                metadata == null ? "" : metadata.optString("key_id", ""),
                "lab-placeholder");
        String signingMode = firstNonEmpty(
                plaintext.optString("signing_mode", ""),
                metadata == null ? "" : metadata.optString("alg", ""),
                "lab_placeholder");
        // The envelope-level signature wins over one inside plaintext.
        String signature = firstNonEmpty(
                routeEnvelope.optString("server_signature", ""),
                plaintext.optString("server_signature", ""));
        String signatureResult;
        String signatureProvider = "lab_placeholder";
        String canonicalHash = "";
        // Ed25519 is chosen when either the plaintext signing_mode or the metadata alg says so.
        // The order matters: kid check, canonical form of plaintext, optional declared hash
        // comparison, then signature verification over the canonical string.
        if ("ed25519".equalsIgnoreCase(signingMode) || "ed25519".equalsIgnoreCase(metadata == null ? "" : metadata.optString("alg", ""))) {
            if (!SNAPSHOT_SIGNING_KID.equals(kid)) throw new IllegalArgumentException("snapshot_signature_kid_unknown");
            String canonical = canonicalJsonForSigning(plaintext);
            canonicalHash = sha256Hex(canonical);
            String declaredHash = metadata == null ? "" : metadata.optString("canonical_payload_sha256", "");
            // The declared hash is optional; when present it must match the computed hex digest,
            // ignoring case.
            if (!declaredHash.isEmpty() && !declaredHash.equalsIgnoreCase(canonicalHash)) {
                throw new IllegalArgumentException("snapshot_canonical_hash_mismatch");
            }
            Ed25519VerifyResult verify = verifyEd25519(signature, canonical);
            if (!verify.valid) throw new IllegalArgumentException("snapshot_signature_invalid");
            signatureResult = "ed25519_valid";
            signatureProvider = verify.provider;
        } else if (signingMode.toLowerCase(Locale.ROOT).contains("placeholder")
                && !signature.trim().isEmpty()
                && BuildConfig.APPLICATION_ID.endsWith(".lab")) {
            signatureResult = "lab_placeholder_accepted";
        } else {
            // Reached for unknown signing modes and for placeholder envelopes outside lab builds.
            throw new IllegalArgumentException("snapshot_signature_invalid");
        }
        // The allocation's primary id and backup count are kept only as summary values for
        // diagnostics.
        JSONObject allocation = plaintext.optJSONObject("allocation");
        String allocationPrimary = allocation == null ? "" : allocation.optString("primary_route_id", "");
        int allocationBackupCount = 0;
        if (allocation != null) {
            JSONArray backups = allocation.optJSONArray("backup_route_ids");
            allocationBackupCount = backups == null ? 0 : backups.length();
        }
        // snapshot_version in plaintext wins, then the envelope's envelope_version, then 2; the
        // decryption label is fixed at "plaintext_lab" and nonceSeen is true because a nonce was
        // required above.
        return new EnvelopeInfo(
                plaintext,
                mode,
                kid,
                plaintext.optInt("snapshot_version", routeEnvelope.optInt("envelope_version", 2)),
                plaintext.optInt("policy_epoch", 0),
                signatureResult,
                signatureProvider,
                "plaintext_lab",
                nonce,
                true,
                allocationPrimary,
                allocationBackupCount,
                canonicalHash);
    }

    /**
     * Validates the selected route in a fixed order, throwing IllegalArgumentException with a
     * message naming the first failed check, and returns a SnapshotInfo stamped with nowMs only
     * when every check passes.
     */
    private static SnapshotInfo parseSnapshot(JSONObject root, String rawBody, long nowMs, EnvelopeInfo envelope) throws Exception {
        if (root == null) throw new IllegalArgumentException("snapshot_missing");
        int snapshotVersion = root.optInt("snapshot_version", 0);
        if (snapshotVersion < 1) {
            throw new IllegalArgumentException("snapshot_version_invalid");
        }
        // The TTL is clamped to 60..3600 s: missing or 0 gives 300, 30 gives 60, 7200 gives 3600.
        long ttlSeconds = root.optLong("ttl_seconds", DEFAULT_TTL_SECONDS);
        if (ttlSeconds <= 0L) ttlSeconds = DEFAULT_TTL_SECONDS;
        ttlSeconds = Math.min(Math.max(ttlSeconds, 60L), 3600L);
        JSONObject allocation = root.optJSONObject("allocation");
        // The route id comes from selected_route, then allocation.primary_route_id, then
        // recommended_route_id, then default_route_id; firstNonEmpty trims the result.
        String routeId = firstNonEmpty(
                root.optString("selected_route", ""),
                allocation == null ? "" : allocation.optString("primary_route_id", ""),
                root.optString("recommended_route_id", ""),
                root.optString("default_route_id", ""),
                "");
        if (routeId.isEmpty()) throw new IllegalArgumentException("recommended_route_missing");
        JSONArray routes = root.optJSONArray("routes");
        int routeGraphSize = routes == null ? 0 : routes.length();
        // Version 2 and later snapshots may list at most three routes and the chosen id must be
        // assigned in the allocation; version 1 snapshots skip both checks.
        if (snapshotVersion >= 2 && routeGraphSize > 3) {
            throw new IllegalArgumentException("broad_route_graph_rejected");
        }
        if (snapshotVersion >= 2 && !routeAssigned(allocation, routeId)) {
            throw new IllegalArgumentException("route_not_assigned");
        }
        // A route that does not state enabled counts as disabled, because optBoolean defaults to
        // false here.
        JSONObject route = findRoute(routes, routeId);
        if (route == null || !route.optBoolean("enabled", false)) {
            throw new IllegalArgumentException(route == null ? "recommended_route_missing_in_routes" : "route_disabled");
        }
        String transportId = route.optString("transport_id", "");
        // transport_family wins; otherwise it is derived from the transport id, and the pair must
        // then match one of the four combinations in supportedTransportFamily.
        String transportFamily = firstNonEmpty(
                route.optString("transport_family", ""),
                transportFamilyFromTransportId(transportId));
        if (!supportedTransportFamily(transportFamily, transportId)) {
            throw new IllegalArgumentException("unsupported_transport_family");
        }
        // A missing or empty platforms list rejects the route; "android" must be listed, in any
        // letter case.
        if (!platformAllowed(route.optJSONArray("platforms"), "android")) {
            throw new IllegalArgumentException("platform_not_allowed");
        }
        // A zero bound means no limit, and the route's minimum wins over the root's. Example:
        // version code 40 with min 42 throws client_version_too_low.
        int minVersion = route.optInt("min_client_version_code", root.optInt("client_min_version_code", 0));
        int maxVersion = route.optInt("max_client_version_code", 0);
        if (minVersion > 0 && BuildConfig.VERSION_CODE < minVersion) throw new IllegalArgumentException("client_version_too_low");
        if (maxVersion > 0 && BuildConfig.VERSION_CODE > maxVersion) throw new IllegalArgumentException("client_version_too_high");
        JSONObject admission = route.optJSONObject("admission");
        // A missing admission object or state means allowed; any other state, e.g. "paused",
        // throws with message "admission_paused".
        String admissionState = admission == null ? "allowed" : admission.optString("state", "allowed");
        if (!"allowed".equalsIgnoreCase(admissionState)) {
            throw new IllegalArgumentException("admission_" + safeLabel(admissionState, "denied"));
        }
        // A route without protocol_profile_version is treated as version 1.
        int protocolProfileVersion = route.optInt("protocol_profile_version", 1);
        if (protocolProfileVersion < MIN_PROTOCOL_PROFILE_VERSION
                || protocolProfileVersion > MAX_PROTOCOL_PROFILE_VERSION) {
            throw new IllegalArgumentException("unsupported_protocol_profile_version");
        }
        JSONObject endpoint = route.optJSONObject("endpoint");
        if (endpoint == null) throw new IllegalArgumentException("endpoint_missing");
        String host = endpoint.optString("host", "");
        String ip = endpoint.optString("ip", "");
        int udpPort = endpoint.optInt("udp_port", 0);
        int tcpPort = endpoint.optInt("tcp_port", 0);
        String connectPath = endpoint.optString("connect_path", "");
        // H3 routes use only the UDP port, others prefer TCP then UDP. Example: an H3 route with
        // udp 0 and tcp 443 has effective port 0 and throws endpoint_metadata_missing.
        int effectivePort = isCronetH3Transport(transportFamily, transportId) ? udpPort : firstPositive(tcpPort, udpPort);
        if (firstNonEmpty(host, ip, "").isEmpty() || effectivePort <= 0 || connectPath.isEmpty()) {
            throw new IllegalArgumentException("endpoint_metadata_missing");
        }
        JSONObject httpProfile = route.optJSONObject("http_profile");
        JSONObject fallback = route.optJSONObject("fallback");
        JSONObject safety = route.optJSONObject("safety");
        String dnsPath = endpoint.optString("dns_path", "");
        String echoPath = endpoint.optString("echo_path", "");
        String rawRouteToken = route.optString("route_token", "");
        // A route counts as carrying a token when route_token is non-blank or route_token_present
        // is true; the token value itself is not kept.
        String rawRouteTokenPresent = route.optBoolean("route_token_present", false) ? "true" : "";
        boolean routeTokenPresent = !firstNonEmpty(rawRouteToken, rawRouteTokenPresent).isEmpty();
        String routeSetId = root.optString("route_set_id", "");
        String healthPath = endpoint.optString("health_path", "");
        String authority = endpoint.optString("authority", "");
        String sni = endpoint.optString("sni", "");
        String certTrustMode = endpoint.optString("cert_trust_mode", "");
        String uaPolicy = httpProfile == null ? "lab" : httpProfile.optString("user_agent_policy", "lab");
        String headerProfileId = httpProfile == null ? "lab_debug" : httpProfile.optString("header_profile_id", "lab_debug");
        boolean labHeadersEnabled = httpProfile == null || httpProfile.optBoolean("send_lab_headers", true);
        boolean fallbackAllowed = fallback != null && fallback.optBoolean("fallback_allowed", false);
        String fallbackRouteId = fallback == null ? "" : fallback.optString("fallback_route_id", "");
        boolean node4ProtectedFlag = safety == null || safety.optBoolean("node4_protected", true);
        // Admission and endpoint completeness are fixed values here because every failing case has
        // already thrown above.
        String admissionResult = "allowed";
        String admissionRejectReason = "none";
        boolean endpointMetadataComplete = !connectPath.isEmpty() && effectivePort > 0 && !firstNonEmpty(host, ip, "").isEmpty();
        String connectPathSource = "server_snapshot";
        // "compat_derived" marks a route without its own DNS path.
        String dnsPathSource = dnsPath.isEmpty() ? "compat_derived" : "server_snapshot";
        String echoPathSource = echoPath.isEmpty() ? "none" : "server_snapshot";
        // Only presence of a token is recorded; no token check runs.
        String tokenValidation = !routeTokenPresent ? "missing" : "placeholder_not_enforced";
        // The count is simply the size of the routes array.
        int leastPrivilegeRoutesCount = routeGraphSize;
        String routePolicyVersion = root.optString("route_policy_version", "");
        String fallbackChain = joinStringArray(root.optJSONArray("fallback_chain"));
        String candidateRouteIds = summarizeCandidateRouteIds(root);
        String policyRejectReasons = summarizeRejectReasons(root);
        String selectedNode = safeLabel(root.optString("selected_node", ""), "");
        String selectedEndpointSummary = summarizeSelectedEndpoint(root.optJSONObject("selected_endpoint"));
        String clientCapabilitiesSent = CLIENT_CAPABILITIES;
        return new SnapshotInfo(
                rawBody,
                routeSetId,
                ttlSeconds,
                nowMs,
                routeId,
                transportId,
                transportFamily,
                protocolProfileVersion,
                host,
                ip,
                udpPort,
                tcpPort,
                connectPath,
                dnsPath,
                echoPath,
                healthPath,
                authority,
                sni,
                certTrustMode,
                uaPolicy,
                headerProfileId,
                labHeadersEnabled,
                fallbackAllowed,
                fallbackRouteId,
                node4ProtectedFlag,
                admissionResult,
                admissionRejectReason,
                endpointMetadataComplete,
                connectPathSource,
                dnsPathSource,
                echoPathSource,
                envelope,
                routeTokenPresent,
                tokenValidation,
                leastPrivilegeRoutesCount,
                routePolicyVersion,
                fallbackChain,
                candidateRouteIds,
                policyRejectReasons,
                clientCapabilitiesSent,
                selectedNode,
                selectedEndpointSummary);
    }

    /**
     * Joins at most 12 non-empty candidate route ids, sanitized by safeLabel, with '|'; entries
     * without a route_id are skipped and do not count toward the limit. Example: ids "a", blank,
     * "b" give "a|b".
     */
    private static String summarizeCandidateRouteIds(JSONObject root) {
        JSONArray candidates = root == null ? null : root.optJSONArray("candidate_routes");
        if (candidates == null || candidates.length() == 0) return "";
        StringBuilder out = new StringBuilder();
        int emitted = 0;
        for (int i = 0; i < candidates.length() && emitted < 12; i++) {
            JSONObject candidate = candidates.optJSONObject(i);
            String routeId = candidate == null ? "" : safeLabel(candidate.optString("route_id", ""), "");
            if (routeId.isEmpty()) continue;
            if (out.length() > 0) out.append('|');
            out.append(routeId);
            emitted++;
        }
        return out.toString();
    }

    /**
     * Same rule as for candidates, for plain string arrays: blank or missing entries are skipped,
     * at most 12 values are joined with '|', and null or empty input gives "".
     */
    private static String joinStringArray(JSONArray array) {
        if (array == null || array.length() == 0) return "";
        StringBuilder out = new StringBuilder();
        int emitted = 0;
        for (int i = 0; i < array.length() && emitted < 12; i++) {
            String value = safeLabel(array.optString(i, ""), "");
            if (value.isEmpty()) continue;
            if (out.length() > 0) out.append('|');
            out.append(value);
            emitted++;
        }
        return out.toString();
    }

    /**
     * Sorts the sanitized reason keys and emits at most 12 of them as key=values separated by ';',
     * each value list joined with '|'. Example: {"b":["z"],"a":["x","y"]} gives "a=x|y;b=z".
     */
    private static String summarizeRejectReasons(JSONObject root) {
        JSONObject reasons = root == null ? null : root.optJSONObject("reject_reasons");
        if (reasons == null || reasons.length() == 0) return "";
        JSONArray names = reasons.names();
        if (names == null || names.length() == 0) return "";
        ArrayList<String> keys = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            String key = safeLabel(names.optString(i, ""), "");
            if (!key.isEmpty()) keys.add(key);
        }
        Collections.sort(keys);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < keys.size() && i < 12; i++) {
            String key = keys.get(i);
            if (out.length() > 0) out.append(';');
            out.append(key).append('=').append(joinStringArray(reasons.optJSONArray(key)));
        }
        return out.toString();
    }

    /**
     * Builds node/family/host:port from whichever parts are present, e.g.
     * "n1/connect_ip/h.example:443"; with only a port it gives "host_unknown:443". Family falls
     * back from family to endpoint_family to type, and port from port to udp_port.
     */
    private static String summarizeSelectedEndpoint(JSONObject selected) {
        if (selected == null) return "";
        String nodeId = safeLabel(selected.optString("node_id", ""), "");
        String family = safeLabel(firstNonEmpty(
                selected.optString("family", ""),
                selected.optString("endpoint_family", ""),
                selected.optString("type", "")), "");
        String host = safeLabel(selected.optString("host", ""), "");
        int port = selected.optInt("port", selected.optInt("udp_port", 0));
        StringBuilder out = new StringBuilder();
        if (!nodeId.isEmpty()) out.append(nodeId);
        if (!family.isEmpty()) {
            if (out.length() > 0) out.append('/');
            out.append(family);
        }
        if (!host.isEmpty() || port > 0) {
            if (out.length() > 0) out.append('/');
            out.append(host.isEmpty() ? "host_unknown" : host);
            if (port > 0) out.append(':').append(port);
        }
        return out.toString();
    }

    /**
     * Test hook reaching the same extraction as the cached-snapshot path.
     */
    static ConnectIpFullIpv4TunnelController.EgressExpectation egressExpectationForTest(
            JSONObject snapshot,
            String routeId
    ) {
        return egressExpectationFromSnapshot(snapshot, routeId);
    }

    /**
     * Collects expected egress values from the matching route's endpoint first and then from the
     * top-level selected_endpoint, merging each list; a missing route or endpoint only removes
     * that source.
     */
    private static ConnectIpFullIpv4TunnelController.EgressExpectation egressExpectationFromSnapshot(
            JSONObject snapshot,
            String routeId
    ) {
        if (snapshot == null || routeId == null || routeId.trim().isEmpty()) {
            return ConnectIpFullIpv4TunnelController.EgressExpectation.missing(
                    "missing_expected_egress_metadata"
            );
        }
        JSONObject route = findRoute(snapshot.optJSONArray("routes"), routeId);
        JSONObject endpoint = route == null ? null : route.optJSONObject("endpoint");
        JSONObject selected = snapshot.optJSONObject("selected_endpoint");
        ArrayList<String> ipv4 = expectedValues(
                endpoint == null ? null : endpoint.optJSONArray("expected_egress_ipv4"),
                selected == null ? null : selected.optJSONArray("expected_egress_ipv4")
        );
        ArrayList<String> ipv6 = expectedValues(
                endpoint == null ? null : endpoint.optJSONArray("expected_egress_ipv6"),
                selected == null ? null : selected.optJSONArray("expected_egress_ipv6")
        );
        ArrayList<String> ipv6Prefixes = expectedValues(
                endpoint == null ? null : endpoint.optJSONArray("expected_egress_ipv6_prefixes"),
                selected == null ? null : selected.optJSONArray("expected_egress_ipv6_prefixes")
        );
        return ConnectIpFullIpv4TunnelController.EgressExpectation.fromSnapshot(ipv4, ipv6, ipv6Prefixes);
    }

    /**
     * Order is kept: values from the first array come first, and a value already collected is not
     * added again from the second.
     */
    private static ArrayList<String> expectedValues(JSONArray first, JSONArray second) {
        ArrayList<String> out = new ArrayList<>();
        appendExpectedValues(out, first);
        appendExpectedValues(out, second);
        return out;
    }

    /**
     * Values are trimmed; empty values, values longer than 96 characters and duplicates are
     * dropped.
     */
    private static void appendExpectedValues(ArrayList<String> out, JSONArray values) {
        if (values == null) return;
        for (int i = 0; i < values.length(); i++) {
            String value = values.optString(i, "").trim();
            if (!value.isEmpty() && value.length() <= 96 && !out.contains(value)) {
                out.add(value);
            }
        }
    }

    /**
     * Returns the first route whose route_id equals routeId exactly; callers pass a non-null id,
     * since a null one would throw inside equals.
     */
    private static JSONObject findRoute(JSONArray routes, String routeId) {
        if (routes == null) return null;
        for (int i = 0; i < routes.length(); i++) {
            JSONObject candidate = routes.optJSONObject(i);
            if (candidate != null && routeId.equals(candidate.optString("route_id", ""))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Production path: the bundled key and platform verification first.
     */
    private static Ed25519VerifyResult verifyEd25519(String sigB64, String message) throws Exception {
        return verifyEd25519WithPublicKey(SNAPSHOT_ED25519_PUBLIC_KEY_B64, sigB64, message, false);
    }

    /**
     * Test hook that can take a different key and can skip the platform verifier to exercise the
     * bundled one.
     */
    static Ed25519VerifyResult verifyEd25519ForTest(
            String publicKeyB64,
            String sigB64,
            String message,
            boolean forceBundledCompat
    ) throws Exception {
        return verifyEd25519WithPublicKey(publicKeyB64, sigB64, message, forceBundledCompat);
    }

    /**
     * A missing signature or wrong decoded lengths return an invalid result rather than throwing,
     * while malformed base64 throws IllegalArgumentException from the decoder. The platform
     * verifier is tried first and its answer is final; only NoSuchAlgorithmException falls through
     * to the bundled verifier, whose result records that exception's class name.
     */
    private static Ed25519VerifyResult verifyEd25519WithPublicKey(
            String publicKeyB64,
            String sigB64,
            String message,
            boolean forceBundledCompat
    ) throws Exception {
        if (sigB64 == null || sigB64.trim().isEmpty() || message == null) {
            return Ed25519VerifyResult.invalid("none", "missing_signature");
        }
        byte[] publicKey = Base64.getDecoder().decode(publicKeyB64);
        byte[] signature = Base64.getDecoder().decode(sigB64);
        if (publicKey.length != 32) return Ed25519VerifyResult.invalid("none", "invalid_public_key_length");
        if (signature.length != 64) return Ed25519VerifyResult.invalid("none", "invalid_signature_length");
        byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
        String platformError = "";
        if (!forceBundledCompat) {
            try {
                return verifyEd25519Platform(publicKey, messageBytes, signature)
                        ? Ed25519VerifyResult.valid("platform_jca", "")
                        : Ed25519VerifyResult.invalid("platform_jca", "");
            } catch (NoSuchAlgorithmException e) {
                platformError = e.getClass().getSimpleName();
            }
        }
        return verifyEd25519Bundled(publicKey, messageBytes, signature)
                ? Ed25519VerifyResult.valid("bundled_compat", platformError)
                : Ed25519VerifyResult.invalid("bundled_compat", platformError);
    }

    /**
     * KeyFactory needs an encoded key, so the raw key is appended after the DER header to form an
     * X.509 SubjectPublicKeyInfo before verification.
     */
    private static boolean verifyEd25519Platform(byte[] publicKey, byte[] messageBytes, byte[] signature) throws Exception {
        byte[] prefix = hexToBytes(ED25519_X509_PREFIX_HEX);
        byte[] x509 = new byte[prefix.length + publicKey.length];
        System.arraycopy(prefix, 0, x509, 0, prefix.length);
        System.arraycopy(publicKey, 0, x509, prefix.length, publicKey.length);
        PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509));
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(key);
        verifier.update(messageBytes);
        return verifier.verify(signature);
    }

    /**
     * init(false) puts the BouncyCastle signer in verify mode; the key bytes are read from offset
     * 0.
     */
    private static boolean verifyEd25519Bundled(byte[] publicKey, byte[] messageBytes, byte[] signature) {
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        verifier.update(messageBytes, 0, messageBytes.length);
        return verifier.verifySignature(signature);
    }

    /**
     * Produces the exact string that is hashed and signed: object keys sorted, no whitespace,
     * empty keys and every "server_signature", "signature" and "signature_metadata" key dropped at
     * each depth. Example: {"b":1,"signature":"s","a":[true,"x"]} becomes {"a":[true,"x"],"b":1};
     * the signer must produce byte-identical text.
     */
    private static String canonicalJsonForSigning(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONArray names = object.names();
            ArrayList<String> keys = new ArrayList<>();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i, "");
                    if (!key.isEmpty()
                            && !"server_signature".equals(key)
                            && !"signature".equals(key)
                            && !"signature_metadata".equals(key)) {
                        keys.add(key);
                    }
                }
            }
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) out.append(',');
                String key = keys.get(i);
                out.append(JSONObject.quote(key)).append(':').append(canonicalJsonForSigning(object.opt(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonicalJsonForSigning(array.opt(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Boolean) return ((Boolean) value) ? "true" : "false";
        // Numbers use their Java toString form, so the signer's number formatting must match it.
        if (value instanceof Number) return value.toString();
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lower-case hex characters, the form compared
     * with canonical_payload_sha256.
     */
    private static String sha256Hex(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Expects an even-length hex string; each pair of characters becomes one byte.
     */
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return out;
    }

    /**
     * A blank id is never assigned; without an allocation object any id is assigned; otherwise the
     * id must be the primary, the emergency or one of the backup ids.
     */
    private static boolean routeAssigned(JSONObject allocation, String routeId) {
        if (routeId == null || routeId.trim().isEmpty()) return false;
        if (allocation == null) return true;
        if (routeId.equals(allocation.optString("primary_route_id", ""))) return true;
        if (routeId.equals(allocation.optString("emergency_route_id", ""))) return true;
        JSONArray backups = allocation.optJSONArray("backup_route_ids");
        if (backups == null) return false;
        for (int i = 0; i < backups.length(); i++) {
            if (routeId.equals(backups.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * Matches case-insensitively; a missing or empty list allows nothing.
     */
    private static boolean platformAllowed(JSONArray platforms, String wanted) {
        if (platforms == null || platforms.length() == 0) return false;
        for (int i = 0; i < platforms.length(); i++) {
            if (wanted.equalsIgnoreCase(platforms.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * Maps three known transport ids to families and returns any other id unchanged. Example:
     * "connect_ip_masque" stays "connect_ip_masque", which supportedTransportFamily rejects, so
     * such routes pass only with an explicit transport_family of "masque_h3".
     */
    private static String transportFamilyFromTransportId(String transportId) {
        String tid = transportId == null ? "" : transportId.trim();
        if ("cronet_h3_quic".equals(tid)) return "cronet_h3";
        if ("cronet_h2_bidi_lab".equals(tid)) return "h2";
        if ("shaltransport".equals(tid)) return "shaltransport";
        return tid;
    }

    /**
     * Accepts only four exact family and transport pairs; the family is compared in lower case,
     * the transport id exactly.
     */
    private static boolean supportedTransportFamily(String transportFamily, String transportId) {
        String family = transportFamily == null ? "" : transportFamily.trim().toLowerCase(Locale.ROOT);
        if ("cronet_h3".equals(family)) return "cronet_h3_quic".equals(transportId);
        if ("h2".equals(family)) return "cronet_h2_bidi_lab".equals(transportId);
        if ("shaltransport".equals(family)) return "shaltransport".equals(transportId);
        if ("masque_h3".equals(family)) return "connect_ip_masque".equals(transportId);
        return false;
    }

    private static boolean isCronetH3Transport(String transportFamily, String transportId) {
        return "cronet_h3".equalsIgnoreCase(transportFamily) || "cronet_h3_quic".equals(transportId);
    }

    /**
     * Rebuilds a SnapshotInfo from stored preferences, using the manifest route for missing
     * transport, host, IP and UDP port. With requireFresh the age must not exceed the TTL: TTL 300
     * s, fetched at 1 000 000 and now 1 300 001 gives 300 001 ms, which is past 300 000, so null.
     */
    private static SnapshotInfo cachedInfo(Context context, long nowMs, boolean requireFresh) {
        if (context == null) return null;
        SharedPreferences p = prefs(context);
        String raw = p.getString(KEY_RAW_SNAPSHOT, "");
        String selectedRoute = p.getString(KEY_SELECTED_ROUTE_ID, "");
        if (selectedRoute == null || selectedRoute.isEmpty()) return null;
        BetaRouteManifest.Route preferredRoute = BetaRouteManifest.routeById(selectedRoute);
        // A route the manifest marks as not user-selectable is never served from the cache,
        // however fresh.
        if (preferredRoute != null && !preferredRoute.userSelectable()) {
            return null;
        }
        long fetchedAt = p.getLong(KEY_FETCHED_AT_MS, 0L);
        long ttl = p.getLong(KEY_TTL_SECONDS, DEFAULT_TTL_SECONDS);
        if (requireFresh && (fetchedAt <= 0L || nowMs - fetchedAt > ttl * 1000L)) {
            return null;
        }
        return new SnapshotInfo(
                raw,
                p.getString(KEY_ROUTE_SET_ID, ""),
                ttl,
                fetchedAt,
                selectedRoute,
                p.getString(KEY_TRANSPORT_ID, preferredRoute == null ? "" : preferredRoute.transport),
                p.getString(KEY_TRANSPORT_FAMILY, transportFamilyFromTransportId(p.getString(KEY_TRANSPORT_ID, ""))),
                p.getInt(KEY_PROTOCOL_PROFILE_VERSION, 1),
                p.getString(KEY_ENDPOINT_HOST, preferredRoute == null ? "" : preferredRoute.host),
                p.getString(KEY_ENDPOINT_IP, preferredRoute == null ? "" : preferredRoute.effectiveDialHost()),
                p.getInt(KEY_UDP_PORT, preferredRoute == null ? 0 : preferredRoute.port),
                p.getInt(KEY_TCP_PORT, 0),
                p.getString(KEY_CONNECT_PATH, ""),
                p.getString(KEY_DNS_PATH, ""),
                p.getString(KEY_ECHO_PATH, ""),
                p.getString(KEY_HEALTH_PATH, ""),
                p.getString(KEY_AUTHORITY, ""),
                p.getString(KEY_SNI, ""),
                p.getString(KEY_CERT_TRUST_MODE, ""),
                p.getString(KEY_UA_POLICY, "lab"),
                p.getString(KEY_HEADER_PROFILE_ID, "lab_debug"),
                p.getBoolean(KEY_LAB_HEADERS_ENABLED, true),
                p.getBoolean(KEY_FALLBACK_ALLOWED, false),
                p.getString(KEY_FALLBACK_ROUTE_ID, ""),
                p.getBoolean(KEY_NODE4_PROTECTED_FLAG, true),
                p.getString(KEY_ADMISSION_RESULT, "allowed"),
                p.getString(KEY_ADMISSION_REJECT_REASON, "none"),
                p.getBoolean(KEY_ENDPOINT_METADATA_COMPLETE, true),
                p.getString(KEY_CONNECT_PATH_SOURCE, "server_snapshot"),
                p.getString(KEY_DNS_PATH_SOURCE, "compat_derived"),
                p.getString(KEY_ECHO_PATH_SOURCE, "none"),
                EnvelopeInfo.cached(p),
                p.getBoolean(KEY_ROUTE_TOKEN_PRESENT, false),
                p.getString(KEY_ROUTE_TOKEN_VALIDATION_RESULT, "not_loaded"),
                p.getInt(KEY_LEAST_PRIVILEGE_ROUTES_COUNT, 0),
                p.getString(KEY_ROUTE_POLICY_VERSION, ""),
                p.getString(KEY_FALLBACK_CHAIN, ""),
                p.getString(KEY_CANDIDATE_ROUTE_IDS, ""),
                p.getString(KEY_POLICY_REJECT_REASONS, ""),
                p.getString(KEY_CLIENT_CAPABILITIES_SENT, ""),
                p.getString(KEY_SELECTED_NODE, ""),
                p.getString(KEY_SELECTED_ENDPOINT_SUMMARY, "")
        );
    }

    /**
     * Writes every snapshot field plus the status labels in one editor, applied asynchronously;
     * the fallback reason is reset to "none", the recommended and selected route ids get the same
     * id, and the route profile version is stored from the protocol profile version. Backoff keys
     * are not touched here.
     */
    private static void cacheSnapshot(Context context, SnapshotInfo info, String source, long fetchedAtMs,
                                      String validation, String errorClass, String trigger) {
        prefs(context).edit()
                .putString(KEY_RAW_SNAPSHOT, info.raw)
                .putLong(KEY_FETCHED_AT_MS, fetchedAtMs)
                .putString(KEY_ROUTE_SOURCE, source)
                .putString(KEY_ROUTE_SET_ID, info.routeSetId)
                .putLong(KEY_TTL_SECONDS, info.ttlSeconds)
                .putString(KEY_RECOMMENDED_ROUTE_ID, info.routeId)
                .putString(KEY_SELECTED_ROUTE_ID, info.routeId)
                .putString(KEY_TRANSPORT_ID, info.transportId)
                .putString(KEY_TRANSPORT_FAMILY, info.transportFamily)
                .putInt(KEY_PROTOCOL_PROFILE_VERSION, info.protocolProfileVersion)
                .putInt(KEY_ROUTE_PROFILE_VERSION, info.protocolProfileVersion)
                .putString(KEY_ENDPOINT_HOST, info.host)
                .putString(KEY_ENDPOINT_IP, info.ip)
                .putInt(KEY_UDP_PORT, info.udpPort)
                .putInt(KEY_TCP_PORT, info.tcpPort)
                .putString(KEY_CONNECT_PATH, info.connectPath)
                .putString(KEY_DNS_PATH, info.dnsPath)
                .putString(KEY_ECHO_PATH, info.echoPath)
                .putString(KEY_HEALTH_PATH, info.healthPath)
                .putString(KEY_AUTHORITY, info.authority)
                .putString(KEY_SNI, info.sni)
                .putString(KEY_CERT_TRUST_MODE, info.certTrustMode)
                .putString(KEY_UA_POLICY, info.uaPolicy)
                .putString(KEY_HEADER_PROFILE_ID, info.headerProfileId)
                .putBoolean(KEY_LAB_HEADERS_ENABLED, info.labHeadersEnabled)
                .putBoolean(KEY_FALLBACK_ALLOWED, info.fallbackAllowed)
                .putString(KEY_FALLBACK_ROUTE_ID, info.fallbackRouteId)
                .putBoolean(KEY_NODE4_PROTECTED_FLAG, info.node4Protected)
                .putString(KEY_ADMISSION_RESULT, info.admissionResult)
                .putString(KEY_ADMISSION_REJECT_REASON, info.admissionRejectReason)
                .putBoolean(KEY_ENDPOINT_METADATA_COMPLETE, info.endpointMetadataComplete)
                .putString(KEY_CONNECT_PATH_SOURCE, info.connectPathSource)
                .putString(KEY_DNS_PATH_SOURCE, info.dnsPathSource)
                .putString(KEY_ECHO_PATH_SOURCE, info.echoPathSource)
                .putString(KEY_ENVELOPE_MODE, info.envelope.mode)
                .putString(KEY_ENVELOPE_KID, info.envelope.kid)
                .putInt(KEY_SNAPSHOT_VERSION, info.envelope.snapshotVersion)
                .putInt(KEY_POLICY_EPOCH, info.envelope.policyEpoch)
                .putString(KEY_SIGNATURE_RESULT, info.envelope.signatureResult)
                .putString(KEY_SIGNATURE_PROVIDER, info.envelope.signatureProvider)
                .putString(KEY_DECRYPTION_RESULT, info.envelope.decryptionResult)
                .putString(KEY_NONCE, info.envelope.nonce)
                .putBoolean(KEY_NONCE_SEEN, info.envelope.nonceSeen)
                .putString(KEY_ALLOCATION_PRIMARY, info.envelope.allocationPrimary)
                .putInt(KEY_ALLOCATION_BACKUP_COUNT, info.envelope.allocationBackupCount)
                .putString(KEY_ROUTE_POLICY_VERSION, info.routePolicyVersion)
                .putString(KEY_FALLBACK_CHAIN, info.fallbackChain)
                .putString(KEY_CANDIDATE_ROUTE_IDS, info.candidateRouteIds)
                .putString(KEY_POLICY_REJECT_REASONS, info.policyRejectReasons)
                .putString(KEY_CLIENT_CAPABILITIES_SENT, info.clientCapabilitiesSent)
                .putString(KEY_SELECTED_NODE, info.selectedNode)
                .putString(KEY_SELECTED_ENDPOINT_SUMMARY, info.selectedEndpointSummary)
                .putBoolean(KEY_ROUTE_TOKEN_PRESENT, info.routeTokenPresent)
                .putString(KEY_ROUTE_TOKEN_VALIDATION_RESULT, info.routeTokenValidationResult)
                .putInt(KEY_LEAST_PRIVILEGE_ROUTES_COUNT, info.leastPrivilegeRoutesCount)
                .putString(KEY_CANONICAL_PAYLOAD_HASH, info.envelope.canonicalPayloadHash)
                .putString(KEY_VALIDATION, validation)
                .putString(KEY_FALLBACK_REASON, "none")
                .putString(KEY_LAST_ERROR_CLASS, errorClass)
                .putString(KEY_LAST_REFRESH_TRIGGER, trigger)
                .apply();
    }

    /**
     * Updates only the source and status labels; route keys stay as they were, so cachedInfo can
     * still serve an older route while it is within TTL.
     */
    private static void recordFallback(
            Context context,
            String source,
            String reason,
            String errorClass,
            String trigger
    ) {
        prefs(context).edit()
                .putString(KEY_ROUTE_SOURCE, source)
                .putString(KEY_VALIDATION, reason)
                .putString(KEY_FALLBACK_REASON, reason)
                .putString(KEY_LAST_ERROR_CLASS, safeLabel(errorClass, "none"))
                .putString(KEY_LAST_REFRESH_TRIGGER, safeLabel(trigger, "unknown"))
                .apply();
        AppDiagnosticsLogger.log(context, "live_route_snapshot.fallback source=" + source
                + " reason=" + safeLabel(reason, "unknown")
                + " payload_logging=false");
    }

    /**
     * Kept in its own edit so the attempt time is stored even if the fetch that follows throws.
     */
    private static void recordRefreshAttempt(Context context, long nowMs) {
        prefs(context).edit()
                .putLong(KEY_LAST_REFRESH_ATTEMPT_MS, nowMs)
                .apply();
    }

    private static void clearRefreshBackoff(Context context) {
        prefs(context).edit()
                .remove(KEY_REFRESH_BACKOFF_UNTIL_MS)
                .putInt(KEY_REFRESH_FAILURE_COUNT, 0)
                .apply();
    }

    /**
     * Raises the stored failure count, treating a negative stored value as zero, and sets the
     * deadline to now plus the backoff for the new count, e.g. a third failure at time t sets t +
     * 60 000 ms.
     */
    private static void recordRefreshFailure(Context context, long nowMs, String errorClass) {
        SharedPreferences p = prefs(context);
        int next = Math.max(0, p.getInt(KEY_REFRESH_FAILURE_COUNT, 0)) + 1;
        long backoffMs = refreshBackoffMsForFailureCount(next);
        p.edit()
                .putInt(KEY_REFRESH_FAILURE_COUNT, next)
                .putLong(KEY_REFRESH_BACKOFF_UNTIL_MS, nowMs + backoffMs)
                .putString(KEY_LAST_ERROR_CLASS, safeLabel(errorClass, "unknown"))
                .apply();
        AppDiagnosticsLogger.log(context, "live_route_snapshot.refresh_backoff"
                + " failure_count=" + next
                + " backoff_ms=" + backoffMs
                + " error_class=" + safeLabel(errorClass, "unknown")
                + " payload_logging=false");
    }

    /**
     * Test hook that wraps the given timing values in a fixed dummy snapshot and applies the
     * production reuse rule.
     */
    static boolean shouldReuseCachedSnapshotForTest(long fetchedAtMs, long ttlSeconds, long nowMs, long backoffUntilMs) {
        SnapshotInfo info = new SnapshotInfo("{}", "test", ttlSeconds, fetchedAtMs, "test-route",
                "connect_ip_masque", "masque_h3", 2, "test.example", "203.0.113.10", 18448, 0, "/masque/connect-ip", "", "", "", "", "",
                "system_roots", "lab", "lab_debug", true, false, "", true,
                "allowed", "none", true,
                "server_snapshot", "none", "none",
                EnvelopeInfo.legacy(null), false, "not_loaded", 1, "test_policy", "", "", "",
                CLIENT_CAPABILITIES, "test-node", "test-node/connect_ip/test.example:18448");
        return shouldReuseCachedSnapshotForRefresh(info, nowMs, backoffUntilMs);
    }

    /**
     * Failure counts are clamped to 1..6 before doubling: 1 gives 15 s, 2 gives 30 s, 3 gives 60
     * s, 4 gives 120 s, 5 gives 240 s, and 6 or more give 480 s capped to 300 s; zero or negative
     * counts act as 1.
     */
    static long refreshBackoffMsForFailureCount(int failureCount) {
        int n = Math.max(1, Math.min(6, failureCount));
        return Math.min(REFRESH_BACKOFF_MAX_MS, REFRESH_BACKOFF_BASE_MS * (1L << (n - 1)));
    }

    /**
     * Reuse needs a recorded fetch, a positive TTL and an age within the TTL; then either the age
     * is at most 45 s or a backoff deadline still lies ahead. A fetch time later than now counts
     * as age zero.
     */
    private static boolean shouldReuseCachedSnapshotForRefresh(SnapshotInfo info, long nowMs, long backoffUntilMs) {
        if (info == null || info.fetchedAtMs <= 0L || info.ttlSeconds <= 0L) {
            return false;
        }
        long ageMs = Math.max(0L, nowMs - info.fetchedAtMs);
        if (ageMs > info.ttlSeconds * 1000L) {
            return false;
        }
        return ageMs <= SNAPSHOT_REUSE_WINDOW_MS || nowMs < backoffUntilMs;
    }

    /**
     * Opens this class's own private preferences file; every method here except the token read
     * uses it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads in 4 KiB chunks and throws once the running total exceeds MAX_RESPONSE_BYTES; a null
     * stream, as getErrorStream can give, yields an empty body. The result is decoded as UTF-8.
     */
    private static String readBounded(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int total = 0;
        int n;
        while ((n = in.read(buf)) >= 0) {
            total += n;
            if (total > MAX_RESPONSE_BYTES) throw new IOException("snapshot_too_large");
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Returns the first argument that is not null or blank, trimmed; with none it returns "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Rebuilds the URL from scheme, host and explicit port with the new path, adding a leading
     * slash when missing; any query or fragment of connectUrl is dropped, and an unparsable URL
     * returns the fallback.
     */
    private static String replacePath(String connectUrl, String path, String fallbackUrl) {
        if (connectUrl == null || path == null || path.trim().isEmpty()) return fallbackUrl;
        try {
            URL url = new URL(connectUrl);
            String cleanPath = path.startsWith("/") ? path : "/" + path;
            int port = url.getPort();
            String portPart = port > 0 ? ":" + port : "";
            return url.getProtocol() + "://" + url.getHost() + portPart + cleanPath;
        } catch (Exception ignored) {
            return fallbackUrl;
        }
    }

    /**
     * Trims, replaces every character outside letters, digits and "_.:-" with '_' and cuts the
     * result to 96 characters, e.g. "a b/c" becomes "a_b_c"; null or blank input returns the
     * fallback as given.
     */
    private static String safeLabel(String raw, String fallback) {
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return fallback;
        s = s.replaceAll("[^A-Za-z0-9_.:-]", "_");
        return s.length() > 96 ? s.substring(0, 96) : s;
    }

    /**
     * Reports a host as written only when it contains "node2" or "routeops"; any other non-empty
     * host becomes "redacted_host".
     */
    private static String safeHost(String host) {
        String s = safeLabel(host, "");
        if (s.isEmpty()) return "";
        if (s.contains("node2") || s.contains("routeops")) return s;
        return "redacted_host";
    }

    /**
     * Checks run in order, so a path naming both cronet-h3 and connect is classed as connect; an
     * empty path gives "none" and anything unmatched gives "other".
     */
    private static String pathClass(String path) {
        String s = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (s.contains("cronet-h3") && s.contains("connect")) return "cronet_h3_lab_connect";
        if (s.contains("cronet-h3") && s.contains("dns")) return "cronet_h3_lab_dns";
        if (s.contains("cronet-h2") && s.contains("connect")) return "cronet_h2_lab_connect";
        if (s.isEmpty()) return "none";
        return "other";
    }

    /**
     * Same idea as safeHost, returning class labels instead of the authority value.
     */
    private static String authorityClass(String authority) {
        String s = authority == null ? "" : authority.toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "none";
        if (s.contains("node2") || s.contains("routeops")) return "public_lab_authority";
        return "redacted_authority";
    }

    /**
     * Returns b when a is not positive, even if b is zero or negative, so callers still check for
     * a positive result.
     */
    private static int firstPositive(int a, int b) {
        return a > 0 ? a : b;
    }

    /**
     * Header and user-agent settings for one route; blank policy or profile values fall back to
     * "lab" and "lab_debug" in the constructor.
     */
    static final class RouteTrafficProfile {
        final String userAgentPolicy;
        final String headerProfileId;
        final boolean sendLabHeaders;

        RouteTrafficProfile(String ua, String profile, boolean labHeaders) {
            this.userAgentPolicy = firstNonEmpty(ua, "lab");
            this.headerProfileId = firstNonEmpty(profile, "lab_debug");
            this.sendLabHeaders = labHeaders;
        }

        /**
         * Returns the same lab profile for both transports.
         */
        static RouteTrafficProfile labDefault(boolean cronetH3) {
            return new RouteTrafficProfile("lab", "lab_debug", true);
        }

        /**
         * An empty string is returned for the system_default or normal policy and for the
         * normal_facade profile; otherwise a lab user agent is chosen by transport.
         */
        String userAgent(boolean cronetH3) {
            if ("system_default".equalsIgnoreCase(userAgentPolicy)) return "";
            if ("normal".equalsIgnoreCase(userAgentPolicy) || "normal_facade".equalsIgnoreCase(headerProfileId)) {
                return "";
            }
            return cronetH3 ? "shalPIN-cronet-h3-vpn-lab" : "shalPIN-cronet-h2-vpn-lab";
        }
    }

    /**
     * Immutable view of one route snapshot, built either by parseSnapshot from a server body or by
     * cachedInfo from stored preferences; the constructor replaces blank labels with defaults so
     * both paths produce comparable values.
     */
    private static final class SnapshotInfo {
        final String raw;
        final String routeSetId;
        final long ttlSeconds;
        final long fetchedAtMs;
        final String routeId;
        final String transportId;
        final String transportFamily;
        final int protocolProfileVersion;
        final String host;
        final String ip;
        final int udpPort;
        final int tcpPort;
        final String connectPath;
        final String dnsPath;
        final String echoPath;
        final String healthPath;
        final String authority;
        final String sni;
        final String certTrustMode;
        final String uaPolicy;
        final String headerProfileId;
        final boolean labHeadersEnabled;
        final boolean fallbackAllowed;
        final String fallbackRouteId;
        final boolean node4Protected;
        final String admissionResult;
        final String admissionRejectReason;
        final boolean endpointMetadataComplete;
        final String connectPathSource;
        final String dnsPathSource;
        final String echoPathSource;
        final EnvelopeInfo envelope;
        final boolean routeTokenPresent;
        final String routeTokenValidationResult;
        final int leastPrivilegeRoutesCount;
        final String routePolicyVersion;
        final String fallbackChain;
        final String candidateRouteIds;
        final String policyRejectReasons;
        final String clientCapabilitiesSent;
        final String selectedNode;
        final String selectedEndpointSummary;

        SnapshotInfo(String raw, String routeSetId, long ttlSeconds, long fetchedAtMs,
                     String routeId, String transportId, String transportFamily, int protocolProfileVersion, String host, String ip,
                     int udpPort, int tcpPort, String connectPath, String dnsPath,
                     String echoPath, String healthPath, String authority, String sni,
                     String certTrustMode, String uaPolicy, String headerProfileId, boolean labHeadersEnabled,
                     boolean fallbackAllowed, String fallbackRouteId, boolean node4Protected,
                     String admissionResult, String admissionRejectReason, boolean endpointMetadataComplete,
                     String connectPathSource, String dnsPathSource, String echoPathSource, EnvelopeInfo envelope,
                     boolean routeTokenPresent, String routeTokenValidationResult, int leastPrivilegeRoutesCount,
                     String routePolicyVersion, String fallbackChain, String candidateRouteIds, String policyRejectReasons, String clientCapabilitiesSent,
                     String selectedNode, String selectedEndpointSummary) {
            this.raw = raw;
            this.routeSetId = routeSetId;
            this.ttlSeconds = ttlSeconds;
            this.fetchedAtMs = fetchedAtMs;
            this.routeId = routeId;
            this.transportId = transportId;
            this.transportFamily = transportFamily;
            this.protocolProfileVersion = protocolProfileVersion;
            this.host = host;
            this.ip = ip;
            this.udpPort = udpPort;
            this.tcpPort = tcpPort;
            this.connectPath = connectPath;
            this.dnsPath = dnsPath;
            this.echoPath = echoPath;
            this.healthPath = healthPath;
            this.authority = authority;
            this.sni = sni;
            this.certTrustMode = certTrustMode;
            this.uaPolicy = firstNonEmpty(uaPolicy, "lab");
            this.headerProfileId = firstNonEmpty(headerProfileId, "lab_debug");
            this.labHeadersEnabled = labHeadersEnabled;
            this.fallbackAllowed = fallbackAllowed;
            this.fallbackRouteId = fallbackRouteId;
            this.node4Protected = node4Protected;
            this.admissionResult = firstNonEmpty(admissionResult, "allowed");
            this.admissionRejectReason = firstNonEmpty(admissionRejectReason, "none");
            this.endpointMetadataComplete = endpointMetadataComplete;
            this.connectPathSource = firstNonEmpty(connectPathSource, "server_snapshot");
            this.dnsPathSource = firstNonEmpty(dnsPathSource, "compat_derived");
            this.echoPathSource = firstNonEmpty(echoPathSource, "none");
            this.envelope = envelope == null ? EnvelopeInfo.legacy(null) : envelope;
            this.routeTokenPresent = routeTokenPresent;
            this.routeTokenValidationResult = firstNonEmpty(routeTokenValidationResult, "not_loaded");
            // A negative count is stored as zero.
            this.leastPrivilegeRoutesCount = Math.max(0, leastPrivilegeRoutesCount);
            this.routePolicyVersion = firstNonEmpty(routePolicyVersion, "");
            this.fallbackChain = firstNonEmpty(fallbackChain, "");
            this.candidateRouteIds = firstNonEmpty(candidateRouteIds, "");
            this.policyRejectReasons = firstNonEmpty(policyRejectReasons, "");
            this.clientCapabilitiesSent = firstNonEmpty(clientCapabilitiesSent, CLIENT_CAPABILITIES);
            this.selectedNode = firstNonEmpty(selectedNode, "");
            this.selectedEndpointSummary = firstNonEmpty(selectedEndpointSummary, "");
        }

        /**
         * A manifest route with the same id wins when it is user-selectable; otherwise a dynamic
         * route is built, with cronet_h3 and h2 families translated back to their transport ids.
         * The port follows the same rule as parseSnapshot: UDP for H3, otherwise TCP then UDP.
         */
        BetaRouteManifest.Route toRoute() {
            BetaRouteManifest.Route known = BetaRouteManifest.routeById(routeId);
            if (known != null && known.userSelectable()) return known;
            String translatedTransport = transportId;
            if ("cronet_h3".equalsIgnoreCase(transportFamily)) {
                translatedTransport = "cronet_h3_quic";
            } else if ("h2".equalsIgnoreCase(transportFamily)) {
                translatedTransport = "cronet_h2_bidi_lab";
            }
            int routePort = "cronet_h3_quic".equals(translatedTransport) ? udpPort : firstPositive(tcpPort, udpPort);
            return new BetaRouteManifest.Route(
                    routeId,
                    firstNonEmpty(host, ip, ""),
                    firstNonEmpty(ip, host, ""),
                    routePort,
                    translatedTransport,
                    "go",
                    "raw",
                    "system",
                    100,
                    100,
                    "server_snapshot_dynamic",
                    true,
                    false,
                    "server_snapshot_admitted",
                    "none",
                    "Server route snapshot dynamic transport profile."
            );
        }

    }

    /**
     * Result of unwrapping: the inner snapshot JSON plus signature, nonce and allocation labels
     * that cacheSnapshot stores for diagnostics.
     */
    private static final class EnvelopeInfo {
        final JSONObject snapshot;
        final String mode;
        final String kid;
        final int snapshotVersion;
        final int policyEpoch;
        final String signatureResult;
        final String signatureProvider;
        final String decryptionResult;
        final String nonce;
        final boolean nonceSeen;
        final String allocationPrimary;
        final int allocationBackupCount;
        final String canonicalPayloadHash;

        EnvelopeInfo(JSONObject snapshot, String mode, String kid, int snapshotVersion, int policyEpoch,
                     String signatureResult, String signatureProvider, String decryptionResult,
                     String nonce, boolean nonceSeen, String allocationPrimary, int allocationBackupCount,
                     String canonicalPayloadHash) {
            this.snapshot = snapshot;
            this.mode = firstNonEmpty(mode, "legacy_plain_snapshot");
            this.kid = firstNonEmpty(kid, "");
            this.snapshotVersion = snapshotVersion;
            this.policyEpoch = policyEpoch;
            this.signatureResult = firstNonEmpty(signatureResult, "not_loaded");
            this.signatureProvider = firstNonEmpty(signatureProvider, "not_loaded");
            this.decryptionResult = firstNonEmpty(decryptionResult, "not_loaded");
            this.nonce = firstNonEmpty(nonce, "");
            this.nonceSeen = nonceSeen;
            this.allocationPrimary = firstNonEmpty(allocationPrimary, "");
            this.allocationBackupCount = Math.max(0, allocationBackupCount);
            this.canonicalPayloadHash = firstNonEmpty(canonicalPayloadHash, "");
        }

        /**
         * Legacy results carry the lab_placeholder_legacy signature label, which fetchSnapshot
         * rejects outside ".lab" builds; nonceSeen is true only when the snapshot has a non-empty
         * nonce, and version defaults to 1.
         */
        static EnvelopeInfo legacy(JSONObject snapshot) {
            return new EnvelopeInfo(
                    snapshot,
                    "legacy_plain_snapshot",
                    "",
                    snapshot == null ? 1 : snapshot.optInt("snapshot_version", 1),
                    snapshot == null ? 0 : snapshot.optInt("policy_epoch", 0),
                    "lab_placeholder_legacy",
                    "legacy",
                    "plaintext_legacy",
                    snapshot == null ? "" : snapshot.optString("nonce", ""),
                    snapshot != null && !snapshot.optString("nonce", "").isEmpty(),
                    "",
                    0,
                    "");
        }

        /**
         * Restores only the stored labels; the snapshot JSON is null, so code that needs the body
         * rereads KEY_RAW_SNAPSHOT.
         */
        static EnvelopeInfo cached(SharedPreferences p) {
            return new EnvelopeInfo(
                    null,
                    p.getString(KEY_ENVELOPE_MODE, "legacy_plain_snapshot"),
                    p.getString(KEY_ENVELOPE_KID, ""),
                    p.getInt(KEY_SNAPSHOT_VERSION, 1),
                    p.getInt(KEY_POLICY_EPOCH, 0),
                    p.getString(KEY_SIGNATURE_RESULT, "not_loaded"),
                    p.getString(KEY_SIGNATURE_PROVIDER, "not_loaded"),
                    p.getString(KEY_DECRYPTION_RESULT, "not_loaded"),
                    p.getString(KEY_NONCE, ""),
                    p.getBoolean(KEY_NONCE_SEEN, false),
                    p.getString(KEY_ALLOCATION_PRIMARY, ""),
                    p.getInt(KEY_ALLOCATION_BACKUP_COUNT, 0),
                    p.getString(KEY_CANONICAL_PAYLOAD_HASH, ""));
        }
    }

    /**
     * Outcome of one signature check: validity, which verifier gave it, and the platform exception
     * class when the bundled verifier was used after it.
     */
    static final class Ed25519VerifyResult {
        final boolean valid;
        final String provider;
        final String exceptionClass;

        private Ed25519VerifyResult(boolean valid, String provider, String exceptionClass) {
            this.valid = valid;
            this.provider = firstNonEmpty(provider, "none");
            this.exceptionClass = firstNonEmpty(exceptionClass, "");
        }

        static Ed25519VerifyResult valid(String provider, String exceptionClass) {
            return new Ed25519VerifyResult(true, provider, exceptionClass);
        }

        static Ed25519VerifyResult invalid(String provider, String exceptionClass) {
            return new Ed25519VerifyResult(false, provider, exceptionClass);
        }
    }

    /**
     * applied is true only for success results; skipped results carry an empty route id and the
     * reason in validationResult.
     */
    static final class RefreshResult {
        final boolean applied;
        final String source;
        final String routeId;
        final String validationResult;

        private RefreshResult(boolean applied, String source, String routeId, String validationResult) {
            this.applied = applied;
            this.source = source;
            this.routeId = routeId;
            this.validationResult = validationResult;
        }

        static RefreshResult success(String source, String routeId, String validationResult) {
            return new RefreshResult(true, source, routeId, validationResult);
        }

        static RefreshResult skipped(String source, String validationResult) {
            return new RefreshResult(false, source, "", validationResult);
        }
    }
}
