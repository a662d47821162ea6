// Stand-in for org.webrtc.PeerConnection of the Android library: the members NativeWebRtcCallEngine uses, handing
// the work (SDP, ICE, stats) to webrtc-java's RTCPeerConnection. States keep webrtc-java's names.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.Collections;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /**
     * The Android library's enum also has NONE and NOHOST.
     */
    public enum IceTransportsType { RELAY, ALL }

    /** webrtc-java speaks Unified Plan only. */
    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);

        void onTrack(RtpTransceiver transceiver);

        void onConnectionChange(PeerConnectionState state);
    }

    public static class IceServer {
        final RTCIceServer server = new RTCIceServer();

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final IceServer built = new IceServer();

            Builder(String url) {
                built.server.urls.add(url);
            }

            public Builder setUsername(String username) {
                built.server.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                built.server.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return built;
            }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        /**
         * The factory reads only iceServers and iceTransportsType, so this field has no effect,
         * unlike the Android library's, which chooses the SDP format.
         */
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCPeerConnection connection;

    PeerConnection(RTCPeerConnection connection) {
        this.connection = connection;
    }

    public SessionDescription getLocalDescription() {
        return SessionDescription.from(connection.getLocalDescription());
    }

    /**
     * The constraints are dropped and webrtc-java's default offer options are used, whereas the
     * Android library passes the mandatory pairs on to the native offer; createAnswer below does
     * the same.
     */
    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        connection.createOffer(new RTCOfferOptions(), created(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        connection.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        connection.setLocalDescription(description.toNative(), set(observer));
    }

    /** webrtc-java throws on a description it can't parse, which org.webrtc reports to the observer. */
    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        try {
            connection.setRemoteDescription(description.toNative(), set(observer));
        } catch (Error unparsed) {
            observer.onSetFailure(unparsed.getMessage());
        }
    }

    /**
     * Returns void, whereas the Android library's addIceCandidate returns a boolean telling
     * whether the candidate was added.
     */
    public void addIceCandidate(IceCandidate candidate) {
        connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
    }

    /**
     * Returns void, whereas the Android library returns the new RtpSender and throws
     * IllegalStateException when the native addTrack fails.
     */
    public void addTrack(AudioTrack track, List<String> streamIds) {
        connection.addTrack(track.track, streamIds);
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        connection.getStats(report -> callback.onStatsDelivered(new RTCStatsReport(report)));
    }

    /** Also takes the tracks off their senders, which would otherwise keep them alive past AudioTrack.dispose(). */
    public void close() {
        for (RTCRtpSender sender : connection.getSenders()) {
            connection.removeTrack(sender);
        }
        connection.close();
    }

    /** webrtc-java frees the connection in close(). */
    public void dispose() {
    }

    private static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(SessionDescription.from(description));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    private static IceCandidate candidate(RTCIceCandidate candidate) {
        return new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
    }

    /** Hands webrtc-java's callbacks, made on its signalling thread as the Android library's are, to the Observer. */
    static PeerConnectionObserver adapt(Observer observer) {
        return new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(RTCSignalingState state) {
                observer.onSignalingChange(SignalingState.valueOf(state.name()));
            }

            @Override
            public void onConnectionChange(RTCPeerConnectionState state) {
                observer.onConnectionChange(PeerConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(candidate(candidate));
            }

            @Override
            public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                IceCandidate[] removed = new IceCandidate[candidates.length];
                for (int i = 0; i < candidates.length; i++) {
                    removed[i] = candidate(candidates[i]);
                }
                observer.onIceCandidatesRemoved(removed);
            }

            @Override
            public void onAddStream(dev.onvoid.webrtc.media.MediaStream stream) {
                // This stream, and every data channel, receiver and transceiver handed on below,
                // is a new empty object, unlike the Android library's, which wrap the native
                // objects with their ids and tracks.
                observer.onAddStream(new MediaStream());
            }

            @Override
            public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream stream) {
                observer.onRemoveStream(new MediaStream());
            }

            @Override
            public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel dataChannel) {
                observer.onDataChannel(new DataChannel());
            }

            @Override
            public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }

            @Override
            public void onAddTrack(RTCRtpReceiver receiver, dev.onvoid.webrtc.media.MediaStream[] streams) {
                MediaStream[] added = new MediaStream[streams == null ? 0 : streams.length];
                for (int i = 0; i < added.length; i++) {
                    added[i] = new MediaStream();
                }
                observer.onAddTrack(new RtpReceiver(), added);
            }

            @Override
            public void onTrack(RTCRtpTransceiver transceiver) {
                observer.onTrack(new RtpTransceiver());
            }
        };
    }
}
