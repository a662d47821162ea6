/*
 * Holds the string vocabulary for a capability ledger: a version tag, status values, capability
 * keys and provenance tags, plus two builders that return JSON. The two static builders share no
 * state and can be called in any order. Each call builds and returns a new object.
 */
package ru.obtavel.android;

import org.json.JSONArray;
import org.json.JSONObject;

final class CapabilityLedgerV1 {
    static final String VERSION = "capability-ledger-v1";

    /**
     * Status strings a ledger entry can carry. This class only defines them and compares nothing
     * against them.
     */
    static final String PASS = "pass";
    static final String FAIL = "fail";
    static final String BASIC_REACHABILITY_PASS = "basic_reachability_pass";
    static final String NOT_PROVEN = "not_proven";
    static final String NOT_APPLICABLE = "not_applicable";
    static final String UNKNOWN_OR_UNSUPPORTED = "unknown_or_unsupported";
    static final String PARTIAL_IMPROVEMENT = "partial_improvement";
    static final String NOT_PROVEN_OR_FAIL_OBSERVED = "not_proven_or_fail_observed";

    /**
     * Capability keys. capabilityKeys lists all twelve in this declaration order, so a key added
     * here also has to be added there to appear in that array.
     */
    static final String GENERAL_HTTPS = "general_https";
    static final String DNS = "dns";
    static final String YOUTUBE = "youtube";
    static final String TELEGRAM_TEXT = "telegram_text";
    static final String TELEGRAM_VOICE = "telegram_voice";
    static final String UDP_REALTIME = "udp_realtime";
    static final String NORMALITY_LAB = "normality_lab";
    static final String ANDROID_TUN = "android_tun";
    static final String WINDOWS_FULL_VPN = "windows_full_vpn";
    static final String SOCKS_PROOF = "socks_proof";
    static final String DISCONNECT_CLEANUP = "disconnect_cleanup";
    static final String NO_BLACKHOLE = "no_blackhole";

    /**
     * Provenance tags and update stamps. Their values are opaque labels, and nothing in this class
     * parses or compares them.
     */
    static final String SOURCE_ZFOLD7_PROOF_20260610 = "zfold7_final_proof_20260610";
    static final String UPDATED_AT_20260610 = "2026-06-10";
    static final String SOURCE_P207_SOCKS_PROOF = "p207_lab_laptop_socks_proxy_pass";
    static final String SOURCE_ANDROID_NODE2_RND_MAXRUN_20260614 =
        "android_node2_rnd_normality_maxrun_20260614_1530";
    static final String SOURCE_ANDROID_NODE2_RAW_HARDENING_20260614 =
        "android_node2_raw_tun_hardening_20260614_0901";
    static final String UPDATED_AT_20260614 = "2026-06-14";
    static final String UNKNOWN = "unknown";

    /**
     * The private constructor keeps the class a static holder with no instances.
     */
    private CapabilityLedgerV1() {
    }

    /**
     * Builds a new array on every call, so a caller that appends to the result does not change
     * what later callers receive.
     */
    static JSONArray capabilityKeys() {
        JSONArray keys = new JSONArray();
        keys.put(GENERAL_HTTPS);
        keys.put(DNS);
        keys.put(YOUTUBE);
        keys.put(TELEGRAM_TEXT);
        keys.put(TELEGRAM_VOICE);
        keys.put(UDP_REALTIME);
        keys.put(NORMALITY_LAB);
        keys.put(ANDROID_TUN);
        keys.put(WINDOWS_FULL_VPN);
        keys.put(SOCKS_PROOF);
        keys.put(DISCONNECT_CLEANUP);
        keys.put(NO_BLACKHOLE);
        return keys;
    }

    /**
     * Every logging flag is set to false and the scope is named as metadata only. If a put did
     * throw, the partly filled object would still be returned instead of an error.
     */
    static JSONObject safeDiagnosticsPolicy() {
        JSONObject json = new JSONObject();
        try {
            json.put("payload_logged", false);
            json.put("contacts_logged", false);
            json.put("chat_logged", false);
            json.put("call_recording_logged", false);
            json.put("raw_packet_payload_logged", false);
            json.put("capability_scope", "safe_route_capability_metadata_only");
        } catch (Exception ignored) {
            // JSON construction with primitives should not fail.
        }
        return json;
    }
}
