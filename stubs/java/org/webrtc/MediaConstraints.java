// Stand-in for org.webrtc.MediaConstraints of the Android library. webrtc-java has no constraints: under Unified Plan
// the audio track's transceiver already receives audio, which is all OfferToReceiveAudio asks for.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
