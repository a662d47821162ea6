/*
 * Records the lifecycle of VPN start attempts and posts each event as a JSON report to a
 * diagnostics endpoint. reportBegin opens an attempt and stores its id, start time and source in a
 * private preferences file. reportSuccess or reportFailure close the attempt through
 * reportTerminal, which sends one report and then clears that state. buildBaseReport gathers
 * device, network, route and service snapshots, and sendReport merges the caller's extra fields
 * and adds a dedupe key. sendAsync posts on a new thread and keeps one failed payload, which
 * flushCached resends at the start of every begin along with closing stale attempts.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members, and every piece of attempt state is kept in SharedPreferences rather
 * than in fields, so an open attempt is still visible after the process restarts.
 */
final class VpnStartDiagnosticsReporter {
    private static final String TAG = "VpnStartDiag";
    private static final String API_BASE = "https://api.vpnapp.example";
    /**
     * Private preferences file that holds the current attempt and the single queued payload.
     * APP_PREFS is a separate file that is only read, for its "token" entry.
     */
    private static final String PREFS = "obtavel_vpn_start_diag";
    private static final String APP_PREFS = "obtavel";
    private static final String KEY_PENDING_JSON = "pending_json";
    private static final String KEY_CURRENT_DIAG_ID = "current_diag_id";
    private static final String KEY_CURRENT_STARTED_AT_MS = "current_started_at_ms";
    private static final String KEY_CURRENT_SOURCE = "current_source";
    /**
     * Holds the id of the last attempt whose terminal event was sent, so a second terminal report
     * for that id is skipped.
     */
    private static final String KEY_TERMINAL_SENT_FOR_ID = "terminal_sent_for_id";
    private static final String ENDPOINT = "/api/client/diagnostics/vpn-start";
    /**
     * Length cap applied to the error message and to every string value copied through merge or
     * copyIfPresent.
     */
    private static final int MAX_ERROR_MESSAGE = 300;
    /**
     * An unterminated attempt younger than this (120 s) is reused by reportBegin instead of
     * starting a new one.
     */
    private static final long ACTIVE_ATTEMPT_REUSE_MS = 120_000L;

    private VpnStartDiagnosticsReporter() {
    }

