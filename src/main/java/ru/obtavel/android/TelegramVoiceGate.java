/*
 * Defines a fixed set of voice-call check status strings and packs them, with a policy name and
 * fixed boolean flags, into a JSON object; isPass counts only the two pass statuses as success.
 */
package ru.obtavel.android;

import org.json.JSONArray;
import org.json.JSONObject;

final class TelegramVoiceGate {
    static final String NOT_PROVEN = "not_proven";
    static final String CONNECT_FAIL = "connect_fail";
    static final String ONE_WAY_AUDIO_SUSPECTED = "one_way_audio_suspected";
    static final String HIGH_JITTER_OR_UNSTABLE = "high_jitter_or_unstable";
    static final String PASS_BASIC = "pass_basic";
    static final String PASS_DUPLEX_OBSERVED = "pass_duplex_observed";
    static final String UNSUPPORTED_BY_CURRENT_ROUTE_DESIGN = "unsupported_by_current_route_design";

    private TelegramVoiceGate() {}

    /**
     * Builds a new array on every call, in the declared order, so one caller's changes never reach
     * another caller's copy.
     */
    static JSONArray statuses() {
        JSONArray statuses = new JSONArray();
        statuses.put(NOT_PROVEN);
        statuses.put(CONNECT_FAIL);
        statuses.put(ONE_WAY_AUDIO_SUSPECTED);
        statuses.put(HIGH_JITTER_OR_UNSTABLE);
        statuses.put(PASS_BASIC);
        statuses.put(PASS_DUPLEX_OBSERVED);
        statuses.put(UNSUPPORTED_BY_CURRENT_ROUTE_DESIGN);
        return statuses;
    }

    /**
     * Calling equals on the constants makes a null or unknown status return false rather than
     * throw.
     */
    static boolean isPass(String status) {
        return PASS_BASIC.equals(status) || PASS_DUPLEX_OBSERVED.equals(status);
    }

    static JSONObject scaffoldPolicy() {
        JSONObject out = new JSONObject();
        // Any exception from put is ignored, so the object is returned holding whatever was added
        // before the failure.
        try {
            out.put("gate", "telegram_voice_gate_v1");
            out.put("statuses", statuses());
            out.put("web_ok_does_not_imply_voice_ok", true);
            out.put("youtube_ok_does_not_imply_voice_ok", true);
            out.put("payload_logged", false);
            out.put("contacts_logged", false);
            out.put("chat_logged", false);
            out.put("call_recording_logged", false);
        } catch (Exception ignored) {
        }
        return out;
    }
}
