/*
 * Runs one CONNECT-IP tunnel proof per start request. onStartCommand checks the intent and starts
 * a worker thread unless one is already running. runProof builds the VPN interface for the
 * requested mode, prepares a native socket, protects its descriptor, opens the session, and then
 * either pumps packets itself or, for full_ipv4, passes the route's egress expectation to
 * ConnectIpFullIpv4TunnelController. The running flag and latestStartId are shared between the two
 * threads under the service's monitor. Each outcome ends as one JSON result line in the log, with
 * native stats, before the worker stops the service.
 */
package ru.obtavel.android;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Establishes the VPN interface and carries its packets over a CONNECT-IP session on a protected
 * socket, for the mode ConnectIpPocActivity names. full_ipv4 is run by
 * ConnectIpFullIpv4TunnelController, which first checks the session's egress against the route.
 */
public final class ConnectIpTunProofService extends VpnService {
    public static final String ACTION_RUN = "ru.shalpin.android.lab.CONNECT_IP_TUN_PROOF";
    static final String MODE_SINGLE_PACKET = "single_packet";
    static final String MODE_SCOPED_HTTPS = "scoped_https";
    static final String MODE_DNS_HTTPS_EGRESS = "dns_https_egress";
    static final String MODE_FULL_IPV4 = "full_ipv4";
    private static final String TAG = "ConnectIpTunProof";
    /** The interface's own address and the tunnel's lab subnet (scoped modes route only this). */
    private static final byte[] TUN_ADDRESS = {10, 64, 0, 2};
    private static final byte[] TUN_SUBNET = {10, 64, 0, 0};
    private static final byte[] TUN_DNS = {10, 64, 0, 1};

    /**
     * Set on the main thread when a proof starts and cleared by the worker. Together with the
     * synchronized blocks, it keeps a second start from spawning a second worker.
     */
    private volatile boolean running;
    /** The newest start's id: the running proof stops the service with it. */
    private int latestStartId;

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent, including a null one, stops only this start id and starts nothing.
        if (intent == null || !ACTION_RUN.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Recorded even when a proof is already running, so the worker's stopSelf uses the most
        // recent start id and actually stops the service.
        latestStartId = startId;
        if (running) {
            Log.i(TAG, "connect_ip_tun_proof already_running=true");
            return START_NOT_STICKY;
        }
        running = true;
        final String endpoint = intent.getStringExtra("endpoint");
        final String token = intent.getStringExtra("token");
        // Defaults are a 12000 ms overall deadline and an idle of 0, which turns off the
        // quiet-period exit in pump.
        final int timeoutMs = intent.getIntExtra("timeout_ms", 12_000);
        final int idleMs = intent.getIntExtra("idle_ms", 0);
        // A missing mode falls back to single_packet.
        final String mode = intent.getStringExtra("mode") == null ? MODE_SINGLE_PACKET : intent.getStringExtra("mode");
        new Thread(() -> runProof(endpoint, token, timeoutMs, idleMs, mode, startId), "connect-ip-tun-proof").start();
        return START_NOT_STICKY;
    }

