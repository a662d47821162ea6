/*
 * Drives NativeMiniFlowLoop.runRegression with a lambda playing the flow executor, and checks
 * NativeFlowPolicyEngine.decide directly. The lambda receives a flow id, session and decision, and
 * either returns a NativeFlowResult or throws.
 */
package ru.obtavel.android.nativecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NativeMiniFlowLoopTest {
    @Test
    public void regressionPassesWhenEveryTcpFlowSucceeds() {
        List<String> flows = new ArrayList<String>();
        // With run id "run 1" and 12 requested, 5 flows run and 6 are counted as unsupported and
        // gated; the space becomes an underscore in flow and session ids.
        NativeMiniFlowLoopResult result = new NativeMiniFlowLoop(new NativeFlowPolicyEngine())
                .runRegression("run 1", 12, (flowId, session, decision) -> {
                    flows.add(flowId);
                    return new NativeFlowResult(decision, true, "ok");
                });
        assertTrue(result.pass());
        assertEquals(5, result.requestedFlows());
        assertEquals(6, result.unsupportedGatedCount());
        assertEquals("run_1_flow_1", flows.get(0));
        assertEquals("run_1_session", result.sessionId().value());
    }

    @Test
    public void regressionFailsWhenFlowsFailOrThrow() {
        int[] calls = {0};
        NativeMiniFlowLoopResult result = new NativeMiniFlowLoop(new NativeFlowPolicyEngine())
                .runRegression(null, 2, (flowId, session, decision) -> {
                    if (calls[0]++ == 0) {
                        return new NativeFlowResult(decision, false, "connect_refused");
                    }
                    throw new java.io.IOException("boom");
                });
        assertFalse(result.pass());
        assertEquals(2, result.failedFlows());
        assertEquals("IOException", result.lastErrorClass());
        assertEquals("native_mini_flow", result.proofRunId());
    }

    @Test
    public void policyAllowsOnlyTcpSyn() {
        NativeSession session = new NativeSession(new SessionId("s1"), NativeCoreSafetyPolicy.MEMORY_BUDGET_SOFT_LIMIT_BYTES);
        NativeFlowPolicyEngine engine = new NativeFlowPolicyEngine();
        // Only TCP SYN is allowed, with a flow id of the session id plus tcp_syn; DNS on UDP 53 is
        // refused until a DNS policy gate exists.
        NativeFlowDecision syn = engine.decide(session, new FlowIntent(PacketClass.TCP_SYN, 1L));
        assertTrue(syn.allowed());
        assertEquals("s1_tcp_syn", syn.flowId().value());
        NativeFlowDecision dns = engine.decide(session, new FlowIntent(PacketClass.DNS_UDP53, 1L));
        assertFalse(dns.allowed());
        assertEquals("dns_policy_gate_required", dns.reason());
    }
}
