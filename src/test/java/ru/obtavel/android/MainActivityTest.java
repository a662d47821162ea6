/*
 * Drives MainActivity under Robolectric by finding views by their text or hint and clicking them.
 * Log-in saves the token and queues the call event service, which runNextService then starts by
 * hand, and later checks read Robolectric's captured logs. The voice lab test feeds test-double
 * WebView permission requests to the activity's chrome client and answers the microphone prompt
 * through answerPermissionPrompt, checking the pending-request field after each step. Other tests
 * cover incoming-call and conversation intents, the ringing alert controller and the header-safe
 * label helper.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logInStartsTheCallEventServiceWhoseNotificationTheBellLists() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The repeated-character token is one the service accepts for the events socket, unlike
        // "short-token" in the next test.
        logIn(activity, "t".repeat(24));
        assertEquals("t".repeat(24), app.getSharedPreferences("obtavel", 0).getString("token", ""));
        // Robolectric only records the start request, so the service is run here to produce the
        // logs checked next.
        runNextService();
        assertTrue(logged("wss_connect_start"));

        find(activity, "Notifications").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The notification list must show the service's notification under exactly this label.
        assertTrue(find(dialog.getWindow().getDecorView(), "shalCord: shalCord готов принимать звонки") != null);
        find(dialog.getWindow().getDecorView(), "Clear").performClick();
        assertFalse(dialog.isShowing());
        // Clear both closes the dialog and cancels every active notification, leaving none.
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void shortTokenLeavesTheEventsSocketUnopenedAndLogOutStops() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        logIn(activity, "short-token");
        runNextService();
        assertTrue(logged("wss_not_started reason=no_product_token"));
        assertFalse(logged("wss_connect_start"));

        find(activity, "Log out").performClick();
        assertEquals("", app.getSharedPreferences("obtavel", 0).getString("token", ""));
        // Log out must empty the saved token and send ACTION_STOP as the next queued service
        // start.
        assertEquals(ShalCordCallEventService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void voiceLabAsksForTheMicrophoneThenGrantsOrDeniesAudioCapture() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        find(activity, "Voice lab").performClick();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        assertEquals(ShalCordVoiceLabContext.VOICE_LAB_URL, webView.getUrl());
        android.webkit.WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The client is checked by its binary name, so renaming or moving the inner class breaks
        // this line.
        assertEquals("ru.obtavel.android.MainActivity$VoiceLabChromeClient", chrome.getClass().getName());

        Request first = new Request();
        chrome.onPermissionRequest(first);
        shadowOf(Looper.getMainLooper()).idle();
        // The request stays pending while the microphone prompt is open; a denied prompt calls
        // deny() on it and clears the field.
        assertSame(first, activity.voiceLabPendingWebPermissionRequest);
        answerPermissionPrompt(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(first.denied);
        assertNull(activity.voiceLabPendingWebPermissionRequest);

        Request cancelled = new Request();
        chrome.onPermissionRequest(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling a different request object leaves the pending one in place; only cancelling
        // the same object clears it.
        chrome.onPermissionRequestCanceled(new Request());
        assertSame(cancelled, activity.voiceLabPendingWebPermissionRequest);
        chrome.onPermissionRequestCanceled(cancelled);
        assertNull(activity.voiceLabPendingWebPermissionRequest);

        // Once the permission is granted, the next request gets only audio capture granted, even
        // though getResources lists video too.
        answerPermissionPrompt(activity, PackageManager.PERMISSION_GRANTED);
        Request granted = new Request();
        chrome.onPermissionRequest(granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted.granted);
    }

    @Test
    public void incomingCallShowsTheCallerAndDeclineGoesThroughTheService() {
        Intent incoming = new Intent(app, MainActivity.class)
                .setAction(ShalCordCallEventService.ACTION_SHOW_INCOMING)
                .putExtra(ShalCordCallEventService.EXTRA_CALL_ID, "call-1")
                .putExtra(ShalCordCallEventService.EXTRA_CALLER_EMAIL, "bob@example.com");
        // setup runs the activity up to resume with the incoming-call intent, so the caller line
        // and both buttons are already on screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, incoming).setup();
        MainActivity activity = controller.get();
        assertTrue(find(activity, "Incoming call from bob@example.com") != null);
        assertTrue(find(activity, "Answer") != null);
        find(activity, "Decline").performClick();
        // Decline is sent to the service as ACTION_DECLINE with the same call id.
        Intent decline = shadowOf(app).getNextStartedService();
        assertEquals(ShalCordCallEventService.ACTION_DECLINE, decline.getAction());
        assertEquals("call-1", decline.getStringExtra(ShalCordCallEventService.EXTRA_CALL_ID));

        // newIntent delivers a second intent to the running activity, which must then show a line
        // built from the conversation, message and friend extras.
        controller.newIntent(new Intent(app, MainActivity.class)
                .setAction(ShalCordCallEventService.ACTION_OPEN_CONVERSATION)
                .putExtra("conversation_id", 12).putExtra("message_id", 34).putExtra("friend_email", "bob@example.com"));
        assertTrue(find(activity, "Conversation 12 with bob@example.com (message 34)") != null);
    }

    @Test
    public void alertRingsAndVibratesUntilStoppedAndStopsOnce() {
        ShalCordIncomingCallAlertController alert = new ShalCordIncomingCallAlertController(app);
        alert.start("call-1");
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        alert.stop("answer");
        // A second stop must do nothing: exactly one "stopped" log line is expected.
        alert.stop("again");
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(1, ShadowLog.getLogsForTag("ShalCordCallAlert").stream().filter(l -> l.msg.contains("stopped")).count());
    }

    @Test
    public void clientLabelIsHeaderSafe() {
        // The @ becomes an underscore, and a blank value falls back to the second argument.
        assertEquals("alice_example.com", ShalCordVoiceLabContext.safeToken("alice@example.com", "product"));
        assertEquals("product", ShalCordVoiceLabContext.safeToken("  ", "product"));
    }

    /**
     * Records what the client grants or denies, and always asks for audio and video capture from
     * the voice lab origin.
     */
    private static final class Request extends PermissionRequest {
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse(ShalCordVoiceLabContext.VOICE_LAB_URL);
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /** The system's permission prompt, answered as a user would. */
    private static void answerPermissionPrompt(MainActivity activity, int result) {
        // Robolectric records requestPermissions as an activity started for result, and its intent
        // carries the requested names.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.RECORD_AUDIO, names[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is applied before the result is delivered, so later permission checks
            // agree with that result.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The result carries the names and one result code per name, as the system prompt would
        // return it.
        shadowOf(activity).receiveResult(prompt, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private void logIn(MainActivity activity, String token) {
        ((EditText) find(activity, "Token")).setText(token);
        ((EditText) find(activity, "E-mail")).setText("alice@example.com");
        find(activity, "Log in").performClick();
    }

    /**
     * The next queued start must be ACTION_START, so an unexpected service intent fails here
     * rather than later.
     */
    private void runNextService() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ShalCordCallEventService.ACTION_START, start.getAction());
        Robolectric.buildService(ShalCordCallEventService.class, start).create().startCommand(0, 1);
    }

    /**
     * Matches a substring in any captured log line, whatever its tag.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    private static View find(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for the first TextView whose text or hint equals the string; buttons and
     * edit fields match too, as they are TextViews. It returns null when nothing matches, so a
     * missing view fails at performClick or at the != null check.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Uses the same depth-first walk, returning the first WebView found or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
