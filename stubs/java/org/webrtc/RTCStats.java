// Stand-in for org.webrtc.RTCStats of the Android library: one entry of webrtc-java's stats report, typed by the
// W3C name ("candidate-pair", "inbound-rtp", ...) as the Android library reports it.
package org.webrtc;

import java.util.Locale;
import java.util.Map;

public class RTCStats {
    private final dev.onvoid.webrtc.RTCStats stats;

    RTCStats(dev.onvoid.webrtc.RTCStats stats) {
        this.stats = stats;
    }

    public String getId() {
        return stats.getId();
    }

    public String getType() {
        return stats.getType().name().toLowerCase(Locale.US).replace('_', '-');
    }

    public Map<String, Object> getMembers() {
        return stats.getAttributes();
    }
}
