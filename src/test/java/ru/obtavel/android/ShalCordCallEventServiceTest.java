/*
 * Tests ShalCordCallEventService against the StandIns HTTPS API. Before each test, the signed-in
 * account's event cursor is set to the newest event, the service is started, and the test waits
 * for its socket-ready log line. Tests post calls and events to the helper endpoints and watch the
 * results through notifications, the vibrator shadow, debug logs, preferences and MainActivity's
 * views. Notification actions and active-call syncs reach the service by replaying their saved
 * intents through startCommand. The await helper advances the main looper clock between polls so
 * that timed work runs.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.util.Log;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import ru.obtavel.android.shalcord.ShalCordRealtimeClient;
import ru.obtavel.android.voice.nativewebrtc.NativeWebRtcCallEngine;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ShalCordCallEventServiceTest {
    /**
     * The notification id the service uses for an incoming call; tests wait on it appearing or
     * disappearing.
     */
    private static final int INCOMING_ID = 43121;
    /**
     * A single client shared by every helper API request in a test.
     */
    private final OkHttpClient http = new OkHttpClient();
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private ServiceController<ShalCordCallEventService> service;

    @Before
    public void loggedInServiceOnTheEventsSocket() throws Exception {
        StandIns.ensureRunning();
        // Start the cursor at the stand-in's newest event, so the socket replays nothing from earlier tests.
        long newest = post("/stand-in/event", new JSONObject().put("type", "test.cursor")).getLong("event_id");
        prefs = app.getSharedPreferences("obtavel", 0);
        prefs.edit().putString("token", "product-token-0123456789").putString("account_email", "b@example.test")
                .putLong("shalcord_last_event_id", newest).apply();
        notifications = app.getSystemService(NotificationManager.class);
        service = Robolectric.buildService(ShalCordCallEventService.class,
                new Intent().setAction(ShalCordCallEventService.ACTION_START)).create().startCommand(0, 1);
        // Tests post only after this point, so no event arrives before the service's socket is
        // ready.
        await(() -> logged("wss_session_ready"));
    }

    @After
    public void stopService() {
        // Destroyed after each test so that the next test builds a fresh service.
        service.destroy();
    }

    @Test
    public void anEventAtOrBelowTheCursorIsNotAppliedAgain() throws Exception {
        post("/stand-in/call", new JSONObject().put("caller_email", "a@example.test").put("callee_email", "b@example.test"));
        await(() -> shadowOf(notifications).getNotification(INCOMING_ID) != null);
        // The incoming notification shows the call was applied, and the stored cursor now holds
        // that event's id.
        long eventId = prefs.getLong("shalcord_last_event_id", 0);
        // The notification is cancelled so that a reapplied event would make it appear again.
        notifications.cancel(INCOMING_ID);

        // Reposting the same event_id must be logged as a duplicate and must not bring the
        // notification back.
        post("/stand-in/event", new JSONObject().put("event_id", eventId));
        await(() -> logged("event_duplicate_ignored event_id=" + eventId));
        assertNull(shadowOf(notifications).getNotification(INCOMING_ID));
    }

    @Test
    public void withTheScreenInFrontACallStillRingsAndNotifies() throws Exception {
        // MainActivity is set up in the foreground before the call arrives. The call must still
        // vibrate and notify.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            post("/stand-in/call", new JSONObject().put("caller_email", "a@example.test").put("callee_email", "b@example.test"));
            await(() -> shadowOf(notifications).getNotification(INCOMING_ID) != null);
            assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        } finally {
            // Runs in finally so that a failed wait still tears the activity down.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void declinePostsTheEndAndTheHeartbeatEndsOnlyThatCallsSnapshot() throws Exception {
        JSONObject call = post("/stand-in/call", new JSONObject().put("caller_email", "a@example.test").put("callee_email", "b@example.test"));
        String callId = call.getString("call_id");
        await(() -> shadowOf(notifications).getNotification(INCOMING_ID) != null);
        Notification incoming = shadowOf(notifications).getNotification(INCOMING_ID);

        // Another call is marked active before declining, so the decline must leave that call's id
        // alone.
        syncActiveCall("call-other");
        // Action 1 declines the call. Its saved intent is delivered to the service by hand.
        service.withIntent(shadowOf(incoming.actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
        // The end that the API recorded for this call must carry declined_by_callee.
        await(() -> declined(callId));
        await(() -> logged("event=call_ended"));
        // Ending the declined call does not clear the active id of the other call.
        assertEquals("call-other", prefs.getString("shalcord_active_call_id", ""));

        syncActiveCall(callId);
        // Once the declined call is the active one, the heartbeat clears the active id. await
        // advances the clock far enough for the heartbeat to run.
        await(() -> prefs.getString("shalcord_active_call_id", "").isEmpty());
    }

    @Test
    public void answerFromTheNotificationStopsTheRingingAndConnectsToTheCallersEngine() throws Exception {
        JSONObject call = post("/stand-in/call", new JSONObject().put("caller_email", "a@example.test").put("callee_email", "b@example.test"));
        await(() -> shadowOf(notifications).getNotification(INCOMING_ID) != null);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        Notification incoming = shadowOf(notifications).getNotification(INCOMING_ID);
        // Action 0 answers. It is delivered synchronously, so vibration and the incoming
        // notification must both be gone as soon as it returns.
        service.withIntent(shadowOf(incoming.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(notifications).getNotification(INCOMING_ID));

        // Answering started MainActivity; it is built from that intent so the screen shows the
        // call.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        List<JSONObject> callerEvents = new CopyOnWriteArrayList<>();
        // A second engine inside the test plays the caller, using the signaling returned when the
        // call was created, so the answer has a peer to connect to.
        NativeWebRtcCallEngine caller = new NativeWebRtcCallEngine(app, callerEvents::add);
        caller.start(call.getJSONObject("signaling"), true, "a_example.test", "direct");
        try {
            // Connected must show on the callee's screen and also be reported by the caller's
            // engine.
            await(() -> shows(screen.get(), "Call CALL_CONNECTED") && shows(screen.get(), "connection=connected")
                    && callerEvents.toString().contains("CALL_CONNECTED"));
            // Intents the screen sent to the service are delivered in order until none remain.
            // This is what lets the service store the connected status.
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(sent).startCommand(0, 4);
            }
            assertEquals("CALL_CONNECTED", prefs.getString("shalcord_active_call_status", ""));
            // Hanging up on the callee's screen must reach the caller as CALL_ENDED.
            click(screen.get(), "Hang up");
            await(() -> callerEvents.toString().contains("CALL_ENDED"));
        } finally {
            // Runs in finally so that a failed wait still tears down the caller's engine and the
            // screen.
            caller.teardown("test_done");
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aTerminalEventStopsTheRingingAndAMessageOpensItsConversation() throws Exception {
        JSONObject call = post("/stand-in/call", new JSONObject().put("caller_email", "a@example.test").put("callee_email", "b@example.test"));
        await(() -> shadowOf(notifications).getNotification(INCOMING_ID) != null);
        // A call.cancelled event for the ringing call must remove the notification and stop the
        // vibration.
        post("/stand-in/event", new JSONObject().put("type", "call.cancelled").put("payload", new JSONObject().put("call_id", call.getString("call_id"))));
        await(() -> shadowOf(notifications).getNotification(INCOMING_ID) == null);
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // A message.created event posts its own notification. Its content intent must open that
        // conversation in MainActivity.
        post("/stand-in/event", new JSONObject().put("type", "message.created").put("payload",
                new JSONObject().put("conversation_id", 12).put("message_id", 34).put("sender_email", "a@example.test")));
        await(() -> shadowOf(notifications).getNotification(44034) != null);
        // This is the saved intent the notification would send, so building the activity with it
        // shows what a tap opens.
        Intent open = shadowOf(shadowOf(notifications).getNotification(44034).contentIntent).getSavedIntent();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, open).setup();
        assertTrue(shows(screen.get(), "Conversation 12 with a@example.test (message 34)"));
        screen.pause().stop().destroy();
    }

    @Test
    public void aReconnectedEventsSocketHearsNothingMoreFromTheOldOne() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        ShalCordRealtimeClient.Listener listener = new ShalCordRealtimeClient.Listener() {
            @Override
            public void onReady(long since) {
                heard.add("ready");
            }

            @Override
            public void onEvent(JSONObject event) {
            }

            @Override
            public void onFailure(String reason) {
                heard.add("failure");
            }

            @Override
            public void onClosed(String reason) {
                heard.add("closed");
            }
        };
        // Uses a client created here, separate from the service's client.
        ShalCordRealtimeClient client = new ShalCordRealtimeClient();
        String url = "wss://api.service.example:18787/api/shalcord/events/ws";
        client.connect(url, "product-token-0123456789", "android", 0, listener);
        await(() -> heard.contains("ready"));
        // Connecting again on the same client must replace the first socket; the test waits until
        // a second callback arrives.
        client.connect(url, "product-token-0123456789", "android", 0, listener);
        await(() -> heard.size() >= 2);
        // The looper and the wall clock are both advanced so that any late failure or close from
        // the first socket would be heard before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        client.close("test_done");
        // Only two readies may be heard: a failure or close from the replaced socket would add an
        // entry.
        assertEquals(List.of("ready", "ready"), heard);
    }

    /**
     * Matches a case-insensitive substring of any view's text.
     */
    private static boolean shows(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Clicks the first view whose text contains the label; it throws an index error when nothing
     * matches.
     */
    private static void click(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Marks the call as active and connected through the service's static helper, then delivers
     * the intent that the helper queued, with start id 2.
     */
    private void syncActiveCall(String callId) {
        ShalCordCallEventService.syncActiveCall(app, callId, "room", "CALL_CONNECTED", "callee", "direct", "a@example.test", "test");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /**
     * True only when this call's recorded end has terminal_status declined_by_callee. It is false
     * while the end is missing or has another status.
     */
    private boolean declined(String callId) throws Exception {
        JSONArray ended = get("/stand-in/ended").getJSONArray("ended");
        for (int i = 0; i < ended.length(); i++) {
            JSONObject end = ended.getJSONObject(i);
            if (callId.equals(end.getString("call_id"))) {
                return "declined_by_callee".equals(end.getJSONObject("body").getString("terminal_status"));
            }
        }
        return false;
    }

    /**
     * Checks only debug-level lines under the ShalCordCallService tag, matching by substring.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShalCordCallService")) {
            if (item.type == Log.DEBUG && item.msg.contains(text)) return true;
        }
        return false;
    }

    /**
     * Posts JSON to the helper API and parses the reply body as a JSON object.
     */
    private JSONObject post(String path, JSONObject body) throws Exception {
        return call(new Request.Builder().url("https://api.service.example:18787" + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build());
    }

    private JSONObject get(String path) throws Exception {
        return call(new Request.Builder().url("https://api.service.example:18787" + path).build());
    }

    private JSONObject call(Request request) throws Exception {
        // try-with-resources closes the response once its body has been read.
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Runs the main looper (and its clock, which the heartbeat's 15 s follow) until the condition holds. */
    private static void await(Callable condition) throws Exception {
        // Fails after 30 s. Each round advances the looper clock by 200 ms but sleeps only 20 ms,
        // so scheduled work runs roughly ten times faster than real time.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /**
     * Returns a primitive boolean and may throw; await polls through it.
     */
    private interface Callable {
        boolean call() throws Exception;
    }
}
