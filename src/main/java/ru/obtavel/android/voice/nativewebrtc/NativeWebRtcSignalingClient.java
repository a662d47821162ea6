/*
 * Keeps one WebSocket connection to a signaling endpoint, built from the url, room_id and token
 * values in a JSON config, and delivers its events to a Listener on the main thread. Calling
 * connect first closes any current socket and then replaces the stored listener and socket. Each
 * callback compares its own socket with the stored webSocket field, so events from a replaced or
 * closed socket are dropped. Incoming text is parsed as JSON before delivery, and diagnostic JSON
 * events record connect timing and a coarse failure class. The send and close methods act on
 * whichever socket is current.
 */
package ru.obtavel.android.voice.nativewebrtc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public final class NativeWebRtcSignalingClient {
    /**
     * Used both for the client's keep-alive pings and as the ping_interval_ms field of every
     * diagnostic, so changing it changes both.
     */
    private static final int PING_INTERVAL_MS = 20_000;
    /**
     * A read timeout of 0 disables read timeouts in OkHttp, so an idle socket stays open and the
     * pings detect dead peers; connecting gives up after 10 s.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
        .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build();
    /**
     * Every listener callback is posted here, so it runs on the main looper thread whichever
     * OkHttp thread raised the event.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebSocket webSocket;
    private Listener listener;

    public interface Listener {
        void onOpen();
        void onMessage(JSONObject message);
        void onClosed(String reason);
        void onFailure(String reason);

        default void onDiagnostic(JSONObject message) {
        }
    }

    public void connect(JSONObject signaling, Listener nextListener) {
        // Closing first nulls webSocket, so late events from the old socket fail the identity
        // check. It also lets the dispatchFailure(null, ...) below pass its null == webSocket
        // test.
        close("reconnect");
        listener = nextListener;
        // A null config or any empty value among the three reports signaling_not_configured to the
        // new listener, and no socket is opened.
        String endpoint = signaling != null ? signaling.optString("url", "") : "";
        String roomId = signaling != null ? signaling.optString("room_id", "") : "";
        String token = signaling != null ? signaling.optString("token", "") : "";
        if (endpoint.isEmpty() || roomId.isEmpty() || token.isEmpty()) {
            dispatchFailure(null, "signaling_not_configured");
            return;
        }

        // An endpoint that already has a query such as ?v=2 gets &room_id=..., and one without
        // gets ?room_id=....
        String separator = endpoint.contains("?") ? "&" : "?";
        String url = endpoint + separator
            + "room_id=" + encode(roomId)
            + "&token=" + encode(token);
        Request request = new Request.Builder().url(url).build();
        // Captured once per connect, so the connect_ms of a closed or failed event measures the
        // whole connection lifetime, not just the handshake.
        long startedAt = SystemClock.elapsedRealtime();
        dispatchDiagnostic(nextListener, "wss_connect_start", 0, "", 0);
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                long connectMs = SystemClock.elapsedRealtime() - startedAt;
                // Diagnostics go to the listener captured for this connection. Open, message,
                // close and failure go to the current listener, and only while this socket is
                // still the current one: a replaced or closed socket's are dropped.
                mainHandler.post(() -> {
                    nextListener.onDiagnostic(wssDiagnostic("wss_open", connectMs, "", 0));
                    if (listener != null && socket == webSocket) {
                        listener.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    // Parsing runs on the OkHttp thread. Non-JSON text reports
                    // signaling_parse_failed for this socket but does not close it.
                    JSONObject message = new JSONObject(text);
                    mainHandler.post(() -> {
                        if (listener != null && socket == webSocket) {
                            listener.onMessage(message);
                        }
                    });
                } catch (Exception ignored) {
                    dispatchFailure(socket, "signaling_parse_failed");
                }
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                long connectMs = SystemClock.elapsedRealtime() - startedAt;
                mainHandler.post(() -> {
                    nextListener.onDiagnostic(wssDiagnostic("wss_closed", connectMs, reasonClass(reason), 0));
                    if (listener != null && socket == webSocket) {
                        listener.onClosed(reason == null ? "closed" : reason);
                    }
                });
            }

            @Override
            public void onFailure(WebSocket socket, Throwable throwable, Response response) {
                // Uses the throwable's message, or signaling_failed when there is none.
                String reason = throwable != null && throwable.getMessage() != null
                    ? throwable.getMessage()
                    : "signaling_failed";
                long connectMs = SystemClock.elapsedRealtime() - startedAt;
                // Either word is enough here, case-insensitively, while reasonClass needs both
                // ping and pong for ping_pong_timeout. For example, "sent ping but didn't receive
                // pong" gives a count of 1.
                int timeoutCount = reason.toLowerCase().contains("ping") || reason.toLowerCase().contains("timeout") ? 1 : 0;
                mainHandler.post(() -> {
                    nextListener.onDiagnostic(wssDiagnostic("wss_failed", connectMs, reasonClass(reason), timeoutCount));
                });
                // Posted after the diagnostic on the same handler, so the diagnostic runs first.
                dispatchFailure(socket, reason);
            }
        });
    }

    public boolean send(JSONObject message) {
        WebSocket active = webSocket;
        // Returns false when no socket is current. True only means OkHttp queued the text, not
        // that it was delivered.
        return active != null && active.send(message.toString());
    }

    public void close(String reason) {
        WebSocket active = webSocket;
        // Clearing the field before closing makes events already in flight for this socket get
        // dropped. Repeated calls do nothing.
        webSocket = null;
        if (active != null) {
            // 1000 is the normal-closure status code. A null reason is sent as closed.
            active.close(1000, reason == null ? "closed" : reason);
        }
    }

    /** from is the socket that failed, or null for a connect that opened none. */
    private void dispatchFailure(WebSocket from, String reason) {
        // The listener and the webSocket value are read when the task runs, not when it is posted,
        // so a reconnect in between suppresses this failure.
        mainHandler.post(() -> {
            Listener current = listener;
            if (current != null && from == webSocket) {
                current.onFailure(reason == null ? "signaling_failed" : reason);
            }
        });
    }

    private void dispatchDiagnostic(
        Listener nextListener,
        String event,
        long connectMs,
        String reconnectReason,
        int timeoutCount
    ) {
        // Unlike the other events, diagnostics skip the current-socket check and always reach the
        // given listener.
        mainHandler.post(() -> nextListener.onDiagnostic(wssDiagnostic(event, connectMs, reconnectReason, timeoutCount)));
    }

    private static JSONObject wssDiagnostic(
        String event,
        long connectMs,
        String reconnectReason,
        int timeoutCount
    ) {
        // JSONObject.put declares a checked exception, which the catch swallows, returning
        // whatever was filled in. Negative numbers clamp to 0, an empty reason becomes none, and
        // pong_rtt_ms and route_class are constants.
        JSONObject message = new JSONObject();
        try {
            message.put("type", "wss_diagnostics");
            message.put("event", event);
            message.put("endpoint_class", "shalcord_voice_signaling_ws");
            message.put("connect_ms", Math.max(0, connectMs));
            message.put("ping_interval_ms", PING_INTERVAL_MS);
            message.put("pong_rtt_ms", -1);
            message.put("timeout_count", Math.max(0, timeoutCount));
            message.put("reconnect_reason", reconnectReason == null || reconnectReason.isEmpty() ? "none" : reconnectReason);
            message.put("route_class", "unknown");
        } catch (Exception ignored) {
        }
        return message;
    }

    private static String reasonClass(String reason) {
        // The checks run in order, so "ping pong timeout" gives ping_pong_timeout, "connect timed
        // out" gives other, "timeout" gives timeout, and null or empty gives unknown.
        String lower = reason == null ? "" : reason.toLowerCase();
        if (lower.contains("ping") && lower.contains("pong")) {
            return "ping_pong_timeout";
        }
        if (lower.contains("timeout")) {
            return "timeout";
        }
        if (lower.contains("failed to connect")) {
            return "connect_failed";
        }
        if (lower.contains("closed")) {
            return "closed";
        }
        return lower.isEmpty() ? "unknown" : "other";
    }

    private static String encode(String value) {
        // Form-style encoding, so a space becomes + and reserved characters such as & or = are
        // percent-encoded.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
