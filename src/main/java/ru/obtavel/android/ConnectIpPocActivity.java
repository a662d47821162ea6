/*
 * Shows native-library status in one selectable TextView and launches at most one proof run chosen
 * by boolean intent extras. onCreate first writes availability, load error class, version and
 * capabilities. It then checks the extras in a fixed order and acts on the first true one. The
 * datagram proof runs on a worker thread, the tun and protected-socket modes start services once
 * VPN consent already exists, and the route-control mode refreshes the route plane on a worker
 * thread before starting the tun service. Each result is appended to the view's existing text and
 * logged through setAndLog, and worker threads post back with runOnUiThread.
 */
package ru.obtavel.android;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONObject;

public final class ConnectIpPocActivity extends Activity {
    private static final String TAG = "ConnectIpPocActivity";

    /**
     * Keys read from the launching intent. The service paths reuse the same keys on the service
     * intent, so the services see the same names.
     */
    private static final String EXTRA_RUN = "run";
    private static final String EXTRA_ENDPOINT = "endpoint";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_TIMEOUT_MS = "timeout_ms";
    private static final String EXTRA_TUN_RUN = "tun_run";
    private static final String EXTRA_SCOPED_HTTPS_RUN = "scoped_https_run";
    private static final String EXTRA_DNS_HTTPS_EGRESS_RUN = "dns_https_egress_run";
    private static final String EXTRA_REAL_DNS_RUN = "real_dns_run";
    private static final String EXTRA_FULL_ROUTE_RUN = "full_route_run";
    private static final String EXTRA_ROUTE_CONTROL_FULL_RUN = "route_control_full_run";
    private static final String EXTRA_PROTECTED_RUN = "protected_run";
    private static final String EXTRA_DNS_RUN = "dns_run";
    private static final String EXTRA_UDP_RUN = "udp_run";
    private static final String EXTRA_IDLE_MS = "idle_ms";

    /**
     * Acts as the cumulative log: each later result reads the current text and appends to it, so
     * earlier output stays visible.
     */
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        textView.setTextIsSelectable(true);
        // Converts 16dp to pixels; for example, a density of 2.75 gives round(44.0) = 44 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        setContentView(textView);

        StringBuilder summary = new StringBuilder();
        summary.append("available=")
            .append(ConnectIpNativeProof.isAvailable())
            .append("\nload_error=")
            .append(ConnectIpNativeProof.libraryLoadErrorClass())
            .append('\n');
        // Both calls go through ensureLoaded. When loading failed, version() throws, the catch
        // records only the class name, and capabilities() is skipped.
        try {
            summary.append("version=").append(ConnectIpNativeProof.version()).append('\n');
            summary.append("capabilities=").append(ConnectIpNativeProof.capabilities()).append('\n');
        } catch (RuntimeException error) {
            summary.append("native_error=").append(error.getClass().getSimpleName()).append('\n');
            Log.w(TAG, "Native capability proof failed", error);
        }
        setAndLog(summary.toString());

