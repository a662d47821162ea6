/*
 * Runs SecureShalTransportBridgeClient.runSmoke over PlatformTlsSecureShalTransportDialer against
 * peer ports opened by StandIns.ensureRunning before each test. Each test checks pass, frame
 * counts, error class and cleanup. The lambda passed with each plan is the socket protector, and a
 * false answer from it refuses the socket.
 */
package ru.obtavel.android.nativecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class SecureShalTransportBridgeClientTest {
    private final SecureShalTransportBridgeClient client = new SecureShalTransportBridgeClient(new PlatformTlsSecureShalTransportDialer());

    @Before
    public void peer() {
        stubs.StandIns.ensureRunning();
    }

    /**
     * Mode, host, session and flow are fixed and only the readiness reasons vary; with no reasons,
     * runSmoke is expected to fail with IllegalArgumentException.
     */
    private static SecureShalTransportClientPlan plan(int port, String... reasons) {
        return new SecureShalTransportClientPlan(SecureShalTransportMode.PLATFORM_TLS_DEBUG_BRIDGE, "node4.example", port,
            "session_1", "flow_1", true, true, false, true, Arrays.asList(reasons));
    }

    @Test
    public void smokePassesAgainstThePeer() {
        // A full exchange is expected to send three encrypted frames and receive two; the error
        // class doubles as the assert message.
        SecureShalTransportBridgeResult result = client.runSmoke(plan(stubs.SecureShalTransportPeer.PORT, "secure_ready_for_bridge_smoke"), socket -> true);
        assertTrue(result.errorClass(), result.pass());
        assertTrue(result.protectedSocketUsed());
        assertEquals(3, result.encryptedFramesSent());
        assertEquals(2, result.encryptedFramesReceived());
        assertTrue(result.cleanupSuccess());
    }

    @Test
    public void unreadyPlanRefusingProtectorAndWrongFrameFail() {
        SecureShalTransportBridgeResult unready = client.runSmoke(plan(stubs.SecureShalTransportPeer.PORT), socket -> true);
        assertFalse(unready.pass());
        assertEquals("IllegalArgumentException", unready.errorClass());

        // A refusing protector stops the run before the protected socket is used.
        SecureShalTransportBridgeResult refused = client.runSmoke(plan(stubs.SecureShalTransportPeer.PORT, "secure_ready_for_bridge_smoke"), socket -> false);
        assertFalse(refused.pass());
        assertFalse(refused.protectedSocketUsed());
        assertEquals("IOException", refused.errorClass());

        // The peer's second port answers HELLO with RESPONSE.
        SecureShalTransportBridgeResult wrong = client.runSmoke(plan(stubs.SecureShalTransportPeer.WRONG_FRAME_PORT, "secure_ready_for_bridge_smoke"), socket -> true);
        // The wrong reply is still counted as received before the run fails.
        assertFalse(wrong.pass());
        assertEquals(1, wrong.encryptedFramesReceived());
        assertEquals("IOException", wrong.errorClass());
    }

    @Test(timeout = 30_000)
    public void aSilentPeerTimesOutAndAFailedDialClosesItsSocket() throws Exception {
        // A client built with 1000 sends its first frame to the silent port and then gives up with
        // SocketTimeoutException.
        SecureShalTransportBridgeResult silent = new SecureShalTransportBridgeClient(new PlatformTlsSecureShalTransportDialer(), 1000)
            .runSmoke(plan(stubs.SecureShalTransportPeer.SILENT_PORT, "secure_ready_for_bridge_smoke"), socket -> true);
        assertFalse(silent.pass());
        assertEquals(1, silent.encryptedFramesSent());
        assertEquals("SocketTimeoutException", silent.errorClass());

        int closedPort;
        // Binding port 0 and closing at once yields a loopback port that no longer listens, so the
        // dial below fails.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        Socket[] dialed = new Socket[1];
        // The protector records the socket it was given, so the test can check that the failed
        // connect closed it.
        assertThrows(IOException.class, () -> new PlatformTlsSecureShalTransportDialer().connect(
            plan(closedPort, "secure_ready_for_bridge_smoke"), socket -> (dialed[0] = socket) != null, 2000));
        assertTrue(dialed[0].isClosed());
    }
}
