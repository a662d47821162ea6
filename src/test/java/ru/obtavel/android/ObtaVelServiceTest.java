package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import stubs.StandIns;
import stubs.VpnInterface;
import stubs.VpnStandIns;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnInterface.Builder.class, VpnInterface.Fd.class, VpnInterface.Service.class})
public class ObtaVelServiceTest {
    @BeforeClass
    public static void standIns() {
        StandIns.ensureRunning();
    }

    private ServiceController<ObtaVelService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void connectRunsXrayThroughTheNodeCountsPacketsReportsAndDisconnects() throws Exception {
        Application app = signedIn();
        long since = System.currentTimeMillis();
        VpnInterface.installXray(app);
        XrayConfigStorage.importLink(app, VpnStandIns.NODE_LINK);
        assertNotNull(ObtaVelCommandController.connect(app, "normal_button"));
        assertEquals("needs_app", ObtaVelCommandController.effectiveState());
        ShadowVpnService.setPrepareResult(null);
        assertNull(ObtaVelCommandController.connect(app, "normal_button"));
        service = start(app);
        await(() -> !"connecting".equals(ObtaVelService.state()));
        assertEquals("connected", ObtaVelCommandController.effectiveState());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Подключено"));

        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        web.createContext("/", exchange -> {
            byte[] body = "through the node".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getAddress().getPort() + "/")
                .openConnection(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 10808)));
            assertEquals("through the node", new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            web.stop(0);
        }

        VpnInterface.writePacket(ipv4(6, 443, 0x02));
        VpnInterface.writePacket(ipv4(17, 53, 0));
        VpnInterface.writePacket(new byte[]{0x60, 0, 0, 0, 0, 0, 17, 64});
        await(() -> tcp(app).optLong("hev_tun_read_count") == 3);
        assertEquals(1, tcp(app).getLong("tcp_syn_count"));
        assertEquals(1, tcp(app).getLong("dns_udp53_count"));
        assertEquals(1, tcp(app).getLong("ipv6_reject_count"));

        JSONObject diagnostics = new JSONObject(new String(Files.readAllBytes(SafeDiagnosticsExporter.writeToCache(app).toPath()), StandardCharsets.UTF_8));
        assertEquals("safe_diagnostics_v1", diagnostics.getString("schema_version"));
        assertEquals("connected", diagnostics.getString("connection_state"));
        assertEquals(3L, diagnostics.getLong("tun_packet_seen_count"));

        ObtaVelCommandController.disconnect(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> "disconnected".equals(ObtaVelService.state()));
        assertFalse(listening(10808));
        assertFalse(tcp(app).getBoolean("tun_running"));
        assertEquals("success", tcp(app).getString("cleanup_success"));
        await(() -> events(since).contains("vpn_start_success"));
        assertTrue(events(since).startsWith("vpn_start_attempt_begin"));
    }

    @Test
    public void connectWithoutALinkFailsAndSaysWhy() throws Exception {
        Application app = signedIn();
        long since = System.currentTimeMillis();
        ShadowVpnService.setPrepareResult(null);
        assertNull(ObtaVelCommandController.connect(app, "normal_button"));
        service = start(app);
        await(() -> "failed".equals(ObtaVelService.state()));
        JSONObject diagnostics = SafeDiagnosticsExporter.build(app);
        assertEquals("xray_link_missing", diagnostics.getString("error_class"));
        assertEquals("xray_link_missing", diagnostics.getString("last_reason_code"));
        await(() -> events(since).contains("vpn_start_failed"));
    }

    @Test
    public void miniFlowLoopRunsProtectedFlowsThroughTheNativeEngine() throws Exception {
        JSONObject result = new JSONObject(NativeShalCoreProbe.runMiniFlowLoopProof("mini", 2, fd -> true));
        assertTrue(result.toString(), result.getBoolean("native_mini_loop_pass"));
        assertEquals(2, result.getInt("protected_socket_flow_success_count"));
        assertEquals(6, result.getInt("blocked_classes_not_forwarded_count"));
    }

    private static Application signedIn() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("obtavel", 0).edit().putString("token", "test-token-0123456789abcdef").apply();
        return app;
    }

    private static ServiceController<ObtaVelService> start(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ObtaVelService.class, intent).create().startCommand(0, 1);
    }

    private static JSONObject tcp(Application app) {
        return ObtaVelService.diagnosticsSnapshot(app).optJSONObject("tcp_reality_proof");
    }

    /** The events the report endpoint recorded since a time, in order, with the failure's code. */
    private static String events(long since) throws Exception {
        StringBuilder out = new StringBuilder();
        List<JSONObject> reports = VpnStandIns.recordedReports();
        for (JSONObject report : reports) {
            if (report.getLong("timestamp_ms") >= since) {
                out.append(report.getString("event")).append(':').append(report.optString("error_code")).append(' ');
            }
        }
        return out.toString();
    }

    /** An IPv4 packet of the protocol to the port, with the TCP flags. */
    private static byte[] ipv4(int protocol, int port, int tcpFlags) {
        byte[] p = new byte[40];
        p[0] = 0x45;
        p[3] = 40;
        p[8] = 64;
        p[9] = (byte) protocol;
        p[22] = (byte) (port >> 8);
        p[23] = (byte) port;
        p[33] = (byte) tcpFlags;
        return p;
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception no) {
            return false;
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }
}
