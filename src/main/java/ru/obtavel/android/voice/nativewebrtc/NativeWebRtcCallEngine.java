/*
 * Runs one native WebRTC audio call at a time: start fetches ICE settings on a background thread,
 * then connects the signaling client on the main looper. The caller creates an offer once
 * signaling opens, while the callee answers an incoming offer. Signaling messages are filtered by
 * room, call id and sender label before they drive the shared PeerConnection. Its observer
 * callbacks update a NativeCallMetrics snapshot that is pushed out as JSON events, and every event
 * reaches the Listener through the main-thread Handler. The terminal flag gates most paths;
 * teardown sets it, releases the connection and audio objects, and resets call state so start can
 * run again.
 */
package ru.obtavel.android.voice.nativewebrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class NativeWebRtcCallEngine {
    /**
     * Receives every JSON event the engine produces; emit posts each delivery to the main looper,
     * so onEvent runs on the main thread.
     */
    public interface Listener {
        void onEvent(JSONObject event);
    }

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only for the TURN configuration request, which gives up after five seconds to connect
     * or to read.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();
    private final NativeWebRtcSignalingClient signalingClient = new NativeWebRtcSignalingClient();
    /**
     * Remote ICE candidates that arrive before a remote description is set; guarded by
     * synchronizing on the list itself and capped at 50 in handleIce.
     */
    private final List<IceCandidate> pendingIce = new ArrayList<>();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    /**
     * ICE settings taken from the prepared config in applyIceConfig and read when the connection
     * is built; teardown resets them to no servers and the ALL policy.
     */
    private List<PeerConnection.IceServer> iceServers = Collections.emptyList();
    private PeerConnection.IceTransportsType iceTransportPolicy = PeerConnection.IceTransportsType.ALL;
    /**
     * Latest metrics snapshot; start replaces it with a fresh one and each stats poll result
     * overwrites it.
     */
    private NativeCallMetrics metrics = new NativeCallMetrics();
    /**
     * Non-null while the stats poll loop is scheduled, which lets startStats start it once and
     * stopStats cancel it.
     */
    private Runnable statsRunnable;
    private String roomId = "";
    private String callId = "";
    private String clientLabel = "";
    private String mode = "microphone";
    private boolean caller;
    /**
     * True when no call is active: it starts true, start clears it and teardown sets it again;
     * most callbacks, retries and failures return early while it is set.
     */
    private boolean terminal = true;
    /**
     * Set by the first answer handled; later answers are then ignored and the offer retry loop
     * stops.
     */
    private boolean answerReceived;
    /**
     * Tells handleIce whether a candidate can go straight to the connection or must be buffered.
     */
    private boolean remoteDescriptionSet;
    /**
     * Set once the peer connection reaches CONNECTED; after that, signaling loss or a FAILED peer
     * state is reported as an event instead of ending the call.
     */
    private boolean connectedOnce;

    public NativeWebRtcCallEngine(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Resets per-call state from config, then prepares ICE settings off the main thread because
     * that step may block on an HTTP request. The signaling connection is opened only from the
     * main looper once that finishes.
     */
    public void start(JSONObject config, boolean caller, String clientLabel, String mode) {
        // The reason "restart" is neither local_end nor logout, so teardown sends no call.end for
        // the call being replaced.
        teardown("restart");
        this.caller = caller;
        this.clientLabel = clientLabel == null ? "" : clientLabel;
        this.mode = mode == null ? "microphone" : mode;
        this.roomId = config == null ? "" : config.optString("room_id", "");
        this.callId = config == null ? "" : config.optString("call_id", "");
        this.terminal = false;
        this.connectedOnce = false;
        this.metrics = new NativeCallMetrics();
        emitState("CALL_CONNECTING", "native_signaling_connecting");

        // The background thread gets a copy, so later changes to the caller's object cannot affect
        // the request.
        final JSONObject safeConfig = cloneJson(config);
        new Thread(() -> {
            final JSONObject preparedConfig = prepareSignalingWithIceConfig(safeConfig);
            mainHandler.post(() -> {
                // Drops the result if the call was torn down meanwhile or a newer start replaced
                // callId. Example: start call A, then start call B before A's fetch ends; A's
                // prepared config still carries "A" while callId is "B", so nothing is applied.
                if (terminal || !callId.equals(preparedConfig.optString("call_id", callId))) {
                    return;
                }
                // ICE servers and policy must be applied before signaling connects, because onOpen
                // may build the peer connection immediately on the caller side.
                applyIceConfig(preparedConfig);
                signalingClient.connect(preparedConfig, new NativeWebRtcSignalingClient.Listener() {
                    @Override
                    public void onOpen() {
                        emitState("CALL_CONNECTING", "native_signaling_connected");
                        // Only the caller creates the offer; the callee waits for a webrtc.offer
                        // to reach handleSignal.
                        if (NativeWebRtcCallEngine.this.caller) {
                            startOffer();
                        }
                    }

                    @Override
                    public void onMessage(JSONObject message) {
                        handleSignal(message);
                    }

                    @Override
                    public void onClosed(String reason) {
                        // Teardown sets terminal before it closes signaling, so the close it
                        // causes is ignored here.
                        if (terminal) {
                            return;
                        }
                        // Once the peer has connected, a closed signaling channel does not end the call.
                        if (connectedOnce) {
                            emitEvent("signaling_closed_after_connected", "native_signaling_closed_after_connected");
                            return;
                        }
                        // Before any peer connection has been made, losing signaling ends the call
                        // with the channel's own reason.
                        emitState("CALL_ENDED", reason);
                    }

                    @Override
                    public void onFailure(String reason) {
                        if (terminal) {
                            return;
                        }
                        // Before a connection exists, a signaling failure goes through fail, which
                        // also tears the call down.
                        if (connectedOnce) {
                            emitEvent("signaling_failure_after_connected", "native_signaling_failure_after_connected");
                            return;
                        }
                        fail(reason);
                    }

                    @Override
                    public void onDiagnostic(JSONObject event) {
                        // Diagnostics from the signaling client are stamped with the current call
                        // id and otherwise forwarded as received.
                        attachCallId(event);
                        emit(event);
                    }
                });
            });
        }, "shalcord-ice-config").start();
    }

    /**
     * Mutes by disabling the local track, so the connection and its sender stay in place. Before
     * ensurePeerConnection has created the track, it reports MIC_MUTE_FAILED and returns false.
     */
    public boolean setMuted(boolean muted) {
        if (localAudioTrack == null) {
            emitMicrophone("MIC_MUTE_FAILED", "audio_track_missing");
            return false;
        }
        localAudioTrack.setEnabled(!muted);
        emitMicrophone(muted ? "MIC_MUTED" : "MIC_UNMUTED", "native_audio_track");
        return true;
    }

    /**
     * Can run more than once. call.end is broadcast only for an active call ending with reason
     * local_end or logout, and every release below checks for null. The factory is kept for later
     * calls.
     */
    public void teardown(String reason) {
        if (!terminal) {
            if (shouldBroadcastLocalEnd(reason)) {
                sendCallEnd();
            }
        }
        // Set before closing signaling and the connection, so any close callbacks they trigger see
        // a finished call and return early.
        terminal = true;
        stopStats();
        signalingClient.close(reason);
        // Close and dispose errors are swallowed so the rest of the release still runs.
        if (peerConnection != null) {
            try {
                peerConnection.close();
                peerConnection.dispose();
            } catch (Exception ignored) {
            }
        }
        peerConnection = null;
        // The track is released before the audio source it was created from.
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(false);
            localAudioTrack.dispose();
        }
        localAudioTrack = null;
        if (audioSource != null) {
            audioSource.dispose();
        }
        audioSource = null;
        // Cleared under the same lock that handleIce and flushPendingIce use.
        synchronized (pendingIce) {
            pendingIce.clear();
        }
        iceServers = Collections.emptyList();
        iceTransportPolicy = PeerConnection.IceTransportsType.ALL;
        remoteDescriptionSet = false;
        answerReceived = false;
        connectedOnce = false;
        roomId = "";
        callId = "";
    }

    /**
     * Caller path: create the offer and set it as the local description. Only after that succeeds
     * does it announce call.start, send the offer, begin the retry loop and start stats polling.
     * Asynchronous failures in either step reach Sdp, which fails the call; an exception while
     * building the connection fails it directly.
     */
    private void startOffer() {
        try {
            final PeerConnection pc = ensurePeerConnection();
            final Sdp observer = new Sdp(pc) {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    emitEvent("offer_created", "native_offer_created");
                    pc.setLocalDescription(new Sdp(pc) {
                        @Override
                        public void onSetSuccess() {
                            sendCallStart();
                            sendSdp("webrtc.offer", sessionDescription);
                            scheduleOfferRetry();
                            startStats();
                        }
                    }, sessionDescription);
                }
            };
            pc.createOffer(observer, mediaConstraints());
        } catch (Exception e) {
            fail("native_offer_failed");
        }
    }

    /**
     * Resends the local offer every second, at most ten times, until an answer arrives.
     */
    private void scheduleOfferRetry() {
        // attempts lives inside the runnable, which reposts itself. Resends go out at about 1 s
        // through 10 s, and once attempts reaches 10 it stops reposting. If a check at the top
        // fails, the loop ends for good, even if that state changes back later.
        mainHandler.postDelayed(new Runnable() {
            private int attempts;

            @Override
            public void run() {
                if (terminal || answerReceived || peerConnection == null || peerConnection.getLocalDescription() == null) {
                    return;
                }
                attempts += 1;
                sendSdp("webrtc.offer", peerConnection.getLocalDescription());
                if (attempts < 10) {
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Builds the connection lazily and caches it, so one instance serves the whole call on either
     * side. It reads iceServers and iceTransportPolicy at creation time, so applyIceConfig must
     * run first. It also creates and adds the microphone track that setMuted later toggles.
     */
    private PeerConnection ensurePeerConnection() {
        if (peerConnection != null) {
            return peerConnection;
        }
        ensureFactory();
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.iceTransportsType = iceTransportPolicy;
        // The connection this observer watches, set once it is created.
        final PeerConnection[] observed = new PeerConnection[1];
        peerConnection = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                // Enum names are lowercased for the metrics, e.g. HAVE_LOCAL_OFFER becomes
                // have_local_offer.
                metrics.signalingState = signalingState.name().toLowerCase();
                emitWebRtcLifecycle("signaling_state_changed", "signaling_state=" + metrics.signalingState);
                emitStats();
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                metrics.iceState = state.name().toLowerCase();
                emitWebRtcLifecycle("ice_connection_state_changed", "ice_state=" + metrics.iceState);
                emitStats();
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                metrics.iceGatheringState = state.name().toLowerCase();
                emitWebRtcLifecycle("ice_gathering_state_changed", "ice_gathering_state=" + metrics.iceGatheringState);
                emitStats();
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Local candidates are counted and forwarded to the peer at once, without
                // buffering.
                recordCandidateSummary(candidate == null ? "" : candidate.sdp, true);
                emitIceDiagnostics("local_candidate_observed");
                sendIce(candidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                // Any incoming-media callback here, onAddTrack or onTrack sets the same flag
                // marking remote audio as detected.
                metrics.audioInDetected = true;
                emitStats();
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
            }

            @Override
            public void onRenegotiationNeeded() {
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                metrics.audioInDetected = true;
                emitStats();
            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
                metrics.audioInDetected = true;
                emitStats();
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                metrics.connectionState = state.name().toLowerCase();
                emitWebRtcLifecycle("peer_connection_state_changed", "connection_state=" + metrics.connectionState);
                emitStats();
                // CONNECTED marks the call as established, which changes how later signaling loss
                // and FAILED states are handled.
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    connectedOnce = true;
                    emitState("CALL_CONNECTED", "native_peer_connected");
                } else if (state == PeerConnection.PeerConnectionState.FAILED) {
                    // After a successful connection, FAILED is reported as an interruption and the
                    // call is kept.
                    if (connectedOnce) {
                        metrics.connectionState = "interrupted";
                        emitStats();
                        emitEvent("connection_interrupted", "native_peer_failed_after_connected");
                        return;
                    }
                    // Passes this observer's own connection, so the failure is ignored if a newer
                    // start has replaced it by then.
                    failOnMain(observed[0], "native_peer_failed");
                } else if (state == PeerConnection.PeerConnectionState.CLOSED) {
                    // CLOSED only emits CALL_ENDED; it does not call teardown.
                    emitState("CALL_ENDED", "native_peer_closed");
                }
            }
        });
        observed[0] = peerConnection;
        if (peerConnection == null) {
            throw new IllegalStateException("peer_connection_create_failed");
        }
        // The audio source and track are created only after the connection exists, so a failed
        // creation leaves no audio objects behind.
        audioSource = factory.createAudioSource(mediaConstraints());
        localAudioTrack = factory.createAudioTrack("shalpin_voice_audio", audioSource);
        localAudioTrack.setEnabled(true);
        // The track is added under stream id shalpin_voice, and from here the metrics count
        // outgoing audio as present.
        peerConnection.addTrack(localAudioTrack, Collections.singletonList("shalpin_voice"));
        metrics.audioOutDetected = true;
        emitMicrophone("MICROPHONE_TRACK_ACTIVE", "native_audio_track");
        return peerConnection;
    }

    /**
     * Initializes the WebRTC library and builds the factory once per engine, asking the audio
     * device module for hardware echo cancellation and noise suppression.
     */
    private void ensureFactory() {
        if (factory != null) {
            return;
        }
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions());
        JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();
        audioDeviceModule.release();
    }

    /**
     * Runs on the background thread started in start. Returns a copy of the config with the token
     * and TURN URL removed, so neither is passed to the signaling client. The copy holds either
     * inline ice_servers, fetched servers and policy, or an ice_config_error saying why none were
     * added.
     */
    private JSONObject prepareSignalingWithIceConfig(JSONObject source) {
        JSONObject config = cloneJson(source);
        String authToken = config.optString("api_auth_token", "");
        String turnUrl = config.optString("turn_url", "");
        config.remove("api_auth_token");
        config.remove("turn_url");
        JSONArray inlineIce = config.optJSONArray("ice_servers");
        // A non-empty inline list wins and skips the network request; any ice_transport_policy it
        // came with is left as given.
        if (inlineIce != null && inlineIce.length() > 0) {
            return config;
        }
        // An empty inline list is dropped so it is treated the same as no list.
        if (inlineIce != null) {
            config.remove("ice_servers");
        }

        // An explicit turn_url takes priority; otherwise the endpoint is built from the signaling
        // url.
        String endpoint = turnUrl.trim().isEmpty()
                ? deriveTurnConfigUrl(config.optString("url", ""))
                : turnUrl.trim();
        if (endpoint.isEmpty()) {
            putSafe(config, "ice_config_error", "turn_url_unavailable");
            return config;
        }

        Request.Builder request = new Request.Builder()
                .url(endpoint)
                .header("Accept", "application/json")
                .header("X-ShalCord-Client", clientLabel);
        // The bearer header is sent only when a token was supplied.
        if (!authToken.trim().isEmpty()) {
            request.header("Authorization", "Bearer " + authToken.trim());
        }
        try (Response response = httpClient.newCall(request.build()).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            // A missing or empty body becomes an empty object, which then fails the ice_servers
            // check below.
            JSONObject turnConfig = body == null || body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONArray iceServers = turnConfig.optJSONArray("ice_servers");
            if (!response.isSuccessful() || iceServers == null || iceServers.length() <= 0) {
                // The error text comes from the body's error, then its note, then a default, and
                // putSafe filters it through safeDetail. Example: a 403 with body
                // {"error":"forbidden"} records ice_config_error=forbidden.
                putSafe(config, "ice_config_error", turnConfig.optString("error", turnConfig.optString("note", "turn_config_empty")));
                return config;
            }
            config.put("ice_servers", iceServers);
            // relay_only mode forces relay whatever the server suggests.
            config.put("ice_transport_policy", "relay_only".equals(mode)
                    ? "relay"
                    : turnConfig.optString("ice_transport_policy", "all"));
            config.put("relay_only_available", turnConfig.optBoolean("relay_only_available", false));
            config.put("turn_enabled", turnConfig.optBoolean("turn_enabled", true));
        } catch (Exception ignored) {
            putSafe(config, "ice_config_error", "turn_config_fetch_failed");
        }
        return config;
    }

    /**
     * Runs on the main looper before signaling connects. Turns the prepared config into the server
     * list and transport policy used by ensurePeerConnection, records counts in metrics, and emits
     * ice_config_loaded plus a diagnostics snapshot. When the fetch failed the list is empty, so
     * the call proceeds with no ICE servers and the error shows up as fallback.
     */
    private void applyIceConfig(JSONObject config) {
        IceServerSummary summary = summarizeIceServers(config.optJSONArray("ice_servers"));
        iceServers = parseIceServers(config.optJSONArray("ice_servers"));
        String policy = config.optString("ice_transport_policy", "");
        // Relay is chosen when the mode is relay_only or the config says relay; anything else,
        // including an unknown value, becomes ALL.
        iceTransportPolicy = "relay_only".equals(mode) || "relay".equals(policy)
                ? PeerConnection.IceTransportsType.RELAY
                : PeerConnection.IceTransportsType.ALL;
        // Normalizes policy for the detail string to the same two values as iceTransportPolicy.
        if ("relay".equals(policy)) {
            policy = "relay";
        } else if ("relay_only".equals(mode)) {
            policy = "relay";
        } else {
            policy = "all";
        }
        metrics.iceServerCount = summary.serverCount;
        metrics.stunServerCount = summary.stunCount;
        metrics.turnServerCount = summary.turnCount;
        // turn_enabled from the config wins; without it, the flag follows whether any TURN URL was
        // counted.
        metrics.turnEnabled = config.optBoolean("turn_enabled", summary.turnCount > 0);
        metrics.turnConfigStatus = summary.turnCount > 0 ? "turn_configured" : "turn_missing";
        // Example: one entry listing a stun URL and a turn URL, with policy all, gives
        // servers=2;stun_count=1;turn_count=1;policy=all;turn_enabled=true.
        String detail = "servers=" + iceServers.size() + ";stun_count=" + summary.stunCount + ";turn_count="
                + summary.turnCount + ";policy=" + policy + ";turn_enabled=" + metrics.turnEnabled;
        String configError = config.optString("ice_config_error", "");
        if (!configError.isEmpty()) {
            metrics.turnConfigStatus = safeDetail(configError);
            detail += ";fallback=" + safeDetail(configError);
        }
        emitEvent("ice_config_loaded", detail);
        emitIceDiagnostics("ice_config_loaded");
    }

    /**
     * Produces one IceServer per URL: an entry whose urls is an array expands into several servers
     * that share its username and credential. Non-object entries and blank URLs are skipped.
     */
    private List<PeerConnection.IceServer> parseIceServers(JSONArray source) {
        if (source == null || source.length() == 0) {
            return Collections.emptyList();
        }
        ArrayList<PeerConnection.IceServer> parsed = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject entry = source.optJSONObject(index);
            if (entry == null) {
                continue;
            }
            String username = entry.optString("username", "");
            String credential = entry.optString("credential", "");
            Object urls = entry.opt("urls");
            if (urls instanceof JSONArray) {
                JSONArray list = (JSONArray) urls;
                for (int urlIndex = 0; urlIndex < list.length(); urlIndex++) {
                    addIceServer(parsed, list.optString(urlIndex, ""), username, credential);
                }
            } else {
                // A non-array urls is read as a string, falling back to the url key.
                addIceServer(parsed, entry.optString("urls", entry.optString("url", "")), username, credential);
            }
        }
        return parsed;
    }

    /**
     * An empty username or credential is left unset rather than set to an empty string.
     */
    private void addIceServer(List<PeerConnection.IceServer> target, String url, String username, String credential) {
        if (url == null || url.trim().isEmpty()) return;
        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(url.trim());
        if (username != null && !username.isEmpty()) builder.setUsername(username);
        if (credential != null && !credential.isEmpty()) builder.setPassword(credential);
        target.add(builder.createIceServer());
    }

    /**
     * Walks the entries and URLs the same way parseIceServers does, so serverCount equals the
     * parsed list size for the same input.
     */
    private IceServerSummary summarizeIceServers(JSONArray source) {
        IceServerSummary summary = new IceServerSummary();
        if (source == null || source.length() == 0) return summary;
        for (int index = 0; index < source.length(); index++) {
            JSONObject entry = source.optJSONObject(index);
            if (entry == null) continue;
            Object urls = entry.opt("urls");
            if (urls instanceof JSONArray) {
                JSONArray list = (JSONArray) urls;
                for (int urlIndex = 0; urlIndex < list.length(); urlIndex++) summary.record(list.optString(urlIndex, ""));
            } else {
                summary.record(entry.optString("urls", entry.optString("url", "")));
            }
        }
        return summary;
    }

    /**
     * Classifies a candidate line by type and transport and bumps the local or remote counters.
     * srflx and prflx share a counter, types outside the four known ones go to unknown, and
     * protocols other than udp and tcp are not counted.
     */
    private void recordCandidateSummary(String sdp, boolean local) {
        String type = candidateType(sdp);
        String protocol = candidateProtocol(sdp);
        if (local) {
            if ("host".equals(type)) metrics.localHostCandidates++;
            else if ("srflx".equals(type) || "prflx".equals(type)) metrics.localSrflxCandidates++;
            else if ("relay".equals(type)) metrics.localRelayCandidates++;
            else metrics.localUnknownCandidates++;
            if ("udp".equals(protocol)) metrics.localUdpCandidates++;
            else if ("tcp".equals(protocol)) metrics.localTcpCandidates++;
        } else {
            if ("host".equals(type)) metrics.remoteHostCandidates++;
            else if ("srflx".equals(type) || "prflx".equals(type)) metrics.remoteSrflxCandidates++;
            else if ("relay".equals(type)) metrics.remoteRelayCandidates++;
            else metrics.remoteUnknownCandidates++;
            if ("udp".equals(protocol)) metrics.remoteUdpCandidates++;
            else if ("tcp".equals(protocol)) metrics.remoteTcpCandidates++;
        }
    }

    /**
     * Returns the lowercased token after " typ ". Example: "candidate:1 1 UDP 2122 ... typ srflx
     * raddr ..." yields srflx; a line without " typ ", or with another token, yields unknown.
     */
    private static String candidateType(String sdp) {
        String normalized = sdp == null ? "" : sdp.toLowerCase(Locale.US);
        int offset = normalized.indexOf(" typ ");
        if (offset < 0) return "unknown";
        String type = normalized.substring(offset + 5).trim();
        int end = type.indexOf(' ');
        if (end >= 0) type = type.substring(0, end);
        return "host".equals(type) || "srflx".equals(type) || "prflx".equals(type) || "relay".equals(type)
                ? type : "unknown";
    }

    /**
     * Padding with spaces lets the first and last words match too; udp is checked first, so a line
     * containing both words counts as udp.
     */
    private static String candidateProtocol(String sdp) {
        String normalized = " " + (sdp == null ? "" : sdp.toLowerCase(Locale.US)) + " ";
        if (normalized.contains(" udp ")) return "udp";
        if (normalized.contains(" tcp ")) return "tcp";
        return "unknown";
    }

    /**
     * Copies through a string round trip, so the copy shares no nested objects with the source;
     * null or a parse error gives an empty object.
     */
    private static JSONObject cloneJson(JSONObject source) {
        if (source == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(source.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static String deriveTurnConfigUrl(String signalingUrl) {
        if (signalingUrl == null || signalingUrl.isEmpty()) return "";
        String origin = signalingUrl;
        int marker = origin.indexOf("/api/shalcord/voice/ws");
        // The known path is cut only when it does not start the string; otherwise the origin ends
        // at the first slash after the scheme.
        if (marker > 0) origin = origin.substring(0, marker);
        else {
            int slash = origin.indexOf('/', origin.indexOf("://") + 3);
            if (slash > 0) origin = origin.substring(0, slash);
        }
        if (origin.startsWith("wss://")) origin = "https://" + origin.substring(6);
        else if (origin.startsWith("ws://")) origin = "http://" + origin.substring(5);
        if (!origin.startsWith("http://") && !origin.startsWith("https://")) return "";
        return origin + "/api/shalcord/voice/turn";
    }

    /**
     * Stores the filtered value and ignores JSON errors.
     */
    private static void putSafe(JSONObject target, String key, String value) {
        try {
            target.put(key, safeDetail(value));
        } catch (Exception ignored) {}
    }

    /**
     * Keeps only letters, digits and _ - . : ; =, stops once 96 characters are kept, and turns an
     * empty result into unknown. Example: "turn: bad/url!" becomes turn:badurl.
     */
    private static String safeDetail(String value) {
        String source = value == null ? "" : value;
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < source.length() && output.length() < 96; i++) {
            char c = source.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ':' || c == ';' || c == '=') output.append(c);
        }
        return output.length() > 0 ? output.toString() : "unknown";
    }

    /**
     * Filters before dispatch: the room must match exactly, and the call id must match when both
     * sides have one. Messages carrying this client's own label are dropped as echoes, except
     * room.joined. Unhandled types, room.joined among them, are then ignored.
     */
    private void handleSignal(JSONObject message) {
        if (terminal || message == null) {
            return;
        }
        String messageRoomId = message.optString("room_id", "");
        if (!roomId.equals(messageRoomId)) {
            return;
        }
        String messageCallId = message.optString("call_id", "");
        if (!messageCallId.isEmpty() && !callId.isEmpty() && !callId.equals(messageCallId)) {
            return;
        }
        String messageClientLabel = message.optString("client_label", "");
        if (!messageClientLabel.isEmpty()
                && messageClientLabel.equals(clientLabel)
                && !"room.joined".equals(message.optString("type", ""))) {
            return;
        }
        String type = message.optString("type", "");
        if ("webrtc.offer".equals(type)) {
            handleOffer(message.optJSONObject("sdp"), message.optString("mode", mode));
        } else if ("webrtc.answer".equals(type)) {
            handleAnswer(message.optJSONObject("sdp"));
        } else if ("webrtc.ice_candidate".equals(type)) {
            handleIce(message.optJSONObject("candidate"));
        } else if ("call.end".equals(type)) {
            // The remote end is reported first, then the call is torn down with a reason that
            // sends no call.end back.
            emitState("CALL_ENDED", "remote_end");
            teardown("remote_end");
        }
    }

    /**
     * Callee path: adopts the offer's mode, builds the connection and track, sets the remote
     * description, and flushes buffered ICE. It then creates and sets the answer, and only after
     * that sends it and starts stats. A parse or construction exception fails the call here;
     * asynchronous failures go through Sdp.
     */
    private void handleOffer(JSONObject sdpJson, String offerMode) {
        if (sdpJson == null) {
            return;
        }
        try {
            // The offer's mode replaces the local one and is echoed in later messages such as the
            // answer.
            this.mode = offerMode == null ? mode : offerMode;
            final PeerConnection pc = ensurePeerConnection();
            final SessionDescription remote = sessionDescriptionFromJson(sdpJson);
            // Create and set failures end the call through Sdp; only the success path produces
            // events here.
            pc.setRemoteDescription(new Sdp(pc) {
                @Override
                public void onSetSuccess() {
                    remoteDescriptionSet = true;
                    flushPendingIce();
                    final Sdp answerObserver = new Sdp(pc) {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            emitEvent("answer_created", "native_answer_created");
                            pc.setLocalDescription(new Sdp(pc) {
                                @Override
                                public void onSetSuccess() {
                                    sendSdp("webrtc.answer", sessionDescription);
                                    emitEvent("answer_sent", "native_answer_sent");
                                    startStats();
                                }
                            }, sessionDescription);
                        }
                    };
                    pc.createAnswer(answerObserver, mediaConstraints());
                }
            }, remote);
        } catch (Exception e) {
            fail("native_offer_handle_failed");
        }
    }

    /**
     * Ignored until this side has a connection, which on the caller exists from startOffer; only
     * the first answer is applied.
     */
    private void handleAnswer(JSONObject sdpJson) {
        if (sdpJson == null || peerConnection == null) {
            return;
        }
        try {
            if (answerReceived) {
                return;
            }
            // Flagged before the set, so later answers are dropped and the retry loop stops even
            // if setting the description fails.
            answerReceived = true;
            peerConnection.setRemoteDescription(new Sdp(peerConnection) {
                @Override
                public void onSetSuccess() {
                    remoteDescriptionSet = true;
                    flushPendingIce();
                    emitEvent("answer_received", "native_answer_received");
                }
            }, sessionDescriptionFromJson(sdpJson));
        } catch (Exception e) {
            fail("native_answer_handle_failed");
        }
    }

    /**
     * Counts every received candidate, then adds it directly once a remote description exists. A
     * missing sdpMid or sdpMLineIndex defaults to an empty string or 0. Any exception, including
     * one from addIceCandidate, is swallowed.
     */
    private void handleIce(JSONObject candidateJson) {
        if (candidateJson == null) {
            return;
        }
        try {
            recordCandidateSummary(candidateJson.optString("candidate", ""), false);
            emitIceDiagnostics("remote_candidate_observed");
            IceCandidate candidate = new IceCandidate(
                    candidateJson.optString("sdpMid", ""),
                    candidateJson.optInt("sdpMLineIndex", 0),
                    candidateJson.optString("candidate", ""));
            // Candidates that arrive before a remote description exists are buffered, up to 50.
            // Any beyond that are dropped, though they are still counted above.
            // The lock orders this with flushPendingIce, which runs on WebRTC's thread.
            synchronized (pendingIce) {
                if (peerConnection == null || !remoteDescriptionSet) {
                    if (pendingIce.size() < 50) {
                        pendingIce.add(candidate);
                    }
                    return;
                }
            }
            // Added outside the lock; the check above has already confirmed the remote
            // description.
            peerConnection.addIceCandidate(candidate);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from the set-success callbacks after remoteDescriptionSet is true. Because handleIce
     * checks and buffers under the same lock, a concurrent candidate is either buffered before
     * this flush or added directly afterwards.
     */
    private void flushPendingIce() {
        synchronized (pendingIce) {
            if (peerConnection == null || pendingIce.isEmpty()) {
                return;
            }
            // Iterates a copy, then empties the buffer.
            for (IceCandidate candidate : new ArrayList<>(pendingIce)) {
                peerConnection.addIceCandidate(candidate);
            }
            pendingIce.clear();
        }
    }

    /**
     * Announces the call with the current mode; only the caller sends it, once its local offer is
     * set.
     */
    private void sendCallStart() {
        JSONObject message = baseSignal("call.start");
        try {
            message.put("mode", mode);
        } catch (Exception ignored) {
        }
        signalingClient.send(message);
    }

    /**
     * Sent only from teardown, for an active call ending with local_end or logout.
     */
    private void sendCallEnd() {
        JSONObject message = baseSignal("call.end");
        try {
            message.put("mode", mode);
        } catch (Exception ignored) {
        }
        signalingClient.send(message);
    }

    /**
     * Wraps the description in the {type, sdp} shape that sessionDescriptionFromJson reads back.
     */
    private void sendSdp(String type, SessionDescription sessionDescription) {
        JSONObject message = baseSignal(type);
        try {
            message.put("mode", mode);
            message.put("sdp", new JSONObject()
                    .put("type", sessionDescription.type.canonicalForm())
                    .put("sdp", sessionDescription.description));
        } catch (Exception ignored) {
        }
        signalingClient.send(message);
    }

    /**
     * Uses the same field names that handleIce reads on the receiving side.
     */
    private void sendIce(IceCandidate candidate) {
        JSONObject message = baseSignal("webrtc.ice_candidate");
        try {
            message.put("candidate", new JSONObject()
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp));
        } catch (Exception ignored) {
        }
        signalingClient.send(message);
    }

    /**
     * Every outgoing message carries these four fields, which the receiver's handleSignal uses to
     * filter by room, call and sender.
     */
    private JSONObject baseSignal(String type) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("room_id", roomId);
            message.put("call_id", callId);
            message.put("client_label", clientLabel);
        } catch (Exception ignored) {
        }
        return message;
    }

    private boolean shouldBroadcastLocalEnd(String reason) {
        return "local_end".equals(reason) || "logout".equals(reason);
    }

    /**
     * Only a type of answer, in any case, yields ANSWER; a missing or different type is treated as
     * an offer.
     */
    private SessionDescription sessionDescriptionFromJson(JSONObject sdpJson) {
        SessionDescription.Type type = "answer".equalsIgnoreCase(sdpJson.optString("type", "offer"))
                ? SessionDescription.Type.ANSWER
                : SessionDescription.Type.OFFER;
        return new SessionDescription(type, sdpJson.optString("sdp", ""));
    }

    /**
     * Polls stats every 1.5 s on the main looper until the call ends, with the first poll running
     * as soon as the posted runnable is handled. Both sides call this after their local
     * description is set, and the null check keeps a second call from starting another loop.
     */
    private void startStats() {
        if (statsRunnable != null) {
            return;
        }
        statsRunnable = new Runnable() {
            @Override
            public void run() {
                if (terminal || peerConnection == null) {
                    // Clearing the field lets a later call start a new loop.
                    statsRunnable = null;
                    return;
                }
                peerConnection.getStats(report -> {
                    // Each report replaces metrics with the mapper's result, built from the report
                    // and the previous snapshot.
                    metrics = NativeWebRtcStatsMapper.map(report, metrics);
                    emitStats();
                });
                mainHandler.postDelayed(this, 1500);
            }
        };
        mainHandler.post(statsRunnable);
    }

    private void stopStats() {
        if (statsRunnable != null) {
            mainHandler.removeCallbacks(statsRunnable);
            statsRunnable = null;
        }
    }

    private void emitStats() {
        emit(metrics.toJson(callId));
    }

    /**
     * The states used are CALL_CONNECTING, CALL_CONNECTED, CALL_ENDED and CALL_FAILED.
     */
    private void emitState(String state, String detail) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", "state");
            event.put("call_id", callId);
            event.put("state", state);
            event.put("detail", detail);
        } catch (Exception ignored) {
        }
        emit(event);
    }

    private void emitEvent(String type, String detail) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            event.put("call_id", callId);
            event.put("detail", detail);
        } catch (Exception ignored) {
        }
        emit(event);
    }

    private void emitWebRtcLifecycle(String event, String detail) {
        // Packs both parts into one detail string, e.g.
        // event=ice_connection_state_changed;ice_state=checking.
        emitEvent("webrtc_lifecycle", "event=" + safeDetail(event) + ";" + safeDetail(detail));
    }

    private void emitIceDiagnostics(String event) {
        // Sends a full metrics snapshot tagged ice_diagnostics, along with the name of the event
        // that triggered it.
        JSONObject payload = metrics.toJson(callId);
        try {
            payload.put("type", "ice_diagnostics");
            payload.put("event", safeDetail(event));
        } catch (Exception ignored) {
        }
        emit(payload);
    }

    private void emitMicrophone(String state, String detail) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", "microphone");
            event.put("call_id", callId);
            event.put("state", state);
            event.put("detail", detail);
        } catch (Exception ignored) {
        }
        emit(event);
    }

    /**
     * Every event reaches the listener through here; posting means events raised on WebRTC or HTTP
     * threads are delivered on the main thread in posting order.
     */
    private void emit(JSONObject event) {
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> listener.onEvent(event));
    }

    /**
     * Overwrites any call_id the signaling client put in the event.
     */
    private void attachCallId(JSONObject event) {
        if (event == null) {
            return;
        }
        try {
            event.put("call_id", callId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ignored once the call is over, so repeated failures produce one CALL_FAILED. The detail
     * doubles as the teardown reason, so call.end goes out only if that detail is local_end or
     * logout.
     */
    private void fail(String detail) {
        if (terminal) {
            return;
        }
        emitState("CALL_FAILED", detail);
        teardown(detail);
    }

    /**
     * Asks to receive audio; used for offers and answers and when creating the audio source.
     */
    private static MediaConstraints mediaConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return constraints;
    }

    /**
     * Observer callbacks run on WebRTC's thread, where tearing the connection down from inside its
     * own callback can deadlock. The failure is handled on the main thread instead, and only while
     * owner is still the call's connection.
     */
    private void failOnMain(PeerConnection owner, String detail) {
        mainHandler.post(() -> {
            if (owner == peerConnection) {
                fail(detail);
            }
        });
    }

    /**
     * A create or set failure fails the call that owns the connection.
     */
    private class Sdp implements SdpObserver {
        /**
         * The connection this observer was created for; its failures are ignored once that
         * connection is no longer current.
         */
        private final PeerConnection owner;

        Sdp(PeerConnection owner) {
            this.owner = owner;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            failOnMain(owner, "native_sdp_create_failed");
        }

        @Override
        public void onSetFailure(String error) {
            failOnMain(owner, "native_sdp_set_failed");
        }
    }

    /**
     * Counts ICE URLs by scheme, case-insensitively. Every non-blank URL adds to serverCount,
     * while schemes other than turn, turns, stun and stuns add only there.
     */
    private static final class IceServerSummary {
        int serverCount;
        int stunCount;
        int turnCount;

        void record(String value) {
            String url = value == null ? "" : value.trim().toLowerCase(Locale.US);
            if (url.isEmpty()) return;
            serverCount++;
            if (url.startsWith("turn:") || url.startsWith("turns:")) turnCount++;
            else if (url.startsWith("stun:") || url.startsWith("stuns:")) stunCount++;
        }
    }
}
