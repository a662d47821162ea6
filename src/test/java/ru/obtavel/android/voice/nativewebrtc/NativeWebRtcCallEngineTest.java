/*
 * Runs NativeWebRtcCallEngine under Robolectric against services started by
 * StandIns.ensureRunning. openCall creates a call whose signaling block holds a socket URL, room
 * and token, peer joins that room as the other side, and Events keeps every engine event in order.
 * Each test acts, then polls with await, which advances the main looper, until the expected event
 * shows up. The tests cover a restart with a second call, frames for another room or call or
 * echoing the engine's own label, and a malformed offer.
 */
package ru.obtavel.android.voice.nativewebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class NativeWebRtcCallEngineTest {
    private final OkHttpClient http = new OkHttpClient();

    @Before
    public void standIns() {
        StandIns.ensureRunning();
    }

    @Test
    public void aSecondCallStartsWithFreshMetrics() throws Exception {
        Events events = new Events();
        NativeWebRtcCallEngine engine = new NativeWebRtcCallEngine(RuntimeEnvironment.getApplication(), events);
        // The first wait ends once the engine reports gathered host candidates for this call.
        engine.start(openCall().getJSONObject("signaling"), true, "caller", "direct");
        await(() -> events.last("ice_diagnostics") != null && events.last("ice_diagnostics").optInt("local_host_candidates") > 0);

        JSONObject second = openCall();
        // The same engine restarts with a new call; that call's first diagnostics must show zero
        // host candidates and an unknown state, proving nothing carried over.
        engine.start(second.getJSONObject("signaling"), true, "caller", "direct");
        await(() -> second.optString("call_id").equals(events.last("ice_diagnostics").optString("call_id")));
        JSONObject first = events.first("ice_diagnostics", "call_id", second.getString("call_id"));
        assertEquals(0, first.getInt("local_host_candidates"));
        assertEquals("unknown", first.getString("connection_state"));
        // The first call's signalling socket, closed by the restart, ends nothing of the second call.
        for (JSONObject event : events.all) {
            assertFalse(event.toString(), second.getString("call_id").equals(event.optString("call_id"))
                    && event.optString("state").matches("CALL_(ENDED|FAILED)"));
        }
        engine.teardown("test_done");
    }

    @Test
    public void framesOfAnotherRoomOrCallAndOwnEchoesAreIgnored() throws Exception {
        JSONObject call = openCall();
        JSONObject signaling = call.getJSONObject("signaling");
        Events events = new Events();
        NativeWebRtcCallEngine engine = new NativeWebRtcCallEngine(RuntimeEnvironment.getApplication(), events);
        engine.start(signaling, false, "callee", "direct");
        WebSocket peer = peer(signaling, events);

        // Each of these three call.end frames differs from a valid one in one field: another room,
        // another call, or the engine's own label callee.
        peer.send(frame(call, "call.end").put("room_id", "room-other").toString());
        peer.send(frame(call, "call.end").put("call_id", "call-other").toString());
        peer.send(frame(call, "call.end").put("client_label", "callee").toString());
        // The candidate frame goes last as a marker: once it is observed, the earlier frames have
        // been read, so the absence of CALL_ENDED means they were ignored.
        peer.send(frame(call, "webrtc.ice_candidate").put("candidate", new JSONObject()
                .put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 peer.invalid 9 typ host")).toString());
        await(() -> events.has("ice_diagnostics", null)
                && "remote_candidate_observed".equals(events.last("ice_diagnostics").optString("event")));
        assertFalse(events.has("state", "CALL_ENDED"));

        // A frame matching room and call with the peer label ends the call with detail remote_end.
        peer.send(frame(call, "call.end").toString());
        await(() -> events.has("state", "CALL_ENDED"));
        assertEquals("remote_end", events.first("state", "state", "CALL_ENDED").optString("detail"));
        peer.close(1000, null);
    }

    @Test
    public void aMalformedOfferFailsTheCall() throws Exception {
        JSONObject call = openCall();
        Events events = new Events();
        NativeWebRtcCallEngine engine = new NativeWebRtcCallEngine(RuntimeEnvironment.getApplication(), events);
        engine.start(call.getJSONObject("signaling"), false, "callee", "direct");
        WebSocket peer = peer(call.getJSONObject("signaling"), events);
        // SDP text that cannot be parsed is expected to fail the call with native_sdp_set_failed.
        peer.send(frame(call, "webrtc.offer").put("sdp", new JSONObject().put("type", "offer").put("sdp", "not sdp")).toString());
        await(() -> events.has("state", "CALL_FAILED"));
        assertEquals("native_sdp_set_failed", events.first("state", "state", "CALL_FAILED").optString("detail"));
        peer.close(1000, null);
    }

    /** The other side of the call's signalling room, once the engine's own socket is open too. */
    private WebSocket peer(JSONObject signaling, Events events) throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        // The peer joins with the room id and token the engine received, so both sockets share one
        // signaling room.
        WebSocket peer = http.newWebSocket(new Request.Builder().url(signaling.getString("url").replace("wss:", "https:")
                + "?room_id=" + signaling.getString("room_id") + "&token=" + signaling.getString("token")).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        open.countDown();
                    }
                });
        assertTrue(open.await(10, TimeUnit.SECONDS));
        // Frames sent before the engine's own socket reports wss_open could be missed, so both
        // opens are awaited.
        await(() -> events.has("wss_diagnostics", null) && "wss_open".equals(events.last("wss_diagnostics").optString("event")));
        return peer;
    }

    private JSONObject openCall() throws Exception {
        // Each call to openCall asks for a new call between two fixed test addresses and returns
        // the whole JSON reply, from which the tests read call_id, room_id and signaling.
        Request request = new Request.Builder().url("https://api.service.example:18787/stand-in/call")
                .post(RequestBody.create("{\"caller_email\":\"a@example.test\",\"callee_email\":\"b@example.test\"}",
                        MediaType.get("application/json"))).build();
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Frames carry this call's room and call ids and the label peer, which differs from the
     * engine's own label.
     */
    private static JSONObject frame(JSONObject call, String type) throws Exception {
        return new JSONObject().put("type", type).put("room_id", call.getString("room_id"))
                .put("call_id", call.getString("call_id")).put("client_label", "peer");
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 30 s. */
    private static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor moves the Robolectric clock 50 ms and runs due main-looper tasks; the real
            // sleep gives socket threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Lookups scan the whole list: has matches a type and, unless state is null, a state; last
     * returns the newest event of a type; first returns the oldest whose key holds the value, or
     * null.
     */
    private static final class Events implements NativeWebRtcCallEngine.Listener {
        final List<JSONObject> all = new ArrayList<>();

        @Override
        public void onEvent(JSONObject event) {
            all.add(event);
        }

        boolean has(String type, String state) {
            for (JSONObject event : all) {
                if (type.equals(event.optString("type")) && (state == null || state.equals(event.optString("state")))) return true;
            }
            return false;
        }

        boolean stats(String connectionState) {
            for (JSONObject event : all) {
                if ("stats".equals(event.optString("type")) && connectionState.equals(event.optString("connection_state"))) return true;
            }
            return false;
        }

        JSONObject last(String type) {
            JSONObject found = null;
            for (JSONObject event : all) {
                if (type.equals(event.optString("type"))) found = event;
            }
            return found;
        }

        JSONObject first(String type, String key, String value) {
            for (JSONObject event : all) {
                if (type.equals(event.optString("type")) && value.equals(event.optString(key))) return event;
            }
            return null;
        }
    }
}