        // Only the first true extra in this chain runs. An intent with both run and tun_run
        // therefore does only the datagram proof. Its default timeout is 5000 ms, against 12000 ms
        // in the service paths.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_RUN, false)) {
            String endpoint = getIntent().getStringExtra(EXTRA_ENDPOINT);
            String token = getIntent().getStringExtra(EXTRA_TOKEN);
            int timeout = getIntent().getIntExtra(EXTRA_TIMEOUT_MS, 5000);
            // The native proof may block for up to its timeout, so it runs off the main thread.
            new Thread(() -> runProof(endpoint, token, timeout), "connect-ip-poc").start();
        } else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_TUN_RUN, false)) {
            runTunProof(getIntent(), "single_packet");
        } else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_SCOPED_HTTPS_RUN, false)) {
            runTunProof(getIntent(), "scoped_https");
        } else if (getIntent() != null &&
            getIntent().getBooleanExtra(EXTRA_DNS_HTTPS_EGRESS_RUN, false)) {
            runTunProof(getIntent(), "dns_https_egress");
        } else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_FULL_ROUTE_RUN, false)) {
            runTunProof(getIntent(), "full_ipv4");
        } else if (getIntent() != null &&
            getIntent().getBooleanExtra(EXTRA_ROUTE_CONTROL_FULL_RUN, false)) {
            runRouteControlFullProof(getIntent());
        } else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_PROTECTED_RUN, false)) {
            runProtectedSocketProof(getIntent(), "protect_fd");
        } else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_DNS_RUN, false)) {
            runProtectedSocketProof(getIntent(), "controlled_dns");
        } else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_REAL_DNS_RUN, false)) {
            runProtectedSocketProof(getIntent(), "real_dns");
        } else if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_UDP_RUN, false)) {
            runProtectedSocketProof(getIntent(), "controlled_udp");
        }
    }

    /**
     * Any RuntimeException, including IllegalStateException when the library is missing, becomes a
     * FAIL JSON that carries only the error class name.
     */
    private void runProof(String endpoint, String token, int timeoutMs) {
        String result;
        try {
            result = ConnectIpNativeProof.runDatagramProof(endpoint, token, timeoutMs);
        } catch (RuntimeException error) {
            result = "{\"status\":\"FAIL\",\"error_class\":\""
                + error.getClass().getSimpleName()
                + "\"}";
            Log.w(TAG, "Datagram proof failed", error);
        }
        // The new text is the view's current content plus the result and stats. It is applied on
        // the UI thread because views may only be changed there.
        String text = textView.getText()
            + "\nresult=" + result
            + "\nstats=" + safeStats()
            + "\n";
        runOnUiThread(() -> setAndLog(text));
    }

    /**
     * Returns the same FAIL shape instead of throwing, so a stats failure cannot break runProof's
     * reporting.
     */
    private String safeStats() {
        try {
            return ConnectIpNativeProof.stats();
        } catch (RuntimeException error) {
            return "{\"status\":\"FAIL\",\"error_class\":\""
                + error.getClass().getSimpleName()
                + "\"}";
        }
    }

    /**
     * VpnService.prepare returns a non-null intent while user consent is missing. This activity
     * never launches that intent, so the run records FAIL until consent exists.
     */
    private void runTunProof(Intent intent, String mode) {
        Intent permissionIntent = VpnService.prepare(this);
        if (permissionIntent != null) {
            setAndLog(textView.getText()
                + "\ntun_result={\"status\":\"FAIL\",\"error_class\":\"vpn_permission_required\"}\n");
            return;
        }
        // Forwards endpoint and token as received, possibly null, with timeout defaulting to 12000
        // and idle to 0, plus the mode chosen in onCreate. STARTED only means startService was
        // called.
        Intent serviceIntent = new Intent(this, ConnectIpTunProofService.class);
        serviceIntent.setAction("ru.shalpin.android.lab.CONNECT_IP_TUN_PROOF");
        serviceIntent.putExtra(EXTRA_ENDPOINT,
            intent.getStringExtra(EXTRA_ENDPOINT));
        serviceIntent.putExtra(EXTRA_TOKEN,
            intent.getStringExtra(EXTRA_TOKEN));
        serviceIntent.putExtra(EXTRA_TIMEOUT_MS,
            intent.getIntExtra(EXTRA_TIMEOUT_MS, 12000));
        serviceIntent.putExtra(EXTRA_IDLE_MS,
            intent.getIntExtra(EXTRA_IDLE_MS, 0));
        serviceIntent.putExtra("mode", mode);
        startService(serviceIntent);
        setAndLog(textView.getText()
            + "\ntun_result={\"status\":\"STARTED\",\"mode\":\"" + mode + "\"}\n");
    }

    /**
     * Uses the same consent gate. The route refresh and service start then happen on a worker
     * thread, and the summary is posted back.
     */
    private void runRouteControlFullProof(Intent intent) {
        Intent permissionIntent = VpnService.prepare(this);
        if (permissionIntent != null) {
            setAndLog(textView.getText()
                + "\nroute_control_result={\"status\":\"FAIL\",\"error_class\":\"vpn_permission_required\"}\n");
            return;
        }
        // These defaults let the summary be built even when an exception stops the try block
        // early.
        new Thread(() -> {
            String status = "FAIL";
            String error = "none";
            JSONObject sanitized = new JSONObject();
            String selectedRoute = "";
            String fallbackRoute = "";
            String transportFamily = "";
            String endpoint = "";
            try {
                LiveRouteControlPlane.RefreshResult refreshResult =
                    LiveRouteControlPlane.refreshBeforeConnect(
                        this,
                        "connect_ip_route_control_poc"
                    );
                sanitized = LiveRouteControlPlane.diagnosticsSnapshot(this);
                selectedRoute = sanitized.optString("selected_route_id", "");
                fallbackRoute = sanitized.optString("fallback_route_id", "");
                transportFamily = sanitized.optString("transport_family", "");
                endpoint = LiveRouteControlPlane.connectIpEndpointForRoute(this, selectedRoute, "");
                // The service starts only if the refresh was applied, chose that exact route id,
                // and has an endpoint for it. For example, an applied refresh that picks another
                // route yields connect_ip_route_not_selected.
                if (!refreshResult.applied ||
                    !"node2-connect-ip-masque-lab".equals(selectedRoute)) {
                    error = "connect_ip_route_not_selected";
                    status = "FAIL";
                } else if (endpoint.isEmpty()) {
                    error = "connect_ip_endpoint_missing";
                    status = "FAIL";
                } else {
                    Intent serviceIntent = new Intent(this, ConnectIpTunProofService.class);
                    serviceIntent.setAction("ru.shalpin.android.lab.CONNECT_IP_TUN_PROOF");
                    // Unlike runTunProof, the endpoint comes from the route plane, while the token
                    // still comes from the launching intent.
                    serviceIntent.putExtra(EXTRA_ENDPOINT, endpoint);
                    serviceIntent.putExtra(EXTRA_TOKEN,
                        intent.getStringExtra(EXTRA_TOKEN));
                    serviceIntent.putExtra(EXTRA_TIMEOUT_MS,
                        intent.getIntExtra(EXTRA_TIMEOUT_MS, 12000));
                    serviceIntent.putExtra(EXTRA_IDLE_MS,
                        intent.getIntExtra(EXTRA_IDLE_MS, 0));
                    serviceIntent.putExtra("mode", "full_ipv4");
                    startService(serviceIntent);
                    status = "STARTED";
                }
            } catch (Exception exception) {
                error = exception.getClass().getSimpleName();
                Log.w(TAG, "Route-control CONNECT-IP proof failed", exception);
            }
            // Only whether an endpoint was found is reported, never its value. The remaining
            // fields are copied from the sanitized snapshot with empty or zero defaults.
            String summary = "{\"status\":\"" + status
                + "\",\"selected_route\":\"" + selectedRoute
                + "\",\"fallback_route\":\"" + fallbackRoute
                + "\",\"transport_family\":\"" + transportFamily
                + "\",\"endpoint_present\":" + !endpoint.isEmpty()
                + ",\"route_source\":\"" + sanitized.optString("route_source", "")
                + "\",\"snapshot_signature_result\":\""
                + sanitized.optString("snapshot_signature_result", "")
                + "\",\"least_privilege_routes_count\":"
                + sanitized.optInt("least_privilege_routes_count", 0)
                + ",\"error_class\":\"" + error + "\"}";
            // The view text is read inside the UI-thread runnable, so the summary is appended to
            // the latest content.
            runOnUiThread(() -> setAndLog(textView.getText()
                + "\nroute_control_result=" + summary + "\n"));
        }, "connect-ip-route-control-poc").start();
    }

    /**
     * Same consent gate and extras as runTunProof, except that this service receives no idle_ms
     * extra.
     */
    private void runProtectedSocketProof(Intent intent, String mode) {
        Intent permissionIntent = VpnService.prepare(this);
        if (permissionIntent != null) {
            setAndLog(textView.getText()
                + "\nprotected_socket_result={\"status\":\"FAIL\",\"error_class\":\"vpn_permission_required\"}\n");
            return;
        }
        Intent serviceIntent = new Intent(this, ConnectIpProtectedSocketProofService.class);
        serviceIntent.setAction("ru.shalpin.android.lab.CONNECT_IP_PROTECTED_SOCKET_PROOF");
        serviceIntent.putExtra(EXTRA_ENDPOINT,
            intent.getStringExtra(EXTRA_ENDPOINT));
        serviceIntent.putExtra(EXTRA_TOKEN,
            intent.getStringExtra(EXTRA_TOKEN));
        serviceIntent.putExtra(EXTRA_TIMEOUT_MS,
            intent.getIntExtra(EXTRA_TIMEOUT_MS, 12000));
        serviceIntent.putExtra("mode", mode);
        startService(serviceIntent);
        setAndLog(textView.getText()
            + "\nprotected_socket_result={\"status\":\"STARTED\",\"mode\":\"" + mode + "\"}\n");
    }

    /**
     * Newlines become spaces so that one log record holds the whole text, while the view keeps the
     * line breaks.
     */
    private void setAndLog(String value) {
        textView.setText(value);
        Log.i(TAG, "shalconnectip.poc " + value.replace('\n', ' '));
    }
}
