// Stand-in for org.webrtc.AudioTrack of the Android library, handing the work to webrtc-java's audio track.
package org.webrtc;

public class AudioTrack {
    final dev.onvoid.webrtc.media.audio.AudioTrack track;

    AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
        this.track = track;
    }

    public boolean setEnabled(boolean enabled) {
        track.setEnabled(enabled);
        return true;
    }

    public void dispose() {
        track.dispose();
    }
}
