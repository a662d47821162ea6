// Stand-in for org.webrtc.PeerConnectionFactory of the Android library: the members NativeWebRtcCallEngine uses,
// handing the work to webrtc-java's PeerConnectionFactory.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.media.audio.AudioOptions;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private final dev.onvoid.webrtc.PeerConnectionFactory factory;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory) {
        this.factory = factory;
    }

    /** webrtc-java loads its native library when its classes load, so there is nothing to set up here. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        RTCConfiguration rtcConfiguration = new RTCConfiguration();
        for (PeerConnection.IceServer server : configuration.iceServers) {
            rtcConfiguration.iceServers.add(server.server);
        }
        rtcConfiguration.iceTransportPolicy = RTCIceTransportPolicy.valueOf(configuration.iceTransportsType.name());
        RTCPeerConnection connection = factory.createPeerConnection(rtcConfiguration, PeerConnection.adapt(observer));
        return connection == null ? null : new PeerConnection(connection);
    }

    /**
     * The constraints are ignored and default AudioOptions are used, whereas the Android library
     * passes the constraints to the native source.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(factory.createAudioSource(new AudioOptions()));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.source));
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enabled) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        /**
         * setAudioDeviceModule must be called first: with no module this throws
         * NullPointerException, whereas the Android library builds a default
         * JavaAudioDeviceModule.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(new dev.onvoid.webrtc.PeerConnectionFactory(audioDeviceModule.module));
        }
    }
}
