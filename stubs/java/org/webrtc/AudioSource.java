// Stand-in for org.webrtc.AudioSource of the Android library, holding webrtc-java's audio source.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
    final AudioTrackSource source;

    AudioSource(AudioTrackSource source) {
        this.source = source;
    }

    /** webrtc-java releases the source with the track that uses it. */
    public void dispose() {
    }
}
