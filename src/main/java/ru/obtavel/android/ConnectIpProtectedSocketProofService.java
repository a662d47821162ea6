/*
 * Runs a proof, one run at a time, that a socket created in native code can be protected with
 * VpnService.protect before the native proof code uses it. onStartCommand accepts only the run
 * action, records the newest start id and passes the extras to runProof on a background thread;
 * the running flag and latestStartId are shared by both under the service's monitor. runProof asks
 * ConnectIpNativeProof to prepare a socket, protects its fd, dispatches one of four native proofs
 * by mode and logs one summary line. Its finally block clears the flag and stops the service.
 */
package ru.obtavel.android;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectIpProtectedSocketProofService extends VpnService {
    /**
     * A null intent, such as one from a restart, or an intent with any other action is stopped at
     * once without running a proof.
     */
    public static final String ACTION_RUN = "ru.shalpin.android.lab.CONNECT_IP_PROTECTED_SOCKET_PROOF";
    public static final String EXTRA_ENDPOINT = "endpoint";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TIMEOUT_MS = "timeout_ms";
    /**
     * Selects the native proof to run; a missing or unrecognized mode runs the protect_fd proof.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_PROTECT = "protect_fd";
    public static final String MODE_CONTROLLED_DNS = "controlled_dns";
    public static final String MODE_REAL_DNS = "real_dns";
    public static final String MODE_CONTROLLED_UDP = "controlled_udp";
    private static final String TAG = "ConnectIpProtectedSocket";

    /**
     * Written only under the service's monitor, in onStartCommand and in runProof's finally block,
     * so two proofs never overlap.
     */
    private volatile boolean running;
    /** The newest start's id: the running proof stops the service with it. */
    private int latestStartId;

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_RUN.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // While a proof runs, further starts are ignored. The service stays up until that run's
        // finally block, which stops it with the newest start's id.
        latestStartId = startId;
        if (running) {
            Log.i(TAG, "connect_ip_protect_fd already_running=true");
            return START_NOT_STICKY;
        }
        running = true;
        final String endpoint = intent.getStringExtra(EXTRA_ENDPOINT);
        final String token = intent.getStringExtra(EXTRA_TOKEN);
        // A missing timeout defaults to 12,000 ms, which is passed unchanged to both the prepare
        // call and the chosen proof.
        final int timeoutMs = intent.getIntExtra(EXTRA_TIMEOUT_MS, 12_000);
        final String mode = intent.getStringExtra(EXTRA_MODE) == null ? MODE_PROTECT : intent.getStringExtra(EXTRA_MODE);
        // The proof runs on its own thread so that onStartCommand returns without waiting on
        // native calls.
        new Thread(() -> runProof(endpoint, token, timeoutMs, mode, startId), "connect-ip-protect-fd").start();
        return START_NOT_STICKY;
    }

    private void runProof(String endpoint, String token, int timeoutMs, String mode, int startId) {
        boolean protectCalled = false;
        boolean protectResult = false;
        boolean calledBeforeConnect = false;
        // These locals start at "nothing done yet" values, so every catch block can log how far
        // the run got before it failed.
        long handle = -1L;
        String fdIdentity = "none";
        String prepareJson = "";
        String result = "";
        try {
            prepareJson = ConnectIpNativeProof.prepareProtectedSocketProof(endpoint, timeoutMs);
            JSONObject prepare = new JSONObject(prepareJson);
            // Any prepare status other than PREPARED ends the run here; the finally block still
            // clears running and stops the service.
            if (!"PREPARED".equals(prepare.optString("status"))) {
                Log.i(TAG, "connect_ip_protect_fd protect_strategy=native_create_java_protect_fd protect_called=false protect_result=fail"
                        + " called_before_connect=false mode=" + mode
                        + " fd_identity=none handle=-1 prepare_status=" + safeStatus(prepareJson)
                        + " result={\"status\":\"FAIL\",\"error_class\":\"prepare_failed\"} stats=" + safeStats());
                return;
            }
            handle = prepare.optLong("handle", -1L);
            int fd = prepare.optInt("fd", -1);
            fdIdentity = prepare.optString("fd_identity", "none");
            // The handle must be positive and the fd non-negative. For example, a handle of 0 or
            // an fd of -1 is rejected, while an fd of 0 is accepted.
            if (handle <= 0 || fd < 0) {
                Log.i(TAG, "connect_ip_protect_fd protect_strategy=native_create_java_protect_fd protect_called=false protect_result=fail"
                        + " called_before_connect=false mode=" + mode
                        + " fd_identity=" + fdIdentity + " handle=" + handle
                        + " prepare_status=" + safeStatus(prepareJson)
                        + " result={\"status\":\"FAIL\",\"error_class\":\"prepared_socket_invalid\"} stats=" + safeStats());
                return;
            }
            protectCalled = true;
            // VpnService.protect keeps this socket's traffic out of the VPN. Its boolean result is
            // not checked here; it is forwarded to the native proof and logged, so a failed
            // protect still runs the proof.
            protectResult = protect(fd);
            calledBeforeConnect = true;
            // For example, mode "real_dns" calls runRealDNSProof, while "protect_fd", a null mode
            // or an unknown string such as "tcp" falls through to runProtectedSocketProof.
            if (MODE_CONTROLLED_DNS.equals(mode)) {
                result = ConnectIpNativeProof.runControlledDNSProof(handle, endpoint, token, protectResult, timeoutMs);
            } else if (MODE_REAL_DNS.equals(mode)) {
                result = ConnectIpNativeProof.runRealDNSProof(handle, endpoint, token, protectResult, timeoutMs);
            } else if (MODE_CONTROLLED_UDP.equals(mode)) {
                result = ConnectIpNativeProof.runControlledUDPProof(handle, endpoint, token, protectResult, timeoutMs);
            } else {
                result = ConnectIpNativeProof.runProtectedSocketProof(handle, endpoint, token, protectResult, timeoutMs);
            }
            Log.i(TAG, "connect_ip_protect_fd protect_strategy=native_create_java_protect_fd protect_called=" + protectCalled
                    + " protect_result=" + (protectResult ? "success" : "fail")
                    + " called_before_connect=" + calledBeforeConnect
                    + " mode=" + mode
                    + " fd_identity=" + fdIdentity + " handle=" + handle
                    + " prepare_status=" + safeStatus(prepareJson) + " result=" + result
                    + " stats=" + safeStats());
        } catch (JSONException e) {
            // The result is replaced with a fixed FAIL object so the summary line keeps the same
            // shape as one from a normal run.
            result = "{\"status\":\"FAIL\",\"error_class\":\"json\"}";
            Log.w(TAG, "connect_ip_protect_fd json_failed", e);
            Log.i(TAG, "connect_ip_protect_fd protect_strategy=native_create_java_protect_fd protect_called=" + protectCalled
                    + " protect_result=" + (protectResult ? "success" : "fail")
                    + " called_before_connect=" + calledBeforeConnect
                    + " mode=" + mode
                    + " fd_identity=" + fdIdentity + " handle=" + handle
                    + " prepare_status=" + safeStatus(prepareJson) + " result=" + result
                    + " stats=" + safeStats());
        } catch (RuntimeException e) {
            // error_class holds the exception's simple class name, for example
            // IllegalStateException.
            result = "{\"status\":\"FAIL\",\"error_class\":\"" + e.getClass().getSimpleName() + "\"}";
            Log.w(TAG, "connect_ip_protect_fd failed", e);
            Log.i(TAG, "connect_ip_protect_fd protect_strategy=native_create_java_protect_fd protect_called=" + protectCalled
                    + " protect_result=" + (protectResult ? "success" : "fail")
                    + " called_before_connect=" + calledBeforeConnect
                    + " mode=" + mode
                    + " fd_identity=" + fdIdentity + " handle=" + handle
                    + " prepare_status=" + safeStatus(prepareJson) + " result=" + result
                    + " stats=" + safeStats());
        } catch (Throwable e) {
            // Log the summary for any other failure, then let it propagate
            Log.i(TAG, "connect_ip_protect_fd protect_strategy=native_create_java_protect_fd protect_called=" + protectCalled
                    + " protect_result=" + (protectResult ? "success" : "fail")
                    + " called_before_connect=" + calledBeforeConnect
                    + " mode=" + mode
                    + " fd_identity=" + fdIdentity + " handle=" + handle
                    + " prepare_status=" + safeStatus(prepareJson) + " result=" + result
                    + " stats=" + safeStats());
            // Rethrowing ends the worker thread with this error, but the finally block below still
            // runs first and releases the service.
            throw e;
        } finally {
            synchronized (this) {
                running = false;
                // stopSelf(latestStartId) stops the service only if no later start has arrived.
                stopSelf(latestStartId);
            }
        }
    }

    private String safeStatus(String json) {
        try {
            // A null argument, text that is not a JSON object, or an object with no status all
            // yield "unknown", so logging never fails on the prepare output.
            return new JSONObject(json == null ? "" : json).optString("status", "unknown");
        } catch (JSONException e) {
            return "unknown";
        }
    }

    private String safeStats() {
        try {
            // A runtime failure in the native stats call becomes a FAIL object instead of escaping
            // from a log statement, including those inside the catch blocks above.
            return ConnectIpNativeProof.stats();
        } catch (RuntimeException e) {
            return "{\"status\":\"FAIL\",\"error_class\":\"" + e.getClass().getSimpleName() + "\"}";
        }
    }
}
