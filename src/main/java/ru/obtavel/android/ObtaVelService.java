/*
 * Runs the VPN connection as a service. onStartCommand and onRevoke hand connect and disconnect to
 * one worker thread, so these run one at a time in arrival order. connect selects and starts a
 * protocol runner, establishes a tunnel interface that routes all IPv4 traffic, and hands its
 * descriptor to the native engine. A failure at any step records a short code, tears everything
 * down through stopAll and stops the service, and disconnect uses the same teardown. State, errors
 * and counters are static volatile fields, so state, lastError and diagnosticsSnapshot can read
 * them from any thread without a service instance.
 */
package ru.obtavel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.obtavel.android.nativecore.NativeCoreSafetyPolicy;

/**
 * The VPN. Connect starts the selected protocol runner, establishes the interface and hands it to
 * the native TUN engine; it stays in the foreground while connected. Its state is process-wide so
 * that diagnosticsSnapshot can read it without the service.
 */
public final class ObtaVelService extends VpnService {
    public static final String ACTION_CONNECT = "ru.shalpin.android.vpn.CONNECT";
    public static final String ACTION_DISCONNECT = "ru.shalpin.android.vpn.DISCONNECT";
    public static final String EXTRA_START_SOURCE = "start_source";
    private static final String CHANNEL_ID = "obtavel_vpn";
    private static final int NOTIFICATION_ID = 1101;
    /**
     * Assigned to the interface with a /32 prefix, so it is the only address on the tunnel.
     */
    private static final String TUN_ADDRESS = "10.111.0.2";

    /**
     * Holds one of disconnected, connecting, connected, failed or disconnecting.
     */
    private static volatile String vpnState = "disconnected";
    private static volatile String protocolName = "";
    private static volatile String protocolLabel = "";
    private static volatile String lastDisconnectReason = "";
    private static volatile String lastError = "";
    private static volatile String cleanupSuccess = "";
    /**
     * JSON text; the initial "{}" lets diagnosticsSnapshot parse a valid empty object before the
     * first connect.
     */
    private static volatile String lastCounters = "{}";
    /**
     * True only from a successful native start until stopAll, so stopAll stops only an engine that
     * actually started.
     */
    private static volatile boolean engineRunning;

