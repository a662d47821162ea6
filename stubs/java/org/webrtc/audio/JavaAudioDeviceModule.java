// Stand-in for org.webrtc.audio.JavaAudioDeviceModule of the Android library. These machines have no sound card, so
// the module is webrtc-java's with its dummy audio layer; the hardware echo and noise settings have nothing to act on.
package org.webrtc.audio;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;

public class JavaAudioDeviceModule {
    /** Read by the stand-in PeerConnectionFactory. */
    public final AudioDeviceModule module = new AudioDeviceModule(AudioLayer.kDummyAudio);

    public static Builder builder(Context context) {
        return new Builder();
    }

    /** The factory built with this module keeps using it, so releasing the caller's handle frees nothing. */
    public void release() {
    }

    public static class Builder {
        public Builder setUseHardwareAcousticEchoCanceler(boolean enabled) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean enabled) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
