package ru.obtavel.android;

/**
 * Where the shalCord voice lab lives, and the client label the voice requests carry.
 */
final class ShalCordVoiceLabContext {
    static final String VOICE_LAB_URL = "https://node1.service.example:18786/voice-lab";

    private ShalCordVoiceLabContext() {
    }

    /**
     * A header-safe ASCII token: the same rule as the Cronet lab's labels.
     */
    static String safeToken(String value, String fallback) {
        return CronetH2LabLifecycle.safeToken(value, fallback);
    }
}
