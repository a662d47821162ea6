/*
 * Drives ConnectIpPocActivity under Robolectric with intent extras and reads the status text it
 * shows. screen launches the activity with a fixed endpoint, token and timeout, then pumps the
 * main looper until a marker appears. A proof that needs a VPN service is started by hand from the
 * intent the activity queued, and its outcome is read from that service's log line. The shadows
 * from stubs.VpnInterface stand in for the VPN side, and their writePacket and readPacket let a
 * test push a packet in and read what comes back.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.VpnInterface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnInterface.Builder.class, VpnInterface.Fd.class, VpnInterface.Service.class})
public class ConnectIpPocActivityTest {
    private static final String ENDPOINT = "https://node6.routeops.example:18446/masque/connect-ip";

    @Before
    public void standIns() {
        stubs.StandIns.ensureRunning();
    }

    // Extras from the caller are added after the defaults, so a test can override endpoint, token
    // or timeout_ms.
    private static String screen(Intent extras, String awaited) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectIpPocActivity.class)
                .putExtra("endpoint", ENDPOINT).putExtra("token", "node6.routeops.example").putExtra("timeout_ms", 1500)
                .putExtras(extras);
        ConnectIpPocActivity activity = Robolectric.buildActivity(ConnectIpPocActivity.class, intent).setup().get();
        // Runs up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so posted
        // UI updates run. The text is returned even if the marker never appeared, and the caller's
        // assertion then reports it.
        for (int i = 0; i < 100 && !textOf(activity).contains(awaited); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return textOf(activity);
    }

    // Assumes the status TextView is the first child of the content view; any other layout breaks
    // the casts.
    private static String textOf(ConnectIpPocActivity activity) {
        return ((TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString();
    }

    /** Starts the service the activity asked for. */
    private static void startRequestedService(Class<? extends Service> service) {
        // Robolectric only records the start request, so the service is built and its start
        // command run with the recorded intent. assertNotNull fails when the activity queued
        // nothing.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /** The service's summary line for the mode. */
    private static String serviceLog(String tag, String mode) throws Exception {
        // Polls the tag's logs for about 5 s. The space after the mode stops a mode name from
        // matching a longer one that begins with it. On timeout an empty string comes back, which
        // the assertion then shows.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains("mode=" + mode + " ")) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        return "";
    }

    @Test
    public void noExtrasShowsStandInVersionAndCapabilities() throws Exception {
        String text = screen(new Intent(), "capabilities=");
        assertTrue(text, text.contains("available=true\nload_error=none\nversion=shalconnectip_poc-standin/1"));
        assertTrue(text, text.contains("capabilities={\"datagram\":true"));
    }

    @Test
    public void runShowsTheEndpointsAnswerAndStats() throws Exception {
        String text = screen(new Intent().putExtra("run", true), "stats=");
        assertTrue(text, text.contains("result={\"status\":\"OK\",\"kind\":\"datagram\""));
        assertTrue(text, text.contains("\"datagrams_received\":"));
    }

    @Test
    public void withoutVpnConsentEveryServiceProofIsRefused() throws Exception {
        // This test never calls setPrepareResult(null), and each proof, launched in its own
        // activity, must then report vpn_permission_required.
        for (String extra : new String[]{"tun_run", "scoped_https_run", "dns_https_egress_run", "full_route_run",
                "route_control_full_run", "protected_run", "dns_run", "real_dns_run", "udp_run"}) {
            String text = screen(new Intent().putExtra(extra, true), "vpn_permission_required");
            assertTrue(extra + ": " + text, text.contains("\"error_class\":\"vpn_permission_required\""));
        }
    }

    @Test
    public void tunProofsStartAndTheServiceLogsTheirResult() throws Exception {
        // A null prepare result means VPN consent is already given, so each proof goes on to start
        // its service.
        ShadowVpnService.setPrepareResult(null);
        // An IPv4/UDP packet from the interface's address, as the system would route it into the tunnel.
        byte[] packet = {0x45, 0, 0, 30, 0, 0, 0, 0, 64, 17, 0, 0, 10, 64, 0, 2, 10, 64, 0, 1, 0x30, 0x39, 0, 53, 0, 10, 0, 0, 'h', 'i'};
        // Each pair is the launch extra and the mode name that both the activity's result and the
        // service log report for it.
        String[][] runs = {{"tun_run", "single_packet"}, {"scoped_https_run", "scoped_https"},
                {"dns_https_egress_run", "dns_https_egress"}, {"full_route_run", "full_ipv4"}};
        for (String[] run : runs) {
            String text = screen(new Intent().putExtra(run[0], true).putExtra("idle_ms", 200), "STARTED");
            assertTrue(text, text.contains("tun_result={\"status\":\"STARTED\",\"mode\":\"" + run[1] + "\"}"));
            startRequestedService(ConnectIpTunProofService.class);
            byte[] answer = null;
            // Runs up to 20 write-and-read rounds, retrying after 50 ms when the interface throws
            // IllegalStateException. full_ipv4 skips the loop because no answer is expected there.
            for (int i = 0; i < 20 && answer == null && !run[1].equals("full_ipv4"); i++) {
                try {
                    VpnInterface.writePacket(packet);
                    answer = VpnInterface.readPacket(200);
                } catch (IllegalStateException notYetEstablished) {
                    Thread.sleep(50);
                }
            }
            String log = serviceLog("ConnectIpTunProof", run[1]);
            if (run[1].equals("full_ipv4")) {
                // No route snapshot names the egress, so the full tunnel carries nothing.
                assertTrue(log, log.contains("\"error_class\":\"missing_expected_egress_metadata\""));
            } else {
                // If all 20 rounds failed, answer is still null and this fails.
                assertArrayEquals(packet, answer);
                assertTrue(log, log.contains("protect_called=true") && log.contains("result={\"status\":\"OK\""));
            }
        }
    }

    @Test
    public void protectedProofsProtectTheSocketAndReachTheEndpoint() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // These proofs send no packets through the interface; only the service's log line is
        // checked.
        String[][] runs = {{"protected_run", "protect_fd"}, {"dns_run", "controlled_dns"},
                {"real_dns_run", "real_dns"}, {"udp_run", "controlled_udp"}};
        for (String[] run : runs) {
            screen(new Intent().putExtra(run[0], true), "STARTED");
            startRequestedService(ConnectIpProtectedSocketProofService.class);
            String log = serviceLog("ConnectIpProtectedSocket", run[1]);
            assertTrue(log, log.contains("protect_called=true"));
            assertTrue(log, log.contains("result={\"status\":\"OK\""));
        }
    }

    @Test
    public void routeControlFullRunFailsWithoutASelectedConnectIpRoute() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Waits for the result marker rather than STARTED, because this run is expected to end in
        // FAIL.
        String text = screen(new Intent().putExtra("route_control_full_run", true), "route_control_result=");
        assertTrue(text, text.contains("route_control_result={\"status\":\"FAIL\""));
    }
}
