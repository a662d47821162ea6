/*
 * Fills a NativeCallMetrics object from a WebRTC stats report, changing the given base in place or
 * a new object when base is null. It first finds the active candidate pair through the transport
 * entries, or falls back to a succeeded pair that is nominated or selected. From that pair it
 * reads the round-trip time, the local and remote candidate types and the local protocol, then
 * derives route and media-path labels. It then counts all candidates by side, and sums audio RTP
 * counters for loss, jitter, bitrate and audio-detected flags. Fields that the report does not
 * supply keep whatever value base already held.
 */
package ru.obtavel.android.voice.nativewebrtc;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public final class NativeWebRtcStatsMapper {
    private NativeWebRtcStatsMapper() {
    }

    public static NativeCallMetrics map(RTCStatsReport report, NativeCallMetrics base) {
        // The base object is changed and returned rather than copied. A null report returns it
        // untouched.
        NativeCallMetrics metrics = base != null ? base : new NativeCallMetrics();
        if (report == null) {
            return metrics;
        }

        Map<String, RTCStats> stats = report.getStatsMap();
        String selectedPairId = "";
        // When several transport entries carry these members, the last one in map iteration order
        // wins.
        for (RTCStats item : stats.values()) {
            if ("transport".equals(item.getType())) {
                Object selected = item.getMembers().get("selectedCandidatePairId");
                if (selected != null) {
                    selectedPairId = String.valueOf(selected);
                }
                Object dtlsState = item.getMembers().get("dtlsState");
                if (dtlsState != null) {
                    metrics.dtlsState = String.valueOf(dtlsState);
                }
            }
        }

        // An id that names no entry also falls back to the scan below.
        RTCStats pair = selectedPairId.isEmpty() ? null : stats.get(selectedPairId);
        if (pair == null) {
            // Fall back to a succeeded candidate pair that is nominated or selected.
            for (RTCStats item : stats.values()) {
                if (!"candidate-pair".equals(item.getType())) {
                    continue;
                }
                Object state = item.getMembers().get("state");
                Object nominated = item.getMembers().get("nominated");
                Object selected = item.getMembers().get("selected");
                // A missing state becomes the string "null" and never matches. The nominated or
                // selected value must be a Boolean true, not a string, and the first match in
                // iteration order is taken.
                if ("succeeded".equals(String.valueOf(state)) && (Boolean.TRUE.equals(nominated) || Boolean.TRUE.equals(selected))) {
                    pair = item;
                    break;
                }
            }
        }

        if (pair != null) {
            Object currentRtt = pair.getMembers().get("currentRoundTripTime");
            if (currentRtt instanceof Number) {
                // The stat is in seconds, so 0.0423 becomes 42 ms.
                metrics.rttMs = (int) Math.round(((Number) currentRtt).doubleValue() * 1000.0);
            }
            Object localCandidateId = pair.getMembers().get("localCandidateId");
            Object remoteCandidateId = pair.getMembers().get("remoteCandidateId");
            RTCStats local = localCandidateId != null ? stats.get(String.valueOf(localCandidateId)) : null;
            RTCStats remote = remoteCandidateId != null ? stats.get(String.valueOf(remoteCandidateId)) : null;
            if (local != null) {
                Object localType = local.getMembers().get("candidateType");
                Object protocol = local.getMembers().get("protocol");
                if (localType != null) {
                    metrics.localCandidateType = sanitizeCandidateType(localType);
                    metrics.candidateType = metrics.localCandidateType;
                }
                if (protocol != null) {
                    metrics.transport = sanitizeTransport(protocol);
                }
            }
            if (remote != null) {
                Object remoteType = remote.getMembers().get("candidateType");
                if (remoteType != null) {
                    metrics.remoteCandidateType = sanitizeCandidateType(remoteType);
                }
            }
            // Uses current field values, so a side whose candidate entry is missing keeps its type
            // from base. For example, a host local and relay remote give host-relay.
            metrics.selectedCandidatePair = metrics.localCandidateType + "-" + metrics.remoteCandidateType;
            metrics.selectedCandidateProtocol = metrics.transport;
            metrics.networkRouteClass = classifyNetworkRoute(metrics.localCandidateType, metrics.remoteCandidateType);
            // The ICE and connection states are never set here, so they come from base.
            metrics.mediaPath = classifyMediaPath(
                metrics.localCandidateType,
                metrics.remoteCandidateType,
                metrics.iceState,
                metrics.connectionState
            );
        }
        // Runs even when no pair was found.
        applyCandidateCounts(metrics, stats);

        long inboundPackets = 0;
        long inboundLost = 0;
        long outboundBytes = 0;
        for (RTCStats item : stats.values()) {
            if (!isAudioRtp(item)) {
                continue;
            }
            if ("inbound-rtp".equals(item.getType())) {
                inboundPackets += longMember(item, "packetsReceived");
                inboundLost += longMember(item, "packetsLost");
                Object jitter = item.getMembers().get("jitter");
                if (jitter instanceof Number) {
                    // Converted from seconds to ms. With several audio inbound streams, the last
                    // one iterated sets it.
                    metrics.jitterMs = (int) Math.round(((Number) jitter).doubleValue() * 1000.0);
                }
            } else if ("outbound-rtp".equals(item.getType())) {
                outboundBytes += longMember(item, "bytesSent");
            }
        }

        // These flags are sticky: once true on base, they stay true on later calls.
        metrics.audioInDetected = metrics.audioInDetected || inboundPackets > 0;
        metrics.audioOutDetected = metrics.audioOutDetected || outboundBytes > 0;
        // Cumulative bytesSent times 8, so 125000 bytes gives 1000000. It is capped at
        // Integer.MAX_VALUE and left unchanged when nothing has been sent.
        metrics.bitrateBps = outboundBytes > 0
            ? (int) Math.min(Integer.MAX_VALUE, outboundBytes * 8)
            : metrics.bitrateBps;
        long totalInboundPackets = inboundPackets + inboundLost;
        if (totalInboundPackets > 0) {
            // The ratio is lost / (received + lost), so 990 received and 10 lost give 0.01. The
            // clamp keeps it between 0 and 1, and it is updated only when the total is positive.
            metrics.packetLossRatio = Math.max(0.0, Math.min(1.0, inboundLost / (double) totalInboundPackets));
        }
        return metrics;
    }

    /**
     * prflx is counted with srflx, and any type not recognised is counted as unknown. The tls
     * protocol counts as neither udp nor tcp, so udp + tcp can be less than the total.
     */
    private static void applyCandidateCounts(NativeCallMetrics metrics, Map<String, RTCStats> stats) {
        int localHost = 0;
        int localSrflx = 0;
        int localRelay = 0;
        int localUnknown = 0;
        int localUdp = 0;
        int localTcp = 0;
        int remoteHost = 0;
        int remoteSrflx = 0;
        int remoteRelay = 0;
        int remoteUnknown = 0;
        int remoteUdp = 0;
        int remoteTcp = 0;
        for (RTCStats item : stats.values()) {
            boolean local = "local-candidate".equals(item.getType());
            boolean remote = "remote-candidate".equals(item.getType());
            if (!local && !remote) {
                continue;
            }
            String type = sanitizeCandidateType(item.getMembers().get("candidateType"));
            String protocol = sanitizeTransport(item.getMembers().get("protocol"));
            if (local) {
                if ("host".equals(type)) {
                    localHost++;
                } else if ("srflx".equals(type) || "prflx".equals(type)) {
                    localSrflx++;
                } else if ("relay".equals(type)) {
                    localRelay++;
                } else {
                    localUnknown++;
                }
                if ("udp".equals(protocol)) {
                    localUdp++;
                } else if ("tcp".equals(protocol)) {
                    localTcp++;
                }
            } else {
                if ("host".equals(type)) {
                    remoteHost++;
                } else if ("srflx".equals(type) || "prflx".equals(type)) {
                    remoteSrflx++;
                } else if ("relay".equals(type)) {
                    remoteRelay++;
                } else {
                    remoteUnknown++;
                }
                if ("udp".equals(protocol)) {
                    remoteUdp++;
                } else if ("tcp".equals(protocol)) {
                    remoteTcp++;
                }
            }
        }
        // Each side's six fields are overwritten only when that side has at least one candidate,
        // so a report without candidates keeps base's counts.
        if (localHost + localSrflx + localRelay + localUnknown > 0) {
            metrics.localHostCandidates = localHost;
            metrics.localSrflxCandidates = localSrflx;
            metrics.localRelayCandidates = localRelay;
            metrics.localUnknownCandidates = localUnknown;
            metrics.localUdpCandidates = localUdp;
            metrics.localTcpCandidates = localTcp;
        }
        if (remoteHost + remoteSrflx + remoteRelay + remoteUnknown > 0) {
            metrics.remoteHostCandidates = remoteHost;
            metrics.remoteSrflxCandidates = remoteSrflx;
            metrics.remoteRelayCandidates = remoteRelay;
            metrics.remoteUnknownCandidates = remoteUnknown;
            metrics.remoteUdpCandidates = remoteUdp;
            metrics.remoteTcpCandidates = remoteTcp;
        }
    }

    private static String sanitizeCandidateType(Object value) {
        // A null value becomes "null" and so maps to unknown.
        String type = String.valueOf(value).toLowerCase();
        if ("host".equals(type) || "srflx".equals(type) || "prflx".equals(type) || "relay".equals(type)) {
            return type;
        }
        return "unknown";
    }

    private static String sanitizeTransport(Object value) {
        // Same mapping as candidate types, but over udp, tcp and tls.
        String transport = String.valueOf(value).toLowerCase();
        if ("udp".equals(transport) || "tcp".equals(transport) || "tls".equals(transport)) {
            return transport;
        }
        return "unknown";
    }

    private static String classifyMediaPath(
        String localCandidateType,
        String remoteCandidateType,
        String iceState,
        String connectionState
    ) {
        // Precedence runs relay on either side, then srflx or prflx on either side, then host with
        // a host or unknown remote, then a failed state. For example, host with srflx gives
        // p2p_srflx, and a relay pair whose ICE state is failed is still labelled relay. A failed
        // label needs both types outside these cases, such as unknown on both sides.
        String local = localCandidateType != null ? localCandidateType.toLowerCase() : "unknown";
        String remote = remoteCandidateType != null ? remoteCandidateType.toLowerCase() : "unknown";
        if ("relay".equals(local) || "relay".equals(remote)) {
            return "node1_turn_relay";
        }
        if ("srflx".equals(local)
            || "prflx".equals(local)
            || "srflx".equals(remote)
            || "prflx".equals(remote)) {
            return "p2p_srflx";
        }
        if ("host".equals(local) && ("host".equals(remote) || "unknown".equals(remote))) {
            return "direct_lan";
        }
        if ("failed".equals(connectionState) || "failed".equals(iceState)) {
            return "failed";
        }
        return "unknown_or_mixed";
    }

    private static String classifyNetworkRoute(String localCandidateType, String remoteCandidateType) {
        String local = localCandidateType != null ? localCandidateType.toLowerCase() : "unknown";
        String remote = remoteCandidateType != null ? remoteCandidateType.toLowerCase() : "unknown";
        // Only a relay candidate on either side is told apart; everything else is unknown.
        if ("relay".equals(local) || "relay".equals(remote)) {
            return "relay";
        }
        return "unknown";
    }

    private static boolean isAudioRtp(RTCStats stats) {
        Object kind = stats.getMembers().get("kind");
        Object mediaType = stats.getMembers().get("mediaType");
        // If neither kind nor mediaType is audio, an id containing audio, case-insensitively,
        // still counts.
        if ("audio".equals(String.valueOf(kind)) || "audio".equals(String.valueOf(mediaType))) {
            return true;
        }
        String id = String.valueOf(stats.getId()).toLowerCase();
        return id.contains("audio");
    }

    private static long longMember(RTCStats stats, String name) {
        Object value = stats.getMembers().get(name);
        // A missing or non-numeric member counts as 0, so it adds nothing to the sums.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