    /**
     * Runs before every begin and resends the one queued payload. It passes cacheOnFailure=false,
     * so a failed resend leaves the existing entry in place, because only a successful post
     * removes it.
     */
    static void flushCached(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        String queued = prefs.getString(KEY_PENDING_JSON, "");
        if (queued != null && !queued.trim().isEmpty()) {
            sendAsync(app, queued, false);
        }
        long startedAt = prefs.getLong(KEY_CURRENT_STARTED_AT_MS, 0L);
        String diagId = prefs.getString(KEY_CURRENT_DIAG_ID, "");
        // A missing start time (0) gives an age of 0, and a clock that has moved backwards is
        // clamped to 0, so neither case closes the attempt here.
        long ageMs = startedAt > 0L ? Math.max(0L, System.currentTimeMillis() - startedAt) : 0L;
        String terminalSent = prefs.getString(KEY_TERMINAL_SENT_FOR_ID, "");
        // A previous attempt that never reported a terminal event is closed as failed.
        if (diagId != null && !diagId.isEmpty() && !diagId.equals(terminalSent) && ageMs > 20_000L) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("service_start_result", "unknown_previous_attempt");
                extra.put("error_class", "previous_attempt_no_terminal");
                extra.put("error_code", "cached_on_next_launch");
                extra.put("error_message_sanitized", "Previous VPN start attempt had no terminal diagnostics event.");
            } catch (Exception ignored) {
            }
            reportTerminal(app, "vpn_start_failed", "unknown_previous_attempt", "previous_attempt_no_terminal", "cached_on_next_launch", extra);
        }
    }

    static String reportBegin(Context context, String startSource) {
        return reportBeginInternal(context, startSource, true);
    }

    static String reportBeginLocalOnly(Context context, String startSource) {
        return reportBeginInternal(context, startSource, false);
    }

    /**
     * When send is false the new attempt is only stored and logged locally, and the server sees
     * nothing until the terminal event.
     */
    private static String reportBeginInternal(Context context, String startSource, boolean send) {
        if (context == null) return "";
        Context app = context.getApplicationContext();
        // Must run before the reuse check. Closing a stale attempt removes KEY_CURRENT_DIAG_ID,
        // and SharedPreferences.apply updates the in-memory values at once, so the reads below
        // already see the cleared state.
        flushCached(app);
        SharedPreferences prefs = prefs(app);
        String currentDiagId = prefs.getString(KEY_CURRENT_DIAG_ID, "");
        long startedAtMs = prefs.getLong(KEY_CURRENT_STARTED_AT_MS, 0L);
        long ageMs = startedAtMs > 0L ? Math.max(0L, System.currentTimeMillis() - startedAtMs) : 0L;
        String terminalSentForId = prefs.getString(KEY_TERMINAL_SENT_FOR_ID, "");
        // Reuses the stored id when it exists, has no terminal report and is at most 120 s old.
        // Because flushCached has just closed unterminated attempts older than 20 s, only younger
        // ones reach this branch through this path. A reused attempt sends no report.
        if (currentDiagId != null && !currentDiagId.isEmpty() && !currentDiagId.equals(terminalSentForId) && ageMs <= ACTIVE_ATTEMPT_REUSE_MS) {
            AppDiagnosticsLogger.log(
                    app,
                    "vpn_start_diag event=vpn_start_attempt_begin vpn_start_attempt_id=" + currentDiagId
                            + " start_source=" + safe(startSource, prefs.getString(KEY_CURRENT_SOURCE, "normal_button"))
                            + " diagnostic_report_sent=false diagnostic_report_skip_reason=active_attempt_reused payload_logged=false"
            );
            return currentDiagId;
        }
        String id = UUID.randomUUID().toString();
        String source = safe(startSource, "normal_button");
        // Removing KEY_TERMINAL_SENT_FOR_ID lets reportTerminal send for this new id. The start
        // time written here is what durationMs later measures from.
        prefs.edit()
                .putString(KEY_CURRENT_DIAG_ID, id)
                .putLong(KEY_CURRENT_STARTED_AT_MS, System.currentTimeMillis())
                .putString(KEY_CURRENT_SOURCE, source)
                .remove(KEY_TERMINAL_SENT_FOR_ID)
                .apply();
        JSONObject extra = new JSONObject();
        try {
            // These keys are merged over the base report, so service_start_result="begin" appears
            // only in begin reports.
            extra.put("power_button_event", source);
            extra.put("service_start_result", "begin");
        } catch (Exception ignored) {
        }
        if (send) {
            sendReport(app, id, source, "vpn_start_attempt_begin", extra, true);
        } else {
            AppDiagnosticsLogger.log(
                    app,
                    "vpn_start_diag event=vpn_start_attempt_begin vpn_start_attempt_id=" + id
                            + " start_source=" + source
                            + " diagnostic_report_sent=false diagnostic_report_skip_reason=begin_local_only payload_logged=false"
            );
        }
        return id;
    }

    /**
     * Empty error class and code are not added to the report, so success reports carry neither
     * field.
     */
    static void reportSuccess(Context context, String serviceStartResult, JSONObject details) {
        reportTerminal(context, "vpn_start_success", serviceStartResult, "", "", details);
    }

    static void reportFailure(Context context, String serviceStartResult, String errorClass, String errorCode, String errorMessage) {
        JSONObject extra = new JSONObject();
        try {
            // Truncated to 300 characters here, and merge sanitizes the value again with the same
            // cap.
            extra.put("error_message_sanitized", sanitize(errorMessage, MAX_ERROR_MESSAGE));
        } catch (Exception ignored) {
        }
        reportTerminal(context, "vpn_start_failed", serviceStartResult, errorClass, errorCode, extra);
    }

    /**
     * Sends at most one terminal report per attempt id. Note that details is changed in place, so
     * the caller's object gains the result and error keys.
     */
    static void reportTerminal(Context context, String event, String serviceStartResult, String errorClass, String errorCode, JSONObject details) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = prefs(app);
        String diagId = prefs.getString(KEY_CURRENT_DIAG_ID, "");
        // With no open attempt, for example after a terminal report has already cleared the keys,
        // the event is only logged locally.
        if (diagId == null || diagId.isEmpty()) {
            AppDiagnosticsLogger.log(
                    app,
                    "vpn_start_diag event=" + safe(event, "unknown")
                            + " vpn_start_attempt_id=none start_source=unknown"
                            + " diagnostic_report_sent=false diagnostic_report_skip_reason=no_current_attempt"
                            + " payload_logged=false"
            );
            return;
        }
        String terminalSent = prefs.getString(KEY_TERMINAL_SENT_FOR_ID, "");
        if (diagId.equals(terminalSent)) {
            AppDiagnosticsLogger.log(
                    app,
                    "vpn_start_diag event=" + safe(event, "unknown") + " vpn_start_attempt_id=" + diagId
                            + " start_source=" + prefs.getString(KEY_CURRENT_SOURCE, "unknown")
                            + " diagnostic_report_sent=false diagnostic_report_skip_reason=terminal_already_sent"
                            + " payload_logged=false"
            );
            return;
        }
        String source = safe(prefs.getString(KEY_CURRENT_SOURCE, "normal_button"), "normal_button");
        if (details == null) details = new JSONObject();
        try {
            details.put("service_start_result", safe(serviceStartResult, "unknown"));
            if (errorClass != null && !errorClass.isEmpty()) details.put("error_class", safe(errorClass, "unknown"));
            if (errorCode != null && !errorCode.isEmpty()) details.put("error_code", safe(errorCode, "unknown"));
        } catch (Exception ignored) {
        }
        // The report is built synchronously before the keys are cleared. That order matters
        // because buildBaseReport reads the start time for duration_total_ms, and clearing first
        // would yield 0.
        sendReport(app, diagId, source, event, details, true);
        // Marks this id as terminated and drops the open-attempt keys, so a later reportBegin
        // always creates a fresh id.
        prefs.edit()
                .putString(KEY_TERMINAL_SENT_FOR_ID, diagId)
                .remove(KEY_CURRENT_DIAG_ID)
                .remove(KEY_CURRENT_STARTED_AT_MS)
                .remove(KEY_CURRENT_SOURCE)
                .apply();
    }

    /**
     * Every caller passes terminal=true, so any failed post of a begin or terminal report is
     * queued for retry. A failure while building the report is logged only by exception class and
     * nothing is sent.
     */
    private static void sendReport(Context context, String diagId, String source, String event, JSONObject extra, boolean terminal) {
        try {
            JSONObject json = buildBaseReport(context, diagId, source, event);
            // Extra fields overwrite base fields of the same name. They are merged before the
            // dedupe key is computed, so the result and error keys take part in it.
            merge(json, extra);
            String dedupeKey = dedupeKey(json);
            json.put("diagnostic_report_dedupe_key", dedupeKey);
            json.put("diagnostic_report_sent", true);
            sendAsync(context, json.toString(), terminal);
            AppDiagnosticsLogger.log(
                    context,
                    "vpn_start_diag event=" + event + " vpn_start_attempt_id=" + diagId
                            + " start_source=" + json.optString("power_button_event", "")
                            + " diagnostic_report_dedupe_key=" + dedupeKey
                            + " diagnostic_report_sent=true selected_route=" + json.optString("selected_route", "")
                            + " payload_logged=false"
            );
        } catch (Exception e) {
            Log.w(TAG, "diag_build_failed class=" + e.getClass().getSimpleName());
        }
    }

    /**
     * Declared to throw because JSONObject.put throws a checked exception. Any failure here aborts
     * the whole report in sendReport.
     */
    private static JSONObject buildBaseReport(Context context, String diagId, String source, String event) throws Exception {
        JSONObject routeSnapshot = LiveRouteControlPlane.diagnosticsSnapshot(context);
        JSONObject serviceSnapshot = ObtaVelService.diagnosticsSnapshot(context);
        JSONObject tunState = tunState();
        JSONObject json = new JSONObject();
        json.put("diag_schema", "vpn_start_diag_v1");
        json.put("diag_id", safe(diagId, "unknown"));
        json.put("timestamp_ms", System.currentTimeMillis());
        json.put("event", safe(event, "unknown"));
        json.put("app_version_name", BuildConfig.VERSION_NAME);
        json.put("versionCode", BuildConfig.VERSION_CODE);
        json.put("package_name", BuildConfig.APPLICATION_ID);
        json.put("build_track", buildTrack());
        json.put("device_model", sanitize(Build.MODEL, 80));
        json.put("android_version", sanitize(Build.VERSION.RELEASE, 40));
        json.put("sdk_int", Build.VERSION.SDK_INT);
        json.put("network_type", networkType(context));
        json.put("power_button_event", safe(source, "normal_button"));
        json.put("auth_state", authState(context));
        json.put("device_state", deviceState(context));
        // Prefers the capabilities recorded in the route snapshot and falls back to the current
        // list when that value is blank. In both cases the comma-separated text becomes a JSON
        // array.
        json.put("capabilities_sent", splitCsv(firstNonEmpty(
                routeSnapshot.optString("client_capabilities_sent", ""),
                LiveRouteControlPlane.clientCapabilitiesCsv()
        )));
        json.put("snapshot_request_state", snapshotRequestState(routeSnapshot));
        // These two fields always carry the literal "not_recorded", and the three checks further
        // down are always "skipped".
        json.put("snapshot_http_status", "not_recorded");
        json.put("snapshot_duration_ms", "not_recorded");
        json.put("snapshot_signature_result", routeSnapshot.optString("snapshot_signature_result", routeSnapshot.optString("signature_validation", "")));
        json.put("route_policy_version", routeSnapshot.optString("route_policy_version", ""));
        json.put("selected_route", routeSnapshot.optString("selected_route_id", ""));
        json.put("fallback_chain", splitPipe(routeSnapshot.optString("fallback_chain", "")));
        json.put("candidate_routes", splitPipe(routeSnapshot.optString("candidate_route_ids", "")));
        json.put("reject_reasons", parseRejectReasons(routeSnapshot.optString("policy_reject_reasons", "")));
        json.put("route_source", routeSnapshot.optString("route_source", ""));
        json.put("transport_family", routeSnapshot.optString("transport_family", ""));
        // MASQUE counts as detected when either the transport family or the selected transport id
        // matches, compared case-insensitively.
        boolean masque = "masque_h3".equalsIgnoreCase(routeSnapshot.optString("transport_family", ""))
                || "connect_ip_masque".equalsIgnoreCase(routeSnapshot.optString("selected_transport_id", ""));
        json.put("masque_mode", masque ? "connect-ip" : "");
        // Parsed as (a || b) ? "granted" : "unknown", so "granted" means at least one snapshot
        // reported true. No value other than these two is produced.
        json.put("vpn_permission_result", routeSnapshot.optBoolean("vpn_permission_granted", false)
                || serviceSnapshot.optBoolean("vpn_permission_granted", false) ? "granted" : "unknown");
        json.put("ObtaVelService_state", serviceSnapshot.optString("vpn_state", ""));
        copyIfPresent(serviceSnapshot, json, "network_handover_detected");
        copyIfPresent(serviceSnapshot, json, "network_event_sequence");
        copyIfPresent(serviceSnapshot, json, "previous_network_id");
        copyIfPresent(serviceSnapshot, json, "current_network_id");
        copyIfPresent(serviceSnapshot, json, "previous_transport");
        copyIfPresent(serviceSnapshot, json, "current_transport");
        copyIfPresent(serviceSnapshot, json, "protected_socket_network_id");
        copyIfPresent(serviceSnapshot, json, "protected_socket_transport");
        copyIfPresent(serviceSnapshot, json, "masque_reconnect_attempted");
        copyIfPresent(serviceSnapshot, json, "masque_reconnect_result");
        copyIfPresent(serviceSnapshot, json, "old_session_id");
        copyIfPresent(serviceSnapshot, json, "new_session_id");
        copyIfPresent(serviceSnapshot, json, "last_tun_rx_ms_ago");
        copyIfPresent(serviceSnapshot, json, "last_tun_tx_ms_ago");
        copyIfPresent(serviceSnapshot, json, "last_masque_rx_ms_ago");
        copyIfPresent(serviceSnapshot, json, "last_masque_tx_ms_ago");
        copyIfPresent(serviceSnapshot, json, "post_reconnect_dns_check");
        copyIfPresent(serviceSnapshot, json, "post_reconnect_https_check");
        copyIfPresent(serviceSnapshot, json, "post_reconnect_egress_check");
        copyIfPresent(serviceSnapshot, json, "handover_retry_count");
        copyIfPresent(serviceSnapshot, json, "ui_state");
        json.put("tun_present", tunState.optString("present", "unknown"));
        json.put("tun_mtu", tunState.optString("mtu", ""));
        json.put("local_tun_prefix_class", tunState.optString("prefix_class", ""));
        json.put("egress_check", "skipped");
        json.put("dns_check", "skipped");
        json.put("https_check", "skipped");
        json.put("duration_total_ms", durationMs(context));
        json.put("payload_logged", false);
        return json;
    }

    /**
     * Joins seven report fields with "|" and hashes them, so reports with the same attempt, event,
     * source, route, result and error share one key. For example, a success with no error hashes
     * "id|vpn_start_success|normal_button|r1|ok||". Being a 32-bit String hash, distinct inputs
     * can still collide.
     */
    private static String dedupeKey(JSONObject json) {
        String base = json.optString("diag_id", "") + "|"
                + json.optString("event", "") + "|"
                + json.optString("power_button_event", "") + "|"
                + json.optString("selected_route", "") + "|"
                + json.optString("service_start_result", "") + "|"
                + json.optString("error_class", "") + "|"
                + json.optString("error_code", "");
        return "vpn_start_diag_" + Integer.toHexString(base.hashCode());
    }

    /**
     * Fire-and-forget. The caller returns before the post completes and the result is only logged.
     * Only one payload can be queued, so a later failure replaces an earlier queued one.
     */
    private static void sendAsync(Context context, String payload, boolean cacheOnFailure) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            boolean ok = false;
            int status = -1;
            boolean cached = false;
            String telegramOk = "unknown";
            String telegramSkipped = "unknown";
            String telegramReason = "";
            try {
                PostResult result = post(app, payload);
                status = result.httpStatus;
                telegramOk = result.telegramOk;
                telegramSkipped = result.telegramSkipped;
                telegramReason = result.telegramReason;
                // Only 2xx counts as delivered. The synthetic -2 and 401 statuses from post, and
                // -1 after an exception, all count as failures.
                ok = status >= 200 && status < 300;
            } catch (Exception e) {
                Log.w(TAG, "diag_send_failed class=" + e.getClass().getSimpleName());
            }
            // Failed reports are kept so the next launch can resend them.
            if (ok) {
                // A successful post clears the queued entry even when this payload was not the
                // queued one.
                prefs(app).edit().remove(KEY_PENDING_JSON).apply();
            } else if (cacheOnFailure) {
                cached = true;
                prefs(app).edit().putString(KEY_PENDING_JSON, payload).apply();
            }
            Log.i(TAG, "diag_post_result ok=" + ok
                    + " http_status=" + status
                    + " cached=" + cached
                    + " telegram_ok=" + telegramOk
                    + " telegram_skipped=" + telegramSkipped
                    + " telegram_reason=" + telegramReason);
        }, "vpn-start-diag-post").start();
    }

    /**
     * Returns without any network call in two cases. A null payload or one over 16384 characters
     * gives status -2, and a token shorter than 20 characters gives 401 with reason missing_token.
     */
    private static PostResult post(Context context, String payload) throws Exception {
        if (payload == null || payload.length() > 16 * 1024) return new PostResult(-2, "unknown", "unknown", "");
        SharedPreferences appPrefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String token = appPrefs.getString("token", "");
        if (token == null || token.length() < 20) return new PostResult(401, "unknown", "unknown", "missing_token");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(API_BASE + ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Reads the normal stream for 2xx and 3xx responses and the error stream otherwise.
            // The error stream may be null, which is handled below.
            InputStream stream = status >= 200 && status < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            if (stream != null) {
                byte[] buffer = new byte[256];
                int read;
                // Keeps reading to the end of the stream but stops appending once 1024 characters
                // are held. Each 256-byte chunk is decoded on its own, so a multi-byte character
                // split across chunks can decode wrongly, which the lenient JSON parse below
                // tolerates.
                while ((read = stream.read(buffer)) >= 0) {
                    if (body.length() < 1024) {
                        body.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                    }
                }
                stream.close();
            }
            String telegramOk = "unknown";
            String telegramSkipped = "unknown";
            String telegramReason = "";
            // A body that is not JSON, or has no "telegram" object, leaves the three values at
            // their defaults and does not fail the post.
            try {
                JSONObject response = new JSONObject(body.toString());
                JSONObject telegram = response.optJSONObject("telegram");
                if (telegram != null) {
                    telegramOk = String.valueOf(telegram.optBoolean("ok", false));
                    telegramSkipped = String.valueOf(telegram.optBoolean("skipped", false));
                    telegramReason = sanitize(telegram.optString("reason", ""), 80);
                }
            } catch (Exception ignored) {
            }
            return new PostResult(status, telegramOk, telegramSkipped, telegramReason);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Uses the same 20-character threshold as post, so "unauthenticated" here corresponds to the
     * missing_token result there.
     */
    private static String authState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        return token != null && token.length() >= 20 ? "authenticated" : "unauthenticated";
    }

    private static String deviceState(Context context) {
        try {
            int deviceId = XrayConfigStorage.getSelectedDeviceId(context);
            if (deviceId <= 0) deviceId = XrayConfigStorage.getActiveDeviceId(context);
            if (deviceId <= 0) return "not_bound";
            if (XrayConfigStorage.isSelectedDeviceLocallyBlocked(context)) return "expired";
            String link = XrayConfigStorage.getSavedLinkForDevice(context, deviceId);
            return link != null && link.startsWith("vless://") ? "active" : "issued";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * The first match wins. For example, route_source "cached_snapshot" returns "http_status" even
     * when fallback_reason is set, and a validation result of "not_loaded" or empty falls through
     * to "not_started".
     */
    private static String snapshotRequestState(JSONObject routeSnapshot) {
        String source = routeSnapshot.optString("route_source", "");
        String validation = routeSnapshot.optString("snapshot_validation_result", "");
        if ("server_snapshot".equals(source) || "cached_snapshot".equals(source)) return "http_status";
        if ("server_snapshot_unavailable".equals(routeSnapshot.optString("fallback_reason", ""))) return "failed";
        if (validation != null && !validation.isEmpty() && !"not_loaded".equals(validation)) return "started";
        return "not_started";
    }

    /**
     * Measured from the stored start time of the current attempt, and 0 when none is stored or
     * when the clock has moved backwards.
     */
    private static long durationMs(Context context) {
        SharedPreferences prefs = prefs(context);
        long startedAt = prefs.getLong(KEY_CURRENT_STARTED_AT_MS, 0L);
        return startedAt > 0L ? Math.max(0L, System.currentTimeMillis() - startedAt) : 0L;
    }

    /**
     * Looks only at an interface named tun0, and an interface that exists but is down is reported
     * as absent. Any exception during enumeration reports every field as unknown.
     */
    private static JSONObject tunState() {
        JSONObject value = new JSONObject();
        try {
            NetworkInterface iface = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .filter(n -> "tun0".equals(n.getName()))
                    .findFirst()
                    .orElse(null);
            if (iface == null || !iface.isUp()) {
                value.put("present", "absent");
                value.put("mtu", "");
                value.put("prefix_class", "none");
            } else {
                value.put("present", "present");
                // Stored as an int, but read back with optString, so the report carries the MTU as
                // a string.
                value.put("mtu", iface.getMTU());
                value.put("prefix_class", "tun0_present");
            }
        } catch (Exception e) {
            try {
                value.put("present", "unknown");
                value.put("mtu", "");
                value.put("prefix_class", "unknown");
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * Wi-Fi is checked before cellular, so a network having both reports wifi. Other transports,
     * or no active network, give unknown.
     */
    private static String networkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
            if (caps == null) return "unknown";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    private static String buildTrack() {
        return BuildConfig.APPLICATION_ID.endsWith(".lab") ? "owner_lab" : "release";
    }

    private static JSONArray splitCsv(String raw) {
        return split(raw, ",");
    }

    /**
     * Pattern.quote is needed in split because String.split takes a regex and a bare "|" would
     * split between every character.
     */
    private static JSONArray splitPipe(String raw) {
        return split(raw, "|");
    }

    /**
     * Each part goes through safe with an empty fallback, so blank parts and parts that sanitize
     * to nothing are dropped. For example, "a||b|" yields ["a","b"].
     */
    private static JSONArray split(String raw, String delimiter) {
        JSONArray values = new JSONArray();
        if (raw == null || raw.trim().isEmpty()) return values;
        for (String part : raw.split(Pattern.quote(delimiter))) {
            String safe = safe(part, "");
            if (!safe.isEmpty()) values.put(safe);
        }
        return values;
    }

    /**
     * Expects "route=r1|r2;route2=r3". For example, "r1=timeout|blocked;=x;r2" gives
     * {"r1":["timeout","blocked"]}, because "=x" has '=' at index 0 and "r2" has none. A repeated
     * route overwrites its earlier entry.
     */
    private static JSONObject parseRejectReasons(String raw) {
        JSONObject object = new JSONObject();
        if (raw == null || raw.trim().isEmpty()) return object;
        for (String part : raw.split(";")) {
            int idx = part.indexOf('=');
            if (idx <= 0) continue;
            String route = safe(part.substring(0, idx), "");
            String reasons = part.substring(idx + 1);
            if (!route.isEmpty()) {
                try {
                    object.put(route, splitPipe(reasons));
                } catch (Exception ignored) {
                }
            }
        }
        return object;
    }

    /**
     * Absent keys are not added at all, which keeps the report free of empty placeholders. String
     * values are sanitized and capped at 300 characters, and other types are copied unchanged.
     */
    private static void copyIfPresent(JSONObject source, JSONObject target, String key) {
        if (source == null || target == null || key == null || !source.has(key)) return;
        try {
            Object value = source.opt(key);
            if (value instanceof String) {
                target.put(key, sanitize((String) value, MAX_ERROR_MESSAGE));
            } else {
                target.put(key, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies every key from source into target and overwrites existing ones. Strings are sanitized
     * and capped the same way as in copyIfPresent, and a key that fails to copy is skipped without
     * stopping the rest.
     */
    private static void merge(JSONObject target, JSONObject source) {
        if (target == null || source == null) return;
        JSONArray names = source.names();
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i, "");
            if (key.isEmpty()) continue;
            try {
                Object value = source.opt(key);
                if (value instanceof String) {
                    target.put(key, sanitize((String) value, MAX_ERROR_MESSAGE));
                } else {
                    target.put(key, value);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A value made only of whitespace counts as empty, and in that case b is returned as-is, even
     * if it is null or blank.
     */
    private static String firstNonEmpty(String a, String b) {
        return a != null && !a.trim().isEmpty() ? a : b;
    }

    /**
     * Caps the value at 160 characters. A value that is null or sanitizes to empty gets the
     * fallback, so safe(null, "normal_button") returns "normal_button".
     */
    private static String safe(String value, String fallback) {
        String safe = sanitize(value, 160);
        return safe.isEmpty() ? fallback : safe;
    }

    /**
     * Null becomes an empty string. Truncation happens after DiagnosticsSanitizer.safeLabel, so
     * the cap applies to the sanitized text.
     */
    private static String sanitize(String value, int maxLen) {
        if (value == null) return "";
        String safe = DiagnosticsSanitizer.safeLabel(value);
        if (safe.length() > maxLen) return safe.substring(0, maxLen);
        return safe;
    }

    /**
     * Carries the HTTP status, or -2 or 401 for the local early returns in post, along with the
     * "true", "false" or "unknown" strings parsed from the response's telegram object.
     */
    private static final class PostResult {
        final int httpStatus;
        final String telegramOk;
        final String telegramSkipped;
        final String telegramReason;

        PostResult(int httpStatus, String telegramOk, String telegramSkipped, String telegramReason) {
            this.httpStatus = httpStatus;
            this.telegramOk = telegramOk;
            this.telegramSkipped = telegramSkipped;
            this.telegramReason = telegramReason;
        }
    }
}
