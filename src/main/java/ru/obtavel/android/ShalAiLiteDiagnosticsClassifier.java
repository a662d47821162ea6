/*
 * Classifies a safe diagnostics object, as built by SafeDiagnosticsExporter, into an issue class,
 * severity, confidence, next action and summary using fixed local rules. classify wraps decide,
 * which reads tokens and counters from the snapshot and returns the first rule that matches, then
 * adds the selected route id. Tokens are masked and sanitized like the exporter's. Counters accept
 * numbers or numeric strings, so placeholder strings count as zero.
 */
package ru.obtavel.android;

import java.util.Locale;

import org.json.JSONObject;

/**
 * ShalAI Lite.
 *
 * Local rule-based classification of a safe diagnostics snapshot. It makes no
 * remote calls.
 */
final class ShalAiLiteDiagnosticsClassifier {
    static final String VERSION = "shalai-lite-rules-v1";

    private ShalAiLiteDiagnosticsClassifier() {}

    /**
     * A null snapshot is treated as empty, which matches no rule and yields the unknown decision;
     * if anything throws, the object is returned with the keys put so far.
     */
    static JSONObject classify(JSONObject safeSnapshot) {
        JSONObject out = new JSONObject();
        try {
            Decision d = decide(safeSnapshot == null ? new JSONObject() : safeSnapshot);
            out.put("version", VERSION);
            out.put("issue_class", d.issueClass);
            out.put("severity", d.severity);
            out.put("confidence", d.confidence);
            out.put("next_action", d.nextAction);
            out.put("support_summary", d.supportSummary);
            out.put("selected_route_id", selectedRouteId(safeSnapshot));
            out.put("payload_logged", false);
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Rules are checked in a fixed order and the first match wins, so order decides overlaps: a
     * reason of tcp_connect_timeout hits node_unreachable before the tcp_stream_issue rule, and a
     * flow miss together with writer errors is reported as tcp_stream_issue, not possible_leak.
     */
    private static Decision decide(JSONObject s) {
        String state = token(s.optString("connection_state", ""));
        // last_reason_code is preferred; error_class is used only when it is blank.
        String reason = token(firstNonEmpty(s.optString("last_reason_code", ""), s.optString("error_class", "")));
        JSONObject route = s.optJSONObject("route_selection");
        String routeFailure = token(route == null ? "" : route.optString("selected_route_failure_reason", ""));
        String fallback = token(s.optString("fallback_status", ""));
        String dnsGate = token(s.optString("dns_gate_status", ""));
        JSONObject dns = s.optJSONObject("dns_mvp");
        // Takes the larger of the nested dns_mvp counter and a top-level one; either may be absent
        // and then counts as zero.
        long dnsErrors = Math.max(count(dns, "error_count"), count(s, "dns_error_count"));
        long dnsTimeouts = Math.max(count(dns, "timeout_count"), count(s, "dns_timeout_count"));
        long dnsResponses = Math.max(count(dns, "response_written_to_tun_count"), count(s, "dns_response_written_to_tun_count"));
        long streamOpen = count(s, "stream_opened_443_count");
        long writerErrors = count(s, "writer_error_count");
        long flowMiss = count(s, "flow_correlation_miss");
        long inboundRst = count(s, "tun_reader_inbound_rst_detected");
        String cleanup = token(s.optString("disconnect_cleanup_status", ""));

        // Matching is by substring on the token, so any reason containing login, such as
        // login_expired, counts.
        if (containsAny(reason, "missing_token", "login", "registration", "auth_required")) {
            return decision("registration_issue", "high", "ask_tester_to_register_or_login_again", "high",
                "Tester is not fully authenticated.");
        }
        if (containsAny(reason, "vpn_permission", "permission_required") || "needs_app".equals(state)) {
            return decision("vpn_permission_issue", "medium", "ask_tester_to_grant_android_vpn_permission", "high",
                "Android VPN permission is missing or the app needs foreground action.");
        }
        if (containsAny(routeFailure, "tcp_timeout", "node_unreachable", "candidate_health_fail", "no_candidate")
            || containsAny(reason, "node_unreachable", "connect_timeout", "connection_refused")) {
            return decision("node_unreachable", "high", "check_selected_route_health_and_try_again", "medium",
                "Selected route is not reachable from tester network.");
        }
        if (containsAny(routeFailure, "overload", "session_limit") || containsAny(reason, "overload", "session_limit")) {
            return decision("node_overload", "medium", "wait_or_reduce_beta_load_then_retry", "medium",
                "Selected node may be overloaded.");
        }
        // Besides explicit DNS failures, a connected state with TCP 443 streams but zero DNS
        // responses is treated as a DNS issue, e.g. streamOpen 4 and dnsResponses 0.
        if (containsAny(dnsGate, "blocked_or_failed") || dnsErrors > 0 || dnsTimeouts > 0 || (dnsResponses == 0 && streamOpen > 0 && "connected".equals(state))) {
            return decision("dns_issue", "high", "retry_and_collect_safe_diagnostics_after_dns_test", "medium",
                "DNS bridge appears unhealthy or incomplete.");
        }
        if (writerErrors > 0 || inboundRst > 0 || containsAny(reason, "stream", "writer", "tcp")) {
            return decision("tcp_stream_issue", "high", "collect_safe_diagnostics_and_retry_on_same_route", "medium",
                "TCP/TUN stream path produced errors.");
        }
        if (flowMiss > 0 || containsAny(reason, "leak", "direct_egress")) {
            return decision("possible_leak", "critical", "stop_testing_and_escalate_to_owner", "medium",
                "Counters suggest a possible routing or correlation leak.");
        }
        if (containsAny(cleanup, "failed", "error") || containsAny(reason, "cleanup", "disconnect")) {
            return decision("disconnect_cleanup_issue", "high", "ask_tester_to_disconnect_reboot_and_report_proxy_state", "medium",
                "Disconnect cleanup needs attention.");
        }
        if (containsAny(reason, "diagnostics_send", "report_upload", "support_diagnostics")) {
            return decision("report_upload_issue", "low", "ask_tester_to_share_safe_diagnostics_manually", "medium",
                "Diagnostics/report upload failed.");
        }
        // Healthy only when connected, fallback_status is secondary_not_primary, and some stream
        // or DNS response was seen; anything else unmatched falls to unknown.
        if ("connected".equals(state) && "secondary_not_primary".equals(fallback) && (streamOpen > 0 || dnsResponses > 0)) {
            return decision("no_issue_observed", "info", "record_positive_beta_feedback", "medium",
                "Safe counters look healthy.");
        }
        return decision("unknown", "low", "ask_tester_for_steps_and_safe_diagnostics", "low",
            "No clear issue class matched safe counters.");
    }

    /**
     * Reads the raw snapshot, not the defaulted one, so a null snapshot or missing route_selection
     * gives unknown, as does an id that tokenizes to empty.
     */
    private static String selectedRouteId(JSONObject s) {
        if (s == null) return "unknown";
        JSONObject route = s.optJSONObject("route_selection");
        if (route == null) return "unknown";
        String id = route.optString("selected_route_id", "unknown");
        return token(id).isEmpty() ? "unknown" : token(id);
    }

    private static Decision decision(String issueClass, String severity, String nextAction, String confidence, String summary) {
        return new Decision(issueClass, severity, nextAction, confidence, summary);
    }

    /**
     * Missing keys count as zero. Numbers clamp at zero; other values are parsed as decimal
     * strings, so "7" gives 7 while not_available_in_safe_export, blank text, booleans or other
     * unparsable values give 0.
     */
    private static long count(JSONObject root, String key) {
        if (root == null || key == null || !root.has(key)) return 0L;
        Object v = root.opt(key);
        if (v instanceof Number) return Math.max(0L, ((Number) v).longValue());
        try {
            String s = String.valueOf(v);
            if (s == null || s.trim().isEmpty() || s.contains("not_available")) return 0L;
            return Math.max(0L, Long.parseLong(s.trim()));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Empty needles are skipped because every string contains the empty string and would otherwise
     * always match.
     */
    private static boolean containsAny(String value, String... needles) {
        if (value == null || needles == null) return false;
        for (String n : needles) {
            if (n != null && !n.isEmpty() && value.contains(n)) return true;
        }
        return false;
    }

    /**
     * Same character rules as the exporter's sanitizer, but applied after
     * DiagnosticsSanitizer.mask and capped at 96 characters.
     */
    private static String token(String s) {
        if (s == null) return "";
        String low = DiagnosticsSanitizer.mask(s).trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < low.length() && out.length() < 96; i++) {
            char c = low.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                out.append(c);
            } else if (c == ' ' || c == '.' || c == ':' || c == '/') {
                out.append('_');
            }
        }
        return out.toString();
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v;
        }
        return "";
    }

    /**
     * Immutable result of one rule; classify copies its fields into the output object.
     */
    private static final class Decision {
        final String issueClass;
        final String severity;
        final String nextAction;
        final String confidence;
        final String supportSummary;

        Decision(String issueClass, String severity, String nextAction, String confidence, String supportSummary) {
            this.issueClass = issueClass;
            this.severity = severity;
            this.nextAction = nextAction;
            this.confidence = confidence;
            this.supportSummary = supportSummary;
        }
    }
}
