// Stand-in for org.webrtc.DataChannel of the Android library: the engine only receives it in PeerConnection.Observer callbacks
// and uses no member of it.
package org.webrtc;

public final class DataChannel {
    DataChannel() {
    }
}
