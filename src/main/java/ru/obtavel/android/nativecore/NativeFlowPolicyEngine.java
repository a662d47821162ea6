/*
 * Turns a flow intent into a NativeFlowDecision based only on its packet class; the session
 * supplies nothing but the id prefix. TCP_SYN is the only allowed class. Every other class gets
 * its own denied class name and reason string, which callers can report. The engine holds no state
 * between calls.
 */
package ru.obtavel.android.nativecore;

public final class NativeFlowPolicyEngine {
    public NativeFlowDecision decide(NativeSession session, FlowIntent intent) {
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        }
        if (intent == null) {
            throw new IllegalArgumentException("intent is null");
        }
        // The flow id joins the session id and the lower-cased enum name. For example, session
        // "s1_session" with DNS_UDP53 gives "s1_session_dns_udp53", so every decision for the same
        // session and class has the same id.
        FlowId flowId = new FlowId(session.sessionId().value() + "_" + intent.packetClass().name().toLowerCase());
        switch (intent.packetClass()) {
            // This is the only allowed path, and NativeMiniFlowLoop hands this decision on to its
            // protected socket flow.
            case TCP_SYN:
                return new NativeFlowDecision(
                        flowId,
                        true,
                        "tcp_syn",
                        "controlled_debug_flow_allowed"
                );
            // Every case from here on denies the flow; only the class name and the reason differ
            // between them.
            case DNS_UDP53:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "dns_udp53",
                        "dns_policy_gate_required"
                );
            case DOT_TCP853:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "dot_tcp853",
                        "dot_policy_gate_required"
                );
            case UDP_QUIC:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "udp_quic",
                        "quic_reject_until_supported"
                );
            case UDP_UNKNOWN:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "udp_unknown",
                        "udp_reject_until_supported"
                );
            case IPV6_UNKNOWN:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "ipv6_unknown",
                        "ipv6_unsupported_fail_closed"
                );
            case FRAGMENT:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "fragment",
                        "mtu_fragment_gate_required"
                );
            case UNKNOWN:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "unknown",
                        "unsupported_packet_class"
                );
            // Catches any PacketClass constant not listed above and gives it the same result as
            // UNKNOWN.
            default:
                return new NativeFlowDecision(
                        flowId,
                        false,
                        "unknown",
                        "unsupported_packet_class"
                );
        }
    }
}
