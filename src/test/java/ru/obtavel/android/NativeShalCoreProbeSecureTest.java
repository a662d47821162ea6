/*
 * Runs the three secure transport proofs of NativeShalCoreProbe against node4.example:18443 once
 * the StandIns servers are up, and checks the JSON that each one returns.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeShalCoreProbeSecureTest {
    @Test
    public void secureProofsExchangeWithThePeerThroughTheSplitBridge() throws Exception {
        // The proofs dial node4.example, so these servers must be running before any proof is
        // called.
        stubs.StandIns.ensureRunning();
        // Treats any positive descriptor as protected and rejects zero or negative ones.
        NativeShalCoreProbe.ProtectSocketBridge protect = fd -> fd > 0;
        String[] results = {
            NativeShalCoreProbe.runSecureTransportProof("node4.example", 18443, "node4.example", "lab_proof", "secure_proof", protect),
            NativeShalCoreProbe.runSecureTransportEgressProof("node4.example", 18443, "node4.example", "lab_proof", "dest_hash_1", "secure_egress", protect),
            NativeShalCoreProbe.runTunEgressResponseProxy("node4.example", 18443, "node4.example", "lab_proof", "dest_hash_1", "tun_proxy", protect, 4096)
        };
        // Every proof must name the split bridge provider, pass, and receive exactly two frames.
        // The raw string is the failure message, so a failing proof shows its whole JSON.
        for (String result : results) {
            JSONObject json = new JSONObject(result);
            assertEquals("split_securebridge", json.getString("secure_native_provider"));
            assertTrue(result, json.getBoolean("secure_proof_pass"));
            assertEquals(2, json.getInt("secure_frames_received"));
        }
    }
}
