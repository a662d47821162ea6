/*
 * Builds the whole screen in code inside one vertical container and keeps the account token and
 * e-mail in private preferences. Buttons drive VPN, diagnostics, notifications, the voice lab and
 * calls. Intents from the call-event service arrive through onCreate and onNewIntent and go to
 * handleIntent. An incoming call shows Answer and Decline, which both send the intent back to that
 * service, while an answer intent fetches the pending call's signalling config before the native
 * engine starts on the UI thread. The VPN line is polled every second between onResume and
 * onPause.
 */
package ru.obtavel.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.obtavel.android.voice.nativewebrtc.NativeAudioRouteController;
import ru.obtavel.android.voice.nativewebrtc.NativeWebRtcCallEngine;

/**
 * The launcher screen: account, notifications, voice lab and the calls and messages that the
 * call-event service hands over.
 */
public class MainActivity extends Activity {
    private static final String PREFS_NAME = "obtavel";
    /**
     * The two request codes must differ so that onActivityResult and onRequestPermissionsResult
     * can tell the VPN consent apart from the microphone prompt.
     */
    private static final int REQUEST_RECORD_AUDIO = 7;
    private static final int REQUEST_VPN_CONSENT = 8;

    /**
     * Package-private so that VoiceLabChromeClient can set and clear it. It holds at most one
     * request, the latest.
     */
    PermissionRequest voiceLabPendingWebPermissionRequest;
    /**
     * Held as a single instance so that removeCallbacks can find and drop the exact pending
     * refresh.
     */
    private final Runnable vpnStateRefresh = this::refreshVpnState;
    private SharedPreferences prefs;
    private LinearLayout root;
    private EditText tokenInput;
    private EditText emailInput;
    private TextView accountStatus;
    private TextView callStatus;
    private LinearLayout callActions;
    private TextView callStats;
    private EditText linkInput;
    private TextView vpnStatus;
    private TextView diagnosticsStatus;
    private NativeWebRtcCallEngine callEngine;
    private NativeAudioRouteController audioRoute;
    /**
     * Toggle state for the current call's Mute and Speaker buttons, reset in beginCall.
     */
    private boolean muted;
    private boolean speaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        root = findViewById(R.id.main);

        // Each helper appends to root in call order, so the order of these lines is the on-screen
        // layout.
        text(BuildConfig.PRODUCT_NAME + " " + BuildConfig.VERSION_NAME);
        tokenInput = input("Token");
        emailInput = input("E-mail");
        emailInput.setText(prefs.getString("account_email", ""));
        button("Log in", v -> logIn());
        button("Log out", v -> logOut());
        accountStatus = text("");
        linkInput = input("vless:// link");
        button("Import link", v -> importLink());
        button("Connect", v -> connectVpn());
        button("Disconnect", v -> ObtaVelCommandController.disconnect(this));
        vpnStatus = text("");
        button("Export diagnostics", v -> exportDiagnostics());
        diagnosticsStatus = text("");
        button("Notifications", v -> showNotificationsDialog());
        button("Voice lab", v -> openVoiceLab());
        callStatus = text("");
        callActions = new LinearLayout(this);
        root.addView(callActions);
        callStats = text("");

