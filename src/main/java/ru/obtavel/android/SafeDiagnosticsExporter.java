/*
 * Assembles a JSON diagnostics report from the VPN service, command controller and route selector
 * snapshots, keeping only sanitized lowercase tokens, non-negative counters and fixed placeholder
 * strings. build collects the values in order and hands the partly built object to
 * ShalAiLiteDiagnosticsClassifier so its verdict is stored alongside. If a step throws, build
 * returns whatever was gathered up to that point. buildText renders the object as indented text
 * with a fixed fallback, and writeToCache writes that text to a file in the app cache.
 */
package ru.obtavel.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Builds the safe diagnostics envelope.
 *
 * <p>Reasons and states are reduced to sanitized tokens and counters to
 * non-negative numbers; payloads are never included.</p>
 */
public final class SafeDiagnosticsExporter {
    /**
     * Name of the report file; writeToCache puts it in a diagnostics folder under the app cache
     * and overwrites it on each call.
     */
    public static final String FILE_NAME = "shalpin-safe-diagnostics.txt";
    private SafeDiagnosticsExporter() {}

    /**
     * The returned object may be incomplete: any exception stops filling, and the keys put so far
     * are returned. For example, if the VPN snapshot is null, reading tcp_reality_proof throws a
     * NullPointerException and the result is empty.
     */
    public static JSONObject build(Context context) {
        JSONObject out = new JSONObject();
        try {
            JSONObject vpn = ObtaVelService.diagnosticsSnapshot(context);
            JSONObject command = ObtaVelCommandController.diagnosticsSnapshot(context);
            // May be null when the snapshot lacks this object; every helper below that takes tcp
            // treats null as no data rather than failing.
            JSONObject tcp = vpn.optJSONObject("tcp_reality_proof");
            out.put("schema_version", "safe_diagnostics_v1");
            out.put("build_id", "1.1.00-alpha");
            out.put("app_version", BuildConfig.VERSION_NAME);
            out.put("app_version_code", BuildConfig.VERSION_CODE);
            out.put("debug_channel", "release");
            out.put("device_model_class", deviceModelClass());
            out.put("android_api_level", Build.VERSION.SDK_INT);
            out.put("network_type_class", networkTypeClass(context));
            out.put("route_selection", BetaRouteSelector.diagnosticsSnapshot(context));
            String selectedTransport = selectedTransport(vpn, tcp);
            out.put("selected_transport", selectedTransport);
            out.put("native_profile", nativeProfile(vpn, tcp));
            // The command controller's effective_state wins whenever that key is present, even if
            // empty, in which case it sanitizes to unknown; vpn_state is read only when the key is
            // missing.
            out.put("connection_state", safeState(command.optString("effective_state", vpn.optString("vpn_state", "unknown"))));
            // The VPN disconnect reason is preferred over the controller's last error;
            // whitespace-only values are skipped, and with neither present the literal none is
            // sanitized and stored.
            out.put("last_reason_code", safeReason(firstNonEmpty(vpn.optString("last_disconnect_reason", ""), command.optString("last_error", ""), "none")));
            out.put("connect_duration_ms", "not_available_in_safe_export");
            out.put("disconnect_cleanup_status", cleanupStatus(tcp));
            // Counters come from safeCount, so each is a non-negative long, or the
            // not_available_in_safe_export string when the key is missing or not numeric.
            out.put("tun_packet_seen_count", safeCount(tcp, "hev_tun_read_count"));
            out.put("secure_exchange_success_count", "not_available_in_safe_export");
            out.put("dns_query_ok_count", safeCount(tcp, "dns_response_written_to_tun_count"));
            out.put("dns_response_written_to_tun_count", safeCount(tcp, "dns_response_written_to_tun_count"));
            out.put("stream_opened_443_count", safeCount(tcp, "stream_opened_443_count"));
            out.put("dot_reject_853_count", safeCount(tcp, "dot_tcp853_count"));
            out.put("udp_quic_reject_count", safeCount(tcp, "udp_quic_reject_count"));
            out.put("ipv6_reject_count", safeCount(tcp, "ipv6_reject_count"));
            out.put("writer_error_count", safeCount(tcp, "stat_tun_writer_syscall_error"));
            out.put("tun_writer_error_count", safeCount(tcp, "stat_tun_writer_syscall_error"));
            out.put("flow_correlation_miss", safeCount(tcp, "stat_flow_correlation_miss"));
            out.put("tun_reader_inbound_rst_detected", safeCount(tcp, "stat_tun_reader_inbound_rst_detected"));
            out.put("tun_return_path", new JSONObject()
                .put("outer_egress_bytes_received", safeCount(tcp, "stat_outer_egress_bytes_rcvd"))
                .put("shaltransport_frames_valid", safeCount(tcp, "stat_shaltransport_frames_valid"))
                .put("flow_correlation_match", safeCount(tcp, "stat_flow_correlation_match"))
                .put("flow_correlation_miss", safeCount(tcp, "stat_flow_correlation_miss"))
                .put("tcp_engine_segments_generated", safeCount(tcp, "stat_tcp_engine_segments_generated"))
                .put("tun_writer_raw_bytes_written", safeCount(tcp, "stat_tun_writer_raw_bytes_written"))
                .put("tun_writer_syscall_error", safeCount(tcp, "stat_tun_writer_syscall_error"))
                .put("tun_reader_inbound_rst_detected", safeCount(tcp, "stat_tun_reader_inbound_rst_detected"))
                .put("android_ack_after_response_count", safeCount(tcp, "stat_android_ack_after_response_count"))
                .put("fin_sent_after_ack_count", safeCount(tcp, "stat_fin_sent_after_ack_count"))
                .put("checksum_recalc_count", safeCount(tcp, "stat_checksum_recalc_count"))
                .put("checksum_error_count", safeCount(tcp, "stat_checksum_error_count"))
                .put("payload_logged", false));
            out.put("tun_hardening", new JSONObject()
                .put("tun_hardening_enabled", safeCount(tcp, "tun_hardening_enabled"))
                .put("flow_eviction_delay_enabled", safeCount(tcp, "flow_eviction_delay_enabled"))
                .put("seq_ack_recalc_hardening_enabled", safeCount(tcp, "seq_ack_recalc_hardening_enabled"))
                .put("checksum_force_recalc_enabled", safeCount(tcp, "checksum_force_recalc_enabled"))
                .put("tun_rst_detection_enabled", safeCount(tcp, "tun_rst_detection_enabled"))
                .put("flow_retention_ms", safeCount(tcp, "flow_retention_ms"))
                .put("flow_timewait_entered_count", safeCount(tcp, "stat_flow_timewait_entered_count"))
                .put("flow_timewait_evicted_count", safeCount(tcp, "stat_flow_timewait_evicted_count"))
                .put("seq_ack_recalc_count", safeCount(tcp, "stat_seq_ack_recalc_count"))
                .put("seq_ack_recalc_error_count", safeCount(tcp, "stat_seq_ack_recalc_error_count")));
            out.put("dns_mvp", new JSONObject()
                .put("enabled", safeCount(tcp, "dns_mvp_enabled"))
                .put("query_from_tun_count", safeCount(tcp, "dns_query_from_tun_count"))
                .put("query_sent_to_node_count", safeCount(tcp, "dns_query_sent_to_node_count"))
                .put("response_from_node_count", safeCount(tcp, "dns_response_from_node_count"))
                .put("response_written_to_tun_count", safeCount(tcp, "dns_response_written_to_tun_count"))
                .put("timeout_count", safeCount(tcp, "dns_timeout_count"))
                .put("error_count", safeCount(tcp, "dns_error_count"))
                .put("payload_logged", false));
            out.put("active_reject_counts", new JSONObject()
                .put("dns_udp53", safeCount(tcp, "dns_udp53_count"))
                .put("dot_853", safeCount(tcp, "dot_tcp853_count"))
                .put("ipv6", safeCount(tcp, "ipv6_reject_count"))
                .put("udp_quic", safeCount(tcp, "udp_quic_reject_count")));
            out.put("dns_gate_status", dnsGateStatus(tcp));
            out.put("dot_gate_status", safeCount(tcp, "dot_tcp853_count"));
            out.put("ipv6_gate_status", safeCount(tcp, "ipv6_reject_count"));
            out.put("udp_quic_gate_status", safeCount(tcp, "udp_quic_reject_count"));
            out.put("fallback_status", fallbackStatus(vpn, selectedTransport));
            out.put("error_class", safeReason(command.optString("last_error", "none")));
            // The classifier reads connection_state, last_reason_code, error_class,
            // route_selection, fallback_status, dns_gate_status, dns_mvp and the top-level
            // counters from this object, so this call must stay after all of them are put.
            JSONObject shalAiLite = ShalAiLiteDiagnosticsClassifier.classify(out);
            out.put("shalai_lite", shalAiLite);
            out.put("issue_class", shalAiLite.optString("issue_class", "unknown"));
            out.put("issue_severity", shalAiLite.optString("severity", "low"));
            out.put("recommended_action", shalAiLite.optString("next_action", "ask_tester_for_steps_and_safe_diagnostics"));
            out.put("shalcord_voice_webrtc", new JSONObject()
                .put("status", "not_tested")
                .put("capability_source", "shalcord_voice_product_integration_v0")
                .put("telegram_voice_replaced", false)
                .put("audio_recorded", false)
                .put("contacts_logged", false)
                .put("chat_logged", false)
                .put("call_content_logged", false)
                .put("payload_logged", false));
            out.put("timestamp_rounded", roundedTimestamp());
            // Written last, so its presence shows that every earlier step completed without an
            // exception.
            out.put("payload_logged", false);
        } catch (Exception e) {
            // Return whatever was collected before the failure.
        }
        return out;
    }

