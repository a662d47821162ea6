package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the shalCord servers the app names, api.service.example:18787 and node1.service.example:18786 (one
 * dispatcher serves both): the events WebSocket, the voice REST of ShalCordCallEventService, the TURN config and the
 * signalling relay of NativeWebRtcCallEngine. OkHttp's MockWebServer does HTTP, TLS and WebSocket.
 * Control paths (tests, launcher): POST /stand-in/call {caller_email, callee_email, mode} opens a call, sends
 * call.incoming and answers the call with its signalling config; POST /stand-in/event {type, payload} sends an event
 * ({event_id} sends a stored one again); GET /stand-in/ended lists the bodies posted to calls/{id}/end.
 */
public final class ShalCordStandIn extends Dispatcher {
    static final String SIGNALING_URL = "wss://node1.service.example:18786/api/shalcord/voice/ws";
    private final List<JSONObject> events = new ArrayList<>();
    private final List<WebSocket> eventSockets = new CopyOnWriteArrayList<>();
    private final Map<String, Set<WebSocket>> rooms = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> calls = new ConcurrentHashMap<>();
    private final JSONArray ended = new JSONArray();
    private JSONObject lastCall;

    public static void start() throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(StandIns.root(), "stubs/tls/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ShalCordStandIn dispatcher = new ShalCordStandIn();
        for (int port : new int[]{18787, 18786}) {
            MockWebServer server = new MockWebServer();
            server.useHttps(tls.getSocketFactory(), false);
            server.setDispatcher(dispatcher);
            try {
                server.start(InetAddress.getByName("127.0.0.1"), port);
            } catch (BindException alreadyUp) {
                return;
            }
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String route = request.getMethod() + " " + url.encodedPath();
            String[] parts = url.encodedPath().split("/");
            if (route.equals("GET /api/shalcord/events/ws")) {
                if (request.getHeader("Authorization") == null) return json(401, new JSONObject().put("error", "unauthorized"));
                long since = Long.parseLong(url.queryParameter("since") == null ? "0" : url.queryParameter("since"));
                return new MockResponse().withWebSocketUpgrade(eventsSocket(since));
            } else if (route.equals("GET /api/shalcord/voice/ws")) {
                JSONObject call = calls.get(String.valueOf(url.queryParameter("room_id")));
                if (call == null || !call.getJSONObject("signaling").getString("token").equals(url.queryParameter("token"))) {
                    return json(403, new JSONObject().put("error", "room_forbidden"));
                }
                return new MockResponse().withWebSocketUpgrade(relay(call.getString("room_id")));
            } else if (route.equals("GET /api/shalcord/voice/turn")) {
                return json(200, new JSONObject().put("ice_servers", new JSONArray()).put("turn_enabled", false).put("note", "turn_not_configured"));
            } else if (route.equals("GET /api/shalcord/voice/calls/pending")) {
                JSONObject call = lastCall;
                if (call == null) return json(200, new JSONObject().put("event", "none"));
                return json(200, new JSONObject().put("event", "ended".equals(call.getString("status")) ? "call_ended" : "call_incoming").put("call", call));
            } else if (route.startsWith("POST /api/shalcord/voice/calls/") && route.endsWith("/end") && parts.length == 7) {
                return endCall(parts[5], new JSONObject(request.getBody().readUtf8()));
            } else if (route.equals("POST /stand-in/call")) {
                return json(200, openCall(new JSONObject(request.getBody().readUtf8())));
            } else if (route.equals("POST /stand-in/event")) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                return json(200, body.has("event_id") ? resend(body.getInt("event_id")) : emit(body.getString("type"), body.optJSONObject("payload")));
            } else if (route.equals("GET /stand-in/ended")) {
                synchronized (ended) {
                    return json(200, new JSONObject().put("ended", ended));
                }
            }
            return json(404, new JSONObject().put("error", "not_found"));
        } catch (Exception error) {
            return new MockResponse().setResponseCode(400).setBody("{\"error\":\"bad_request\"}");
        }
    }

    private synchronized JSONObject openCall(JSONObject request) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject call = new JSONObject()
                .put("call_id", "call-" + id)
                .put("room_id", "room-" + id)
                .put("status", "ringing")
                .put("caller_email", request.optString("caller_email", ""))
                .put("callee_email", request.optString("callee_email", ""))
                .put("mode", request.optString("mode", "direct"));
        call.put("signaling", new JSONObject().put("url", SIGNALING_URL).put("room_id", call.get("room_id"))
                .put("call_id", call.get("call_id")).put("token", UUID.randomUUID().toString()));
        calls.put(call.getString("room_id"), call);
        lastCall = call;
        emit("call.incoming", new JSONObject(call.toString()));
        return call;
    }

    private synchronized MockResponse endCall(String callId, JSONObject body) throws Exception {
        for (JSONObject call : calls.values()) {
            if (call.getString("call_id").equals(callId)) {
                synchronized (ended) {
                    ended.put(new JSONObject().put("call_id", callId).put("body", body));
                }
                call.put("status", "ended");
                emit(body.optString("terminal_status").startsWith("declined") ? "call.declined" : "call.ended",
                        new JSONObject().put("call_id", callId).put("room_id", call.get("room_id")));
                return json(200, new JSONObject().put("call", call));
            }
        }
        return json(404, new JSONObject().put("error", "call_not_found"));
    }

    /** Stores the event under the next event_id and sends it on every events socket. */
    private synchronized JSONObject emit(String type, JSONObject payload) throws Exception {
        JSONObject event = new JSONObject().put("event_id", events.size() + 1).put("type", type)
                .put("payload", payload == null ? new JSONObject() : payload);
        events.add(event);
        for (WebSocket socket : eventSockets) {
            socket.send(frame(event));
        }
        return event;
    }

    /** Sends a stored event again, as a server that delivers at least once may. */
    private synchronized JSONObject resend(int eventId) throws Exception {
        JSONObject event = events.get(eventId - 1);
        for (WebSocket socket : eventSockets) {
            socket.send(frame(event));
        }
        return event;
    }

    private static String frame(JSONObject event) throws Exception {
        return new JSONObject().put("type", "shalcord.event").put("event", event).toString();
    }

    /** session.ready, then the stored events after since, then each new one. */
    private WebSocketListener eventsSocket(long since) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (ShalCordStandIn.this) {
                    try {
                        socket.send(new JSONObject().put("type", "session.ready").put("since", since).toString());
                        for (JSONObject event : events) {
                            if (event.getLong("event_id") > since) socket.send(frame(event));
                        }
                    } catch (Exception ignored) {
                    }
                    eventSockets.add(socket);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                eventSockets.remove(socket);
                socket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                eventSockets.remove(socket);
            }
        };
    }

    /** Relays each frame to the other sockets of the room. */
    private WebSocketListener relay(String roomId) {
        Set<WebSocket> room = rooms.computeIfAbsent(roomId, id -> ConcurrentHashMap.newKeySet());
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                room.add(socket);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                for (WebSocket other : room) {
                    if (other != socket) other.send(text);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                room.remove(socket);
                socket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                room.remove(socket);
            }
        };
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
