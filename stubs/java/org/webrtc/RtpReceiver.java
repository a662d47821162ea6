// Stand-in for org.webrtc.RtpReceiver of the Android library: the engine only receives it in PeerConnection.Observer callbacks
// and uses no member of it.
package org.webrtc;

public final class RtpReceiver {
    RtpReceiver() {
    }
}