    private void runProof(String endpoint, String token, int timeoutMs, int idleMs, String mode, int startId) {
        boolean protectCalled = false;
        boolean protectResult = false;
        long handle = -1L;
        String fdIdentity = "none";
        String prepareStatus = "none";
        String sessionStatus = "none";
        String result;
        ParcelFileDescriptor tun = null;
        try {
            Builder builder = new Builder().setSession("shalconnectip-" + mode)
                .addAddress(InetAddress.getByAddress(TUN_ADDRESS), 32);
            if (MODE_SINGLE_PACKET.equals(mode) || MODE_SCOPED_HTTPS.equals(mode)) {
                builder.addRoute(InetAddress.getByAddress(TUN_SUBNET), 24);
            } else {
                builder.addRoute(InetAddress.getByAddress(new byte[4]), 0);
            }
            if (MODE_DNS_HTTPS_EGRESS.equals(mode)) {
                builder.addDnsServer(InetAddress.getByAddress(TUN_DNS));
            }
            // establish returns null when the app has no VPN consent, which is reported as
            // vpn_interface_unavailable.
            tun = builder.establish();
            if (tun == null) {
                result = fail(mode, "vpn_interface_unavailable");
            } else {
                JSONObject prepare = new JSONObject(ConnectIpNativeProof.prepareProtectedSocketProof(endpoint, timeoutMs));
                prepareStatus = prepare.optString("status", "unknown");
                handle = prepare.optLong("handle", -1L);
                fdIdentity = prepare.optString("fd_identity", "none");
                // A handle of zero or less counts as a failure even with PREPARED, and in that
                // case the finally block closes no session.
                if (!"PREPARED".equals(prepareStatus) || handle <= 0) {
                    result = fail(mode, "prepare_failed");
                } else {
                    protectCalled = true;
                    // protect excludes the native socket from the VPN, so the session's own
                    // traffic does not loop back into the interface. Its result is passed to the
                    // native open and logged, but a false result does not stop the attempt here.
                    protectResult = protect(prepare.optInt("fd", -1));
                    JSONObject open = new JSONObject(
                        ConnectIpNativeProof.openProtectedSession(handle, endpoint, token, protectResult, timeoutMs));
                    sessionStatus = open.optString("status", "unknown");
                    if (!"OPEN".equals(sessionStatus)) {
                        result = fail(mode, open.optString("error_class", "session_open_failed"));
                    } else if (MODE_FULL_IPV4.equals(mode)) {
                        // The route id comes from the control plane's current diagnostics. The
                        // expectation looked up for that id decides, inside the controller,
                        // whether any packet is carried.
                        String routeId = LiveRouteControlPlane.diagnosticsSnapshot(this).optString("selected_route_id", "");
                        result = ConnectIpFullIpv4TunnelController.run(tun, handle, open,
                            LiveRouteControlPlane.connectIpEgressExpectationForRoute(this, routeId), idleMs, timeoutMs);
                    } else {
                        result = pump(tun, handle, mode, idleMs, timeoutMs).toString();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "connect_ip_tun_proof failed", e);
            // Any exception, from JSON parsing to the native calls, becomes a FAIL result named by
            // its simple class name.
            result = fail(mode, e.getClass().getSimpleName());
        } finally {
            // Runs on every path. The native session is closed only when prepare gave a positive
            // handle, and closing the interface descriptor takes the VPN down.
            if (handle > 0) {
                ConnectIpNativeProof.closeSession(handle);
            }
            if (tun != null) {
                try {
                    tun.close();
                } catch (IOException ignored) {
                }
            }
        }
        Log.i(TAG, "connect_ip_tun_proof mode=" + mode + " protect_called=" + protectCalled
            + " protect_result=" + (protectResult ? "success" : "fail")
            + " fd_identity=" + fdIdentity + " handle=" + handle
            + " prepare_status=" + prepareStatus + " session_status=" + sessionStatus
            + " result=" + result + " stats=" + safeStats());
        // Uses the same monitor as onStartCommand, so clearing running and stopping with the
        // newest id cannot interleave with a new start.
        synchronized (this) {
            running = false;
            stopSelf(latestStartId);
        }
    }

    /**
     * Carries packets both ways between the interface and the session until the timeout, until
     * the tunnel has been quiet for idleMs (when positive) after traffic, or, in single_packet
     * mode, until the first answer is back on the interface.
     */
    static JSONObject pump(ParcelFileDescriptor tun, long handle, String mode, int idleMs, int timeoutMs)
        throws Exception {
        // Both streams wrap the same interface descriptor and are not closed here, because
        // runProof closes the descriptor.
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        // A 65535-byte buffer fits any IPv4 packet, so each read takes one whole packet from the
        // interface.
        byte[] buffer = new byte[65535];
        int fromTun = 0;
        int toTun = 0;
        long bytesFromTun = 0;
        long bytesToTun = 0;
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Zero means no traffic yet, which keeps the idle exit from firing before the first packet
        // in either direction.
        long lastTraffic = 0;
        while (System.currentTimeMillis() < deadline) {
            // Checking available() keeps the read from blocking, so the loop alternates between
            // the interface and a short receive poll on the session.
            if (in.available() > 0) {
                int n = in.read(buffer);
                // copyOf trims the buffer to n bytes, so the session gets exactly one packet.
                ConnectIpNativeProof.sendSessionPacket(handle, Arrays.copyOf(buffer, n));
                fromTun++;
                bytesFromTun += n;
                lastTraffic = System.currentTimeMillis();
            }
            JSONObject received = new JSONObject(ConnectIpNativeProof.receiveSessionPacket(handle, 20));
            if ("RECEIVED".equals(received.optString("status"))) {
                byte[] packet = Base64.decode(received.optString("packet"), Base64.DEFAULT);
                out.write(packet);
                toTun++;
                bytesToTun += packet.length;
                lastTraffic = System.currentTimeMillis();
                // In single_packet mode the loop stops after the first answer is written back.
                if (MODE_SINGLE_PACKET.equals(mode)) {
                    break;
                }
            }
            // Example: with idleMs 2000 and the last traffic at t=5000, the loop exits on its
            // first pass at or after t=7000, well before a 12000 ms deadline that started at t=0.
            if (idleMs > 0 && lastTraffic > 0 && System.currentTimeMillis() - lastTraffic >= idleMs) {
                break;
            }
        }
        // OK needs traffic in both directions. Packets sent with no answer before the deadline are
        // reported as no_tunnel_traffic.
        boolean ok = fromTun > 0 && toTun > 0;
        return new JSONObject()
            .put("status", ok ? "OK" : "FAIL")
            .put("mode", mode)
            .put("packets_from_tun", fromTun)
            .put("packets_to_tun", toTun)
            .put("bytes_from_tun", bytesFromTun)
            .put("bytes_to_tun", bytesToTun)
            .put("error_class", ok ? "none" : "no_tunnel_traffic");
    }

    /**
     * Uses the same status, mode and error_class keys as pump's result, so every outcome logs the
     * same fields.
     */
    private static String fail(String mode, String errorClass) {
        return "{\"status\":\"FAIL\",\"mode\":\"" + mode + "\",\"error_class\":\"" + errorClass + "\"}";
    }

    /**
     * Stats serve only the log line, so a runtime failure in the native call becomes a small FAIL
     * object instead of ending the worker before it stops the service.
     */
    private static String safeStats() {
        try {
            return ConnectIpNativeProof.stats();
        } catch (RuntimeException e) {
            return "{\"status\":\"FAIL\",\"error_class\":\"" + e.getClass().getSimpleName() + "\"}";
        }
    }
}