        // The call-event service starts only when a token is stored.
        showAccount();
        VpnStartDiagnosticsReporter.flushCached(this);
        if (isLoggedIn()) {
            ShalCordCallEventService.start(this, "app_start");
        }
        // The launching intent is handled too, so a call notification that creates the activity
        // still shows its call.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for later reads.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshVpnState();
    }

    @Override
    protected void onPause() {
        // Stops the one-second poll while the screen is hidden; onResume starts it again.
        root.removeCallbacks(vpnStateRefresh);
        super.onPause();
    }

    private void logIn() {
        // The token is trimmed and must be non-empty. The field is cleared after saving, so the
        // token is kept only in preferences.
        String token = tokenInput.getText().toString().trim();
        if (token.isEmpty()) {
            accountStatus.setText("Enter a token");
            return;
        }
        prefs.edit()
                .putString("token", token)
                .putString("account_email", emailInput.getText().toString().trim())
                .apply();
        tokenInput.setText("");
        showAccount();
        ShalCordCallEventService.start(this, "login");
    }

    private void logOut() {
        // Removing the token makes isLoggedIn false.
        prefs.edit().remove("token").remove("account_email").apply();
        emailInput.setText("");
        showAccount();
        ShalCordCallEventService.stop(this, "logout");
    }

    private void importLink() {
        try {
            // An IllegalArgumentException from the import is shown as a refusal with its message.
            // Other exceptions are not caught here.
            int deviceId = XrayConfigStorage.importLink(this, linkInput.getText().toString().trim());
            linkInput.setText("");
            vpnStatus.setText("Link imported for device " + deviceId);
        } catch (IllegalArgumentException error) {
            vpnStatus.setText("Link refused: " + error.getMessage());
        }
    }

    private void connectVpn() {
        // A non-null intent means system consent is still needed. After the user accepts,
        // onActivityResult calls connectVpn again.
        Intent consent = ObtaVelCommandController.connect(this, "normal_button");
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_CONSENT);
        }
        refreshVpnState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refused consent ends here with no retry.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK) {
            connectVpn();
        }
    }

    /**
     * The service has no callback, so the state is read again every second while the screen shows.
     */
    private void refreshVpnState() {
        String state = ObtaVelCommandController.effectiveState();
        String error = ObtaVelCommandController.diagnosticsSnapshot(this).optString("last_error", "");
        vpnStatus.setText("VPN: " + state + ("failed".equals(state) && !error.isEmpty() ? " (" + error + ")" : ""));
        // Removing first keeps a single pending refresh, even when connectVpn and onResume both
        // call this.
        root.removeCallbacks(vpnStateRefresh);
        root.postDelayed(vpnStateRefresh, 1000);
    }

    private void exportDiagnostics() {
        try {
            File file = SafeDiagnosticsExporter.writeToCache(this);
            // Reads the written file back to show its issue_class. Any failure shows only the
            // exception's class name.
            JSONObject exported = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            diagnosticsStatus.setText("Diagnostics: " + file.getAbsolutePath() + " issue_class=" + exported.optString("issue_class"));
        } catch (Exception error) {
            diagnosticsStatus.setText("Diagnostics failed: " + error.getClass().getSimpleName());
        }
    }

    private boolean isLoggedIn() {
        // The empty default treats a missing token the same as a removed one.
        return !prefs.getString("token", "").isEmpty();
    }

    private void showAccount() {
        accountStatus.setText(isLoggedIn()
                ? "Logged in as " + prefs.getString("account_email", "")
                : "Logged out");
    }

    private void handleIntent(Intent intent) {
        // A null intent or an unknown action changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ShalCordCallEventService.ACTION_SHOW_INCOMING.equals(action)) {
            showIncomingCall(intent);
        } else if (ShalCordCallEventService.ACTION_ANSWER.equals(action)) {
            startCall(intent);
        } else if (ShalCordCallEventService.ACTION_OPEN_CONVERSATION.equals(action)) {
            // Missing int extras show as 0, and a missing friend e-mail shows as null.
            callStatus.setText("Conversation " + intent.getIntExtra("conversation_id", 0)
                    + " with " + intent.getStringExtra("friend_email")
                    + " (message " + intent.getIntExtra("message_id", 0) + ")");
            callActions.removeAllViews();
        }
    }

    private void showIncomingCall(Intent intent) {
        String caller = intent.getStringExtra(ShalCordCallEventService.EXTRA_CALLER_EMAIL);
        // A null or empty caller is shown as contact.
        callStatus.setText("Incoming call from " + (caller == null || caller.isEmpty() ? "contact" : caller));
        callActions.removeAllViews();
        callActions.addView(newButton("Answer", v -> answerCall(intent)));
        callActions.addView(newButton("Decline", v -> declineCall(intent)));
    }

    private void answerCall(Intent incoming) {
        // Copies the incoming intent with all its extras and redirects it to the call-event
        // service as an answer, so the service receives the same call ids.
        startForegroundService(new Intent(incoming)
                .setClass(this, ShalCordCallEventService.class)
                .setAction(ShalCordCallEventService.ACTION_ANSWER));
    }

    /**
     * The answered call's signalling config is the one the voice server gives for the pending call.
     */
    private void startCall(Intent answered) {
        String callId = answered.getStringExtra(ShalCordCallEventService.EXTRA_CALL_ID);
        String roomId = answered.getStringExtra(ShalCordCallEventService.EXTRA_ROOM_ID);
        String mode = answered.getStringExtra(ShalCordCallEventService.EXTRA_MODE);
        String peer = answered.getStringExtra(ShalCordCallEventService.EXTRA_CALLER_EMAIL);
        String token = prefs.getString("token", "");
        callStatus.setText("Connecting call with " + peer);
        callActions.removeAllViews();
        // The service is told the call is connecting before the network fetch. If the fetch fails,
        // the failure path clears the call again.
        ShalCordCallEventService.syncActiveCall(this, callId, roomId, "CALL_CONNECTING", "callee", mode, peer, "answer");
        // The request runs on a plain thread because the UI thread may not block on I/O. Both
        // results return through runOnUiThread, since views may only be touched there.
        new Thread(() -> {
            Request request = new Request.Builder()
                    .url(ShalCordVoiceLabContext.VOICE_LAB_URL.replace("/voice-lab", "/api/shalcord/voice/calls/pending"))
                    .header("Authorization", "Bearer " + token)
                    .header("X-ShalCord-Client", clientLabel())
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                JSONObject call = new JSONObject(response.body().string()).optJSONObject("call");
                // The fetched call must be the one that was answered. A missing call or a
                // different id fails as call_not_pending.
                if (call == null || !call.optString("call_id").equals(callId)) {
                    throw new IllegalStateException("call_not_pending");
                }
                // The stored token is added to the signalling config. getJSONObject throws when
                // signalling is missing, which leads to the failure path.
                JSONObject config = call.getJSONObject("signaling").put("api_auth_token", token);
                runOnUiThread(() -> beginCall(config, mode, peer));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    callStatus.setText("Call failed: " + error.getClass().getSimpleName());
                    ShalCordCallEventService.clearActiveCall(this, "answer_failed");
                });
            }
        }).start();
    }

    private void beginCall(JSONObject config, String mode, String peer) {
        // Call audio routing is entered before the engine starts and left in onCallEvent when the
        // call ends or fails.
        audioRoute = new NativeAudioRouteController(this);
        audioRoute.beginCallAudio();
        // Each engine event carries the config, mode and peer, so onCallEvent can keep the
        // call-event service in step.
        callEngine = new NativeWebRtcCallEngine(this, event -> onCallEvent(event, config, mode, peer));
        callEngine.start(config, false, clientLabel(), mode);
        muted = false;
        speaker = false;
        callActions.removeAllViews();
        callActions.addView(newButton("Mute", v -> {
            // The shown state comes from the engine's return value, not from the local toggle
            // alone.
            muted = callEngine.setMuted(!muted);
            ((Button) v).setText(muted ? "Unmute" : "Mute");
        }));
        callActions.addView(newButton("Speaker", v -> {
            // The speaker state is flipped locally and pushed to the audio route; the engine is
            // not involved.
            speaker = !speaker;
            audioRoute.setSpeakerEnabled(speaker);
            ((Button) v).setText(speaker ? "Earpiece" : "Speaker");
        }));
        // Hang-up only tears down the engine. Button, audio and service cleanup happen in
        // onCallEvent on CALL_ENDED or CALL_FAILED.
        callActions.addView(newButton("Hang up", v -> callEngine.teardown("local_end")));
    }

    private void onCallEvent(JSONObject event, JSONObject config, String mode, String peer) {
        // Stats events update only the stats line. Events that are neither stats nor state are
        // ignored.
        if ("stats".equals(event.optString("type"))) {
            callStats.setText("ice=" + event.optString("ice_state") + " connection=" + event.optString("connection_state")
                    + " candidate=" + event.optString("candidate_type"));
            return;
        }
        if (!"state".equals(event.optString("type"))) {
            return;
        }
        String state = event.optString("state");
        callStatus.setText("Call " + state + " (" + event.optString("detail") + ") with " + peer);
        // CALL_ENDED and CALL_FAILED are final: the buttons go, audio routing ends, and the
        // service clears the call with the lowercased state, for example call_failed. Every other
        // state is mirrored to the service as the callee.
        if ("CALL_ENDED".equals(state) || "CALL_FAILED".equals(state)) {
            callActions.removeAllViews();
            audioRoute.endCallAudio();
            ShalCordCallEventService.clearActiveCall(this, state.toLowerCase(Locale.ROOT));
        } else {
            ShalCordCallEventService.syncActiveCall(this, config.optString("call_id"), config.optString("room_id"),
                    state, "callee", mode, peer, "engine_state");
        }
    }

    private String clientLabel() {
        String email = prefs.getString("account_email", "");
        // Falls back to product when no e-mail is stored. Otherwise the lowercased e-mail goes
        // through safeToken, with product as its fallback argument.
        return ShalCordVoiceLabContext.safeToken(email.isEmpty() ? "product" : email.toLowerCase(Locale.ROOT), "product");
    }

    private void declineCall(Intent incoming) {
        startForegroundService(new Intent(incoming)
                .setClass(this, ShalCordCallEventService.class)
                .setAction(ShalCordCallEventService.ACTION_DECLINE));
        callStatus.setText("Call declined");
        callActions.removeAllViews();
    }

    private void showNotificationsDialog() {
        // The one-slot array hands the dialog to the Clear listener that fillNotificationsList
        // sets up.
        Dialog[] holder = new Dialog[1];
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView empty = new TextView(this);
        Button clear = new Button(this);
        clear.setText("Clear");
        content.addView(list);
        content.addView(empty);
        content.addView(clear);
        holder[0] = new Dialog(this);
        holder[0].setTitle("Notifications");
        holder[0].setContentView(content);
        // The dialog is shown empty first, and the list is filled on the UI thread right after.
        holder[0].show();
        renderNotificationsList(list, empty, clear, holder);
    }

    private void renderNotificationsList(LinearLayout list, TextView empty, Button clear, Dialog[] holder) {
        // The Runnable holds a strong reference to the activity and the views until it is released.
        runOnUiThread(() -> fillNotificationsList(list, empty, clear, holder));
    }

    private void fillNotificationsList(LinearLayout list, TextView empty, Button clear, Dialog[] holder) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // getActiveNotifications lists only this app's posted notifications.
        StatusBarNotification[] active = manager.getActiveNotifications();
        list.removeAllViews();
        for (StatusBarNotification posted : active) {
            Bundle extras = posted.getNotification().extras;
            TextView row = new TextView(this);
            // A missing title or text shows as null in the row.
            row.setText(extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
            list.addView(row);
        }
        empty.setText(active.length == 0 ? "No notifications" : "");
        // Clear cancels all of this app's notifications and closes the dialog without refilling
        // the list.
        clear.setOnClickListener(v -> {
            manager.cancelAll();
            if (holder[0] != null) {
                holder[0].dismiss();
            }
        });
    }

    private void openVoiceLab() {
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Media may play without a tap, and the chrome client routes the page's microphone
        // requests to this activity.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new VoiceLabChromeClient(this));
        // Each tap adds another WebView, 900 pixels tall, below the existing views.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 900));
        webView.loadUrl(ShalCordVoiceLabContext.VOICE_LAB_URL);
    }

    void handleVoiceLabWebPermissionRequest(PermissionRequest request) {
        // The request waits here until it is answered: at once if the microphone permission is
        // already granted, or otherwise after the system prompt returns to
        // onRequestPermissionsResult.
        voiceLabPendingWebPermissionRequest = request;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            answerVoiceLabPermission(true);
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // An empty result array, as when the prompt is interrupted, counts as denied.
            answerVoiceLabPermission(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void answerVoiceLabPermission(boolean granted) {
        // Reads and clears the field first, so each request is granted or denied at most once. A
        // late result with nothing pending is ignored.
        PermissionRequest request = voiceLabPendingWebPermissionRequest;
        voiceLabPendingWebPermissionRequest = null;
        if (request == null) {
            return;
        }
        if (granted) {
            // Only audio capture is granted, whatever else the page asked for.
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        root.addView(view);
        return view;
    }

    private EditText input(String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine(true);
        root.addView(view);
        return view;
    }

    private void button(String label, android.view.View.OnClickListener listener) {
        root.addView(newButton(label, listener));
    }

    private Button newButton(String label, android.view.View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        return view;
    }

    static class VoiceLabChromeClient extends WebChromeClient {
        /**
         * Used to run work on the activity's UI thread and to reach its pending request field.
         */
        final MainActivity activity;

        VoiceLabChromeClient(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The handler always runs through runOnUiThread, which runs it at once when already on the
            // UI thread.
            this.activity.runOnUiThread(() -> this.activity.handleVoiceLabWebPermissionRequest(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Compares references, so cancelling an older request does not clear a newer pending one.
            if (this.activity.voiceLabPendingWebPermissionRequest == request) {
                this.activity.voiceLabPendingWebPermissionRequest = null;
            }
        }
    }
}
