package ru.obtavel.android;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectIpPocActivityTest {
    private static final String ENDPOINT = "https://node6.routeops.example:18446/masque/connect-ip";

    @Before
    public void standIns() {
        stubs.StandIns.ensureRunning();
    }

    private static String screen(Intent extras, String awaited) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectIpPocActivity.class)
                .putExtra("endpoint", ENDPOINT).putExtra("token", "node6.routeops.example").putExtra("timeout_ms", 1500)
                .putExtras(extras);
        ConnectIpPocActivity activity = Robolectric.buildActivity(ConnectIpPocActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && !textOf(activity).contains(awaited); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return textOf(activity);
    }

    private static String textOf(ConnectIpPocActivity activity) {
        return ((TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getText().toString();
    }

    /** Starts the service the activity asked for and returns its summary line for the mode. */
    private static String serviceLog(Class<? extends Service> service, String tag, String mode) throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(service, started).create().startCommand(0, 1);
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
        for (String extra : new String[]{"tun_run", "scoped_https_run", "dns_https_egress_run", "full_route_run",
                "route_control_full_run", "protected_run", "dns_run", "real_dns_run", "udp_run"}) {
            String text = screen(new Intent().putExtra(extra, true), "vpn_permission_required");
            assertTrue(extra + ": " + text, text.contains("\"error_class\":\"vpn_permission_required\""));
        }
    }

    @Test
    public void tunProofsStartAndTheServiceLogsTheirResult() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        String[][] runs = {{"tun_run", "single_packet"}, {"scoped_https_run", "scoped_https"},
                {"dns_https_egress_run", "dns_https_egress"}, {"full_route_run", "full_ipv4"}};
        for (String[] run : runs) {
            String text = screen(new Intent().putExtra(run[0], true).putExtra("timeout_ms", 300), "STARTED");
            assertTrue(text, text.contains("tun_result={\"status\":\"STARTED\",\"mode\":\"" + run[1] + "\"}"));
            String log = serviceLog(ConnectIpTunProofService.class, "ConnectIpTunProof", run[1]);
            assertTrue(run[1], log.contains(" result={"));
        }
    }

    @Test
    public void protectedProofsProtectTheSocketAndReachTheEndpoint() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        String[][] runs = {{"protected_run", "protect_fd"}, {"dns_run", "controlled_dns"},
                {"real_dns_run", "real_dns"}, {"udp_run", "controlled_udp"}};
        for (String[] run : runs) {
            screen(new Intent().putExtra(run[0], true), "STARTED");
            String log = serviceLog(ConnectIpProtectedSocketProofService.class, "ConnectIpProtectedSocket", run[1]);
            assertTrue(log, log.contains("protect_called=true"));
            assertTrue(log, log.contains("result={\"status\":\"OK\""));
        }
    }

    @Test
    public void routeControlFullRunFailsWithoutASelectedConnectIpRoute() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        String text = screen(new Intent().putExtra("route_control_full_run", true), "route_control_result=");
        assertTrue(text, text.contains("route_control_result={\"status\":\"FAIL\""));
    }
}
