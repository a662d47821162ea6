/*
 * Mutable holder for one call's connection and media statistics, serialized to a flat JSON record
 * tagged type "stats". Callers set the public fields directly; string fields start as "unknown"
 * and numbers at zero until filled in. toJson writes each field under a snake_case key, so a new
 * field needs a matching put to appear in the output.
 */
package ru.obtavel.android.voice.nativewebrtc;

import org.json.JSONObject;

public final class NativeCallMetrics {
    public String signalingState = "unknown";
    public String iceGatheringState = "unknown";
    public String iceState = "unknown";
    public String connectionState = "unknown";
    public String dtlsState = "unknown";
    public String candidateType = "unknown";
    public String localCandidateType = "unknown";
    public String remoteCandidateType = "unknown";
    public String selectedCandidatePair = "unknown";
    public String selectedCandidateProtocol = "unknown";
    public String networkRouteClass = "unknown";
    public String transport = "unknown";
    public String mediaPath = "unknown";
    /**
     * Local candidate counts, split by candidate type and, separately, by protocol.
     */
    public int localHostCandidates;
    public int localSrflxCandidates;
    public int localRelayCandidates;
    public int localUnknownCandidates;
    public int localUdpCandidates;
    public int localTcpCandidates;
    /**
     * Remote candidate counts, split the same way as the local ones.
     */
    public int remoteHostCandidates;
    public int remoteSrflxCandidates;
    public int remoteRelayCandidates;
    public int remoteUnknownCandidates;
    public int remoteUdpCandidates;
    public int remoteTcpCandidates;
    public int iceServerCount;
    public int stunServerCount;
    public int turnServerCount;
    public boolean turnEnabled;
    public String turnConfigStatus = "unknown";
    public int rttMs;
    public int jitterMs;
    /**
     * A double written as-is with no scaling, unlike the integer millisecond and bits-per-second
     * fields around it.
     */
    public double packetLossRatio;
    public int bitrateBps;
    public boolean audioInDetected;
    public boolean audioOutDetected;

    /**
     * A null callId makes put remove the key, so the record then lacks call_id; a NaN or infinite
     * packetLossRatio throws inside put, and the object is returned filled only up to that point.
     */
    public JSONObject toJson(String callId) {
        JSONObject metrics = new JSONObject();
        try {
            metrics.put("type", "stats");
            metrics.put("call_id", callId);
            metrics.put("signaling_state", signalingState);
            metrics.put("ice_gathering_state", iceGatheringState);
            metrics.put("ice_state", iceState);
            metrics.put("connection_state", connectionState);
            metrics.put("dtls_state", dtlsState);
            metrics.put("candidate_type", candidateType);
            metrics.put("local_candidate_type", localCandidateType);
            metrics.put("remote_candidate_type", remoteCandidateType);
            metrics.put("selected_candidate_pair", selectedCandidatePair);
            metrics.put("selected_candidate_protocol", selectedCandidateProtocol);
            metrics.put("network_route_class", networkRouteClass);
            metrics.put("transport", transport);
            metrics.put("media_path", mediaPath);
            metrics.put("local_host_candidates", localHostCandidates);
            metrics.put("local_srflx_candidates", localSrflxCandidates);
            metrics.put("local_relay_candidates", localRelayCandidates);
            metrics.put("local_unknown_candidates", localUnknownCandidates);
            metrics.put("local_udp_candidates", localUdpCandidates);
            metrics.put("local_tcp_candidates", localTcpCandidates);
            metrics.put("remote_host_candidates", remoteHostCandidates);
            metrics.put("remote_srflx_candidates", remoteSrflxCandidates);
            metrics.put("remote_relay_candidates", remoteRelayCandidates);
            metrics.put("remote_unknown_candidates", remoteUnknownCandidates);
            metrics.put("remote_udp_candidates", remoteUdpCandidates);
            metrics.put("remote_tcp_candidates", remoteTcpCandidates);
            metrics.put("ice_server_count", iceServerCount);
            // stunServerCount and turnServerCount go out under the shorter keys stun_count and
            // turn_count.
            metrics.put("stun_count", stunServerCount);
            metrics.put("turn_count", turnServerCount);
            metrics.put("turn_enabled", turnEnabled);
            metrics.put("turn_config_status", turnConfigStatus);
            metrics.put("rtt_ms", rttMs);
            metrics.put("jitter_ms", jitterMs);
            metrics.put("packet_loss_ratio", packetLossRatio);
            metrics.put("bitrate_bps", bitrateBps);
            metrics.put("audio_in_detected", audioInDetected);
            metrics.put("audio_out_detected", audioOutDetected);
        } catch (Exception ignored) {
        }
        return metrics;
    }
}
