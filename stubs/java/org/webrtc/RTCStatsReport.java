// Stand-in for org.webrtc.RTCStatsReport of the Android library, wrapping webrtc-java's report.
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats = new LinkedHashMap<>();

    RTCStatsReport(dev.onvoid.webrtc.RTCStatsReport report) {
        report.getStats().forEach((id, item) -> stats.put(id, new RTCStats(item)));
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