    /**
     * A single thread, so a disconnect queued behind a connect waits for the connect to finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ProtocolRunner runner;
    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a service restart, falls through and is treated as a connect with
        // no start source.
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            worker.execute(() -> disconnect("user_request"));
            return START_NOT_STICKY;
        }
        String source = intent == null ? null : intent.getStringExtra(EXTRA_START_SOURCE);
        // When already connected, the state is left alone and the notification keeps the connected
        // text; the queued connect then returns at once because a runner exists.
        boolean connected = "connected".equals(vpnState);
        if (!connected) vpnState = "connecting";
        // Called before the work is queued because a service started with startForegroundService
        // must enter the foreground promptly.
        startForeground(NOTIFICATION_ID, notification(connected ? "Подключено: " + protocolLabel : "Подключение…"));
        worker.execute(() -> connect(source));
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Android calls this when the VPN permission is withdrawn; teardown goes through the
        // worker like any other disconnect.
        worker.execute(() -> disconnect("vpn_revoked"));
    }

    @Override
    public void onDestroy() {
        // Runs the teardown on the calling thread when resources remain; shutdown still lets
        // already queued tasks run but accepts no new ones.
        if (runner != null || tun != null) disconnect("service_destroyed");
        worker.shutdown();
        super.onDestroy();
    }

    private void connect(String source) {
        // A runner that is already set means a connect has already run, so a repeated connect does
        // nothing.
        if (runner != null) return;
        vpnState = "connecting";
        // Clears the previous attempt's results so diagnostics describe only this one.
        lastDisconnectReason = "";
        lastError = "";
        cleanupSuccess = "";
        VpnStartDiagnosticsReporter.reportBegin(this, source);
        // Names the step in progress and is reported on failure; for example, a null interface
        // from establish is reported as tun_establish_failed.
        String stage = "runner_start_failed";
        try {
            ProtocolRunnerConfig config = ProtocolRunnerSelector.selectConfig(this);
            // The service is the runner's context, so runners can protect their sockets.
            runner = ProtocolRunnerSelector.create(this, config);
            protocolName = runner.protocolName();
            protocolLabel = config.safeLabel();
            // start may throw, which lands in the catch with stage still runner_start_failed.
            AppDiagnosticsLogger.log(this, "vpn_runner " + runner.start(config));
            stage = "tun_establish_failed";
            tun = new Builder()
                .setSession("shalPIN")
                .setMtu(NativeCoreSafetyPolicy.TUN_MTU_BASELINE)
                .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                // The runner's own connections to its node must not loop back into the tunnel.
                .addDisallowedApplication(getPackageName())
                .establish();
            // establish returns null when the app is not prepared for VPN use.
            if (tun == null) throw new IllegalStateException("vpn_interface_unavailable");
            stage = "native_start_failed";
            // protect lets the engine's own sockets bypass the tunnel; the returned text becomes
            // the counters until the engine stops.
            lastCounters = NativeShalCoreProbe.startWithDuplicatedTunFd(tun.getFileDescriptor(), this::protect);
            engineRunning = true;
            vpnState = "connected";
            notify("Подключено: " + protocolLabel);
            VpnStartDiagnosticsReporter.reportSuccess(this, "connected", new JSONObject().put("protocol_name", protocolName));
        } catch (Exception e) {
            // For example, "xray_binary_missing: /path" gives xray_binary_missing.
            String code = failureCode(e);
            AppDiagnosticsLogger.log(this, "vpn_start_failed stage=" + stage + " error=" + code);
            // Teardown runs before the state changes and clears runner, so a later connect is not
            // blocked by the runner check.
            stopAll();
            // failed persists until the next connect; the code is stored as both the error and the
            // disconnect reason.
            vpnState = "failed";
            lastError = code;
            lastDisconnectReason = code;
            VpnStartDiagnosticsReporter.reportFailure(this, stage, e.getClass().getSimpleName(), code, e.getMessage());
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    private void disconnect(String reason) {
        // Runs whether or not anything is connected, so a disconnect with nothing running still
        // ends the service.
        vpnState = "disconnecting";
        boolean clean = stopAll();
        // Shown in diagnostics as cleanup_success inside the counters object.
        cleanupSuccess = clean ? "success" : "failed";
        lastDisconnectReason = reason;
        vpnState = "disconnected";
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Stops the engine and the runner and closes the interface; false when a part did not stop. */
    private boolean stopAll() {
        // Each part is stopped on its own, so a failure in one still lets the others stop.
        boolean clean = true;
        try {
            if (engineRunning) {
                // Cleared before stopping so a throw cannot leave it set; diagnostics then read
                // lastCounters.
                engineRunning = false;
                NativeShalCoreProbe.stop();
                // The final counters are kept so diagnostics still show them after disconnect.
                lastCounters = NativeShalCoreProbe.counters();
            }
        } catch (Throwable e) {
            clean = false;
        }
        if (runner != null) {
            runner.stop();
            // A runner that still reports running after stop makes the cleanup unclean, but the
            // reference is dropped either way.
            clean &= !runner.isRunning();
            runner = null;
        }
        try {
            if (tun != null) tun.close();
        } catch (Exception e) {
            clean = false;
        }
        // Cleared even when close threw, so the next connect starts from nothing.
        tun = null;
        return clean;
    }

    /** A message that starts with a lower-case code ("xray_link_missing: ...") names the failure. */
    private static String failureCode(Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage().trim();
        // Splits at the first whitespace, colon or equals sign; "xray_exited_early code=1" gives
        // xray_exited_early.
        String code = message.split("[\\s:=]", 2)[0];
        // The code must be lower case and contain an underscore, so "timeout" or a null message
        // falls back to the class name, such as IllegalStateException.
        return code.matches("[a-z][a-z0-9_]*_[a-z0-9_]+") ? code : e.getClass().getSimpleName();
    }

    private Notification notification(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Recreating an existing channel with the same values has no effect, so this is safe
            // to repeat for every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("shalPIN VPN")
            .setContentText(text)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    /**
     * Same id as the foreground notification, so it replaces that notification's text.
     */
    private void notify(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NOTIFICATION_ID, notification(text));
    }

    static String state() {
        return vpnState;
    }

    static String lastError() {
        return lastError;
    }

    /**
     * Never throws and never returns null. The native counters are live while connected and the
     * last ones read otherwise.
     */
    public static JSONObject diagnosticsSnapshot(Context context) {
        JSONObject out = new JSONObject();
        try {
            out.put("protocol_name", protocolName);
            out.put("protocol_label", protocolLabel);
            out.put("vpn_state", vpnState);
            out.put("last_disconnect_reason", lastDisconnectReason);
            // prepare returns null only when VPN consent has already been granted.
            out.put("vpn_permission_granted", context != null && VpnService.prepare(context) == null);
            // The counters are read from the engine while it runs and from lastCounters otherwise.
            JSONObject tcp = new JSONObject(engineRunning ? NativeShalCoreProbe.counters() : lastCounters);
            // Present only after a disconnect, and cleared by the next connect.
            if (!cleanupSuccess.isEmpty()) tcp.put("cleanup_success", cleanupSuccess);
            out.put("tcp_reality_proof", tcp);
        } catch (Throwable ignored) {
        }
        return out;
    }
}
