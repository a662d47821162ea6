/*
 * Runs a short regression pass through the flow policy engine. It first asks for decisions on six
 * packet classes that are expected to be denied. It then asks for up to five TCP_SYN decisions and
 * runs each allowed one through a ProtectedSocketFlow the caller supplies. All counters and the
 * last failure reason are gathered into a NativeMiniFlowLoopResult, and each call builds its own
 * NativeSession.
 */
package ru.obtavel.android.nativecore;

public final class NativeMiniFlowLoop {
    private final NativeFlowPolicyEngine policyEngine;

    /**
     * Callback that carries out one allowed flow. Returning null, returning a result with success
     * false, or throwing all count as a failure.
     */
    public interface ProtectedSocketFlow {
        NativeFlowResult run(String flowId, NativeSession session, NativeFlowDecision decision) throws Exception;
    }

    public NativeMiniFlowLoop(NativeFlowPolicyEngine policyEngine) {
        if (policyEngine == null) {
            throw new IllegalArgumentException("policyEngine is null");
        }
        this.policyEngine = policyEngine;
    }

    public NativeMiniFlowLoopResult runRegression(
            String sessionId,
            int tcpFlowCount,
            ProtectedSocketFlow protectedFlow
    ) {
        if (protectedFlow == null) {
            throw new IllegalArgumentException("protectedFlow is null");
        }
        String safeSessionId = sanitize(sessionId);
        // The flow count is clamped to the range 1 to 5: 0 or any negative value runs one flow,
        // and 9 runs five.
        int requestedTcpFlows = Math.max(1, Math.min(tcpFlowCount, 5));
        // The session id gets a "_session" suffix, which keeps decision flow ids apart from the
        // per-flow ids passed to protectedFlow, since those use "_flow_N".
        NativeSession session = new NativeSession(new SessionId(safeSessionId + "_session"), NativeCoreSafetyPolicy.MEMORY_BUDGET_SOFT_LIMIT_BYTES);

        // These classes are only probed for denial. UNKNOWN is not among them, so it is never
        // counted here.
        PacketClass[] deniedClasses = new PacketClass[]{
                PacketClass.DNS_UDP53,
                PacketClass.DOT_TCP853,
                PacketClass.UDP_QUIC,
                PacketClass.UDP_UNKNOWN,
                PacketClass.IPV6_UNKNOWN,
                PacketClass.FRAGMENT
        };

        int allowed = 0;
        int denied = 0;
        int deniedDns = 0;
        int deniedDot = 0;
        int deniedUdpUnknown = 0;
        int deniedQuic = 0;
        int deniedIpv6 = 0;
        int deniedFragment = 0;
        for (PacketClass packetClass : deniedClasses) {
            NativeFlowDecision decision = policyEngine.decide(session, new FlowIntent(packetClass, 1L));
            // denied counts only the classes the engine actually rejects. A probed class that the
            // engine allowed would raise no counter at all, not even allowed.
            if (!decision.allowed()) {
                denied++;
                if (packetClass == PacketClass.DNS_UDP53) {
                    deniedDns++;
                }
                if (packetClass == PacketClass.DOT_TCP853) {
                    deniedDot++;
                }
                if (packetClass == PacketClass.UDP_QUIC) {
                    deniedQuic++;
                }
                if (packetClass == PacketClass.UDP_UNKNOWN) {
                    deniedUdpUnknown++;
                }
                if (packetClass == PacketClass.IPV6_UNKNOWN) {
                    deniedIpv6++;
                }
                if (packetClass == PacketClass.FRAGMENT) {
                    deniedFragment++;
                }
            }
        }

        int success = 0;
        int failed = 0;
        String lastFailureClass = "none";
        // Each pass asks the engine again with a rising packet count. The engine ignores the
        // count, so every TCP_SYN decision in this loop is the same.
        for (int index = 0; index < requestedTcpFlows; index++) {
            NativeFlowDecision decision = policyEngine.decide(session, new FlowIntent(PacketClass.TCP_SYN, index + 1L));
            // A denied TCP_SYN counts as failed rather than denied, and its reason becomes the
            // last failure class.
            if (!decision.allowed()) {
                failed++;
                lastFailureClass = decision.reason();
                continue;
            }
            allowed++;
            try {
                // Flow ids are numbered from 1, for example "abc_flow_1".
                NativeFlowResult result = protectedFlow.run(safeSessionId + "_flow_" + (index + 1), session, decision);
                if (result != null && result.success()) {
                    success++;
                } else {
                    failed++;
                    lastFailureClass = result == null ? "flow_result_null" : result.statusClass();
                }
            } catch (Exception error) {
                failed++;
                lastFailureClass = error.getClass().getSimpleName();
            }
        }

        // lastFailureClass holds only the most recent failure. Each pass raises exactly one of
        // success or failed, so success + failed always equals requestedTcpFlows.
        return new NativeMiniFlowLoopResult(
                safeSessionId,
                session.sessionId(),
                requestedTcpFlows,
                allowed,
                success,
                failed,
                denied,
                deniedDns,
                deniedDot,
                deniedUdpUnknown,
                deniedQuic,
                deniedIpv6,
                deniedFragment,
                true,
                lastFailureClass
        );
    }

    /**
     * A null or blank id falls back to "native_mini_flow"; in any other id, characters other than
     * letters, digits, dots, underscores and hyphens become underscores.
     */
    private static String sanitize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "native_mini_flow";
        }
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