    /**
     * Renders build's result with two-space indentation and a trailing newline; if rendering
     * throws, a fixed minimal JSON line marked json_error is returned instead, so callers always
     * get text.
     */
    public static String buildText(Context context) {
        try {
            return build(context).toString(2) + "\n";
        } catch (Exception e) {
            return "{\"schema_version\":\"safe_diagnostics_v1\",\"error_class\":\"json_error\",\"payload_logged\":false}\n";
        }
    }

    /**
     * Creates the cache folder if needed, then writes the UTF-8 text, replacing any earlier file;
     * I/O errors propagate to the caller.
     */
    public static File writeToCache(Context context) throws Exception {
        File dir = new File(context.getCacheDir(), "diagnostics");
        // The final isDirectory check lets the call succeed when mkdirs fails because the folder
        // already exists, for instance if it was created between the exists and mkdirs calls.
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("safe diagnostics cache unavailable");
        }
        File file = new File(dir, FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buildText(context).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Combines the sanitized manufacturer with the API level, e.g. a manufacturer of "Google" on
     * API 34 gives google_api_34; if sanitizing leaves nothing, android is used.
     */
    private static String deviceModelClass() {
        String manufacturer = sanitizeToken(Build.MANUFACTURER);
        return (manufacturer.isEmpty() ? "android" : manufacturer) + "_api_" + Build.VERSION.SDK_INT;
    }

    /**
     * Classifies the active network's transport; a failure, a missing network or missing
     * capabilities, or a transport other than the three checked yields unknown.
     */
    private static String networkTypeClass(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            if (caps == null) return "unknown";
            // Order sets precedence: a network reporting both Wi-Fi and VPN transports is reported
            // as wifi, and cellular is reported as lte_or_5g without telling generations apart.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "lte_or_5g";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        } catch (Exception ignored) {}
        return "unknown";
    }

    /**
     * Any positive egress or DNS counter in tcp marks the native path; otherwise the lowercased
     * protocol name and label are joined and searched, native keywords first. For example, name
     * "Xray" with an empty label matches fallback, while a label containing both shal-core and
     * reality gives native.
     */
    private static String selectedTransport(JSONObject vpn, JSONObject tcp) {
        if (tcp != null && (tcp.optLong("general_tcp_egress_mode", 0) > 0 || tcp.optLong("egress_worker_used", 0) > 0 || tcp.optLong("dns_mvp_enabled", 0) > 0)) {
            return "native";
        }
        String low = ((vpn == null ? "" : vpn.optString("protocol_name", "")) + " " + (vpn == null ? "" : vpn.optString("protocol_label", ""))).toLowerCase(Locale.ROOT);
        if (low.contains("native") || low.contains("shal-core") || low.contains("shaltransport")) return "native";
        if (low.contains("xray") || low.contains("reality") || low.contains("fallback")) return "fallback";
        return "unknown";
    }

    /**
     * Uses the same counter test as selectedTransport, so a native selection made from counters
     * always reports node4; otherwise only a label containing node4-fi/shal-core does.
     */
    private static String nativeProfile(JSONObject vpn, JSONObject tcp) {
        if (tcp != null && (tcp.optLong("general_tcp_egress_mode", 0) > 0 || tcp.optLong("egress_worker_used", 0) > 0 || tcp.optLong("dns_mvp_enabled", 0) > 0)) {
            return "node4";
        }
        String label = vpn == null ? "" : vpn.optString("protocol_label", "");
        return label.toLowerCase(Locale.ROOT).contains("node4-fi/shal-core") ? "node4" : "unknown";
    }

    /**
     * A native selection marks fallback as secondary_not_primary, the value the classifier needs
     * for no_issue_observed; otherwise only a protocol name equal to xray, ignoring case, counts
     * as running.
     */
    private static String fallbackStatus(JSONObject vpn, String selectedTransport) {
        if ("native".equals(selectedTransport)) return "secondary_not_primary";
        String p = vpn == null ? "" : vpn.optString("protocol_name", "");
        return "xray".equalsIgnoreCase(p) ? "selected_or_running" : "unknown";
    }

    /**
     * A missing or empty cleanup_success value is unknown; anything else is masked and tokenized
     * like a reason.
     */
    private static String cleanupStatus(JSONObject tcp) {
        if (tcp == null) return "unknown";
        String v = tcp.optString("cleanup_success", "");
        return v.isEmpty() ? "unknown" : safeReason(v);
    }

    /**
     * Negative numbers clamp to zero and fractions truncate, e.g. -3 gives 0 and 2.7 gives 2; a
     * non-numeric value such as the string "5" or a boolean is reported as not available rather
     * than parsed.
     */
    private static Object safeCount(JSONObject tcp, String key) {
        if (tcp == null || !tcp.has(key)) return "not_available_in_safe_export";
        Object v = tcp.opt(key);
        return v instanceof Number ? Math.max(0L, ((Number) v).longValue()) : "not_available_in_safe_export";
    }

    /**
     * Missing counters count as zero. Queries with responses and no errors give tunneled; queries
     * with no responses give blocked_or_failed whatever the error count; queries with responses
     * and errors, or no queries at all, give not_observed. For example, query 3, response 2, error
     * 1 gives not_observed.
     */
    private static String dnsGateStatus(JSONObject tcp) {
        if (tcp == null) return "not_available_in_safe_export";
        long query = tcp.optLong("dns_query_from_tun_count", 0);
        long response = tcp.optLong("dns_response_written_to_tun_count", 0);
        long error = tcp.optLong("dns_error_count", 0);
        if (query > 0 && response > 0 && error == 0) return "tunneled";
        if (query > 0 && response == 0) return "blocked_or_failed";
        return "not_observed";
    }

    /**
     * Empty results, including null or punctuation-only input, become unknown so the classifier
     * never sees an empty state.
     */
    private static String safeState(String state) {
        String v = sanitizeToken(state);
        return v.isEmpty() ? "unknown" : v;
    }

    /**
     * The reason is passed through DiagnosticsSanitizer.mask before tokenizing, and an empty
     * result becomes none.
     */
    private static String safeReason(String reason) {
        String v = sanitizeToken(DiagnosticsSanitizer.mask(reason == null ? "" : reason));
        return v.isEmpty() ? "none" : v;
    }

    /**
     * Lowercases and trims, keeps ASCII letters, digits, underscore and hyphen, turns space, dot,
     * colon and slash into underscore, drops everything else including non-ASCII letters, and
     * stops at 64 output characters. For example, "Node4-FI/Shal Core" becomes node4-fi_shal_core.
     */
    private static String sanitizeToken(String s) {
        if (s == null) return "";
        String lower = s.trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lower.length() && out.length() < 64; i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                out.append(c);
            } else if (c == ' ' || c == '.' || c == ':' || c == '/') {
                out.append('_');
            }
        }
        return out.toString();
    }

    /**
     * Seconds are cut rather than rounded, so 12:34:59 UTC is written with T12:34Z; a new
     * formatter is built on each call.
     */
    private static String roundedTimestamp() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }

    /**
     * Returns the first value that is not blank, untrimmed as given, or an empty string when all
     * are null or blank.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v;
        }
        return "";
    }
}
