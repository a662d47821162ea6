// Stand-in for org.webrtc.RTCStatsCollectorCallback of the Android library (reports come from webrtc-java).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
