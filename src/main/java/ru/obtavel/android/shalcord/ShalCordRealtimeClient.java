/*
 * Keeps one OkHttp WebSocket open to an events endpoint, parses its JSON text frames and passes
 * readiness, events, failures, closes and diagnostics to a Listener on the Android main thread.
 * Calling connect replaces any current socket, and callbacks from a replaced socket are dropped by
 * comparing them with the webSocket field under the instance lock. Each callback measures time
 * since the connect started and, in one main-thread post, sends a JSON diagnostic before the
 * matching listener call.
 */
package ru.obtavel.android.shalcord;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public final class ShalCordRealtimeClient {
    /**
     * Every method is called on the main looper; onDiagnostic has an empty default, so
     * implementing it is optional.
     */
    public interface Listener {
        void onReady(long since);
        void onEvent(JSONObject event);
        void onFailure(String reason);
        void onClosed(String reason);

        default void onDiagnostic(JSONObject diagnostic) {}
    }

    /**
     * Used both as OkHttp's ping interval and as ping_interval_ms in every diagnostic.
     */
    private static final int PING_INTERVAL_MS = 30_000;

    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The current socket, guarded by this object's lock and null when closed; only callbacks from
     * the socket stored here are forwarded.
     */
    private WebSocket webSocket;

    public ShalCordRealtimeClient() {
        // A read timeout of 0 disables it, so an idle stream stays open, and liveness instead
        // depends on the 30-second pings.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .build();
    }

    public void connect(String wsUrl, String bearerToken, String clientPlatform, long since, Listener listener) {
        synchronized (this) {
            // The previous socket is closed first with reason "reconnect". Its later callbacks are
            // dropped, since they come from a socket that is no longer the current one.
            close("reconnect");
            // since is clamped at zero and appended as a query parameter, using & when the URL
            // already has a query; "base?x=1" with since -5 becomes "base?x=1&since=0".
            String url = wsUrl + (wsUrl.contains("?") ? "&" : "?") + "since=" + Math.max(0L, since);
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + bearerToken)
                    .addHeader("X-ShalCord-Client", clientPlatform == null ? "android" : clientPlatform)
                    .build();
            // elapsedRealtime is monotonic, so connect_ms is not thrown off by wall-clock changes.
            final long connectStartedAt = SystemClock.elapsedRealtime();
            mainHandler.post(() -> listener.onDiagnostic(wssDiagnostic("wss_connect_start", 0L, "", 0)));
            // webSocket is assigned while the lock is still held, so an early callback blocks in
            // isCurrent until this socket is stored and can match it.
            webSocket = client.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    if (!isCurrent(socket)) return;
                    long connectMs = SystemClock.elapsedRealtime() - connectStartedAt;
                    mainHandler.post(() -> listener.onDiagnostic(wssDiagnostic("wss_open", connectMs, "", 0)));
                }

                @Override
                public void onMessage(WebSocket socket, String text) {
                    if (!isCurrent(socket)) return;
                    try {
                        JSONObject frame = new JSONObject(text);
                        String type = frame.optString("type", "");
                        // If the ready frame has no since field, the since argument is reported as
                        // passed in, before clamping.
                        if ("session.ready".equals(type)) {
                            long ready = frame.optLong("since", since);
                            long connectMs = SystemClock.elapsedRealtime() - connectStartedAt;
                            mainHandler.post(() -> {
                                listener.onDiagnostic(wssDiagnostic("wss_session_ready", connectMs, "", 0));
                                listener.onReady(ready);
                            });
                        } else if ("shalcord.event".equals(type)) {
                            JSONObject event = frame.optJSONObject("event");
                            if (event != null) {
                                mainHandler.post(() -> listener.onEvent(event));
                            }
                        }
                    } catch (Exception error) {
                        mainHandler.post(() -> listener.onFailure("event_json_invalid"));
                    }
                }

                @Override
                public void onClosed(WebSocket socket, int code, String reason) {
                    if (!isCurrent(socket)) return;
                    long connectMs = SystemClock.elapsedRealtime() - connectStartedAt;
                    mainHandler.post(() -> {
                        listener.onDiagnostic(wssDiagnostic("wss_closed", connectMs, reasonClass(reason), 0));
                        listener.onClosed(reason == null ? "" : reason);
                    });
                }

                @Override
                public void onFailure(WebSocket socket, Throwable error, Response response) {
                    if (!isCurrent(socket)) return;
                    String reason = error == null || error.getMessage() == null ? "websocket_failed" : error.getMessage();
                    long connectMs = SystemClock.elapsedRealtime() - connectStartedAt;
                    // timeout_count is 1 when the message mentions ping or timeout and 0
                    // otherwise; "sent ping but didn't receive pong" gives 1 and the class
                    // ping_pong_timeout.
                    int timeoutCount = reason.toLowerCase().contains("ping") || reason.toLowerCase().contains("timeout") ? 1 : 0;
                    mainHandler.post(() -> {
                        listener.onDiagnostic(wssDiagnostic("wss_failed", connectMs, reasonClass(reason), timeoutCount));
                        listener.onFailure(reason);
                    });
                }
            });
        }
    }

    /**
     * Code 1000 is a normal closure; clearing the field makes later callbacks from that socket
     * fail isCurrent, so a deliberate close never reaches the listener.
     */
    public synchronized void close(String reason) {
        if (webSocket != null) {
            webSocket.close(1000, reason == null ? "close" : reason);
            webSocket = null;
        }
    }

    private synchronized boolean isCurrent(WebSocket socket) {
        return socket == webSocket;
    }

    /**
     * pong_rtt_ms is always -1, and fallback_http_catchup is true only for event names containing
     * failed or closed, that is wss_failed and wss_closed; a failing put is swallowed and leaves a
     * partial object.
     */
    private static JSONObject wssDiagnostic(String event, long connectMs, String reconnectReason, int timeoutCount) {
        JSONObject metrics = new JSONObject();
        try {
            metrics.put("event", event);
            metrics.put("endpoint_class", "shalcord_events_ws");
            metrics.put("connect_ms", Math.max(0L, connectMs));
            metrics.put("ping_interval_ms", PING_INTERVAL_MS);
            metrics.put("pong_rtt_ms", -1);
            metrics.put("timeout_count", Math.max(0, timeoutCount));
            metrics.put("reconnect_reason", reconnectReason == null || reconnectReason.isEmpty() ? "none" : reconnectReason);
            metrics.put("fallback_http_catchup", event.contains("failed") || event.contains("closed"));
        } catch (Exception ignored) {
        }
        return metrics;
    }

    /**
     * Checks run top to bottom, so a reason naming both ping and pong is classed before the plain
     * timeout check, "connect timeout" gives timeout, and null or empty gives unknown.
     */
    private static String reasonClass(String reason) {
        String lower = reason == null ? "" : reason.toLowerCase();
        if (lower.contains("ping") && lower.contains("pong")) return "ping_pong_timeout";
        if (lower.contains("timeout")) return "timeout";
        if (lower.contains("failed to connect")) return "connect_failed";
        if (lower.contains("closed")) return "closed";
        if (lower.isEmpty()) return "unknown";
        return "other";
    }
}
