/*
 * Runs a foreground service that keeps a websocket event stream open, turns incoming-call and
 * new-message events into system notifications, and tracks one active call in shared preferences.
 * Static helpers send action intents through startForegroundService, and onStartCommand dispatches
 * on the action. onCreate posts the foreground notification before any action runs. Realtime
 * callbacks reset or grow a reconnect backoff and feed events to applyEvent, which drops event ids
 * it has already seen and stores the highest one as the resume point. While a call snapshot
 * exists, a main-looper heartbeat polls the pending-call endpoint every 15 seconds and clears the
 * snapshot when it sees a terminal result.
 */
package ru.obtavel.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ru.obtavel.android.shalcord.ShalCordRealtimeClient;

/**
 * The service cannot be bound, so all work arrives as start intents. Connection state lives in
 * fields, while the last event id and the active-call snapshot live in the shared preferences
 * file, so they survive a restart of the process.
 */
public final class ShalCordCallEventService extends Service {
    /**
     * These strings route onStartCommand. SHOW_INCOMING and OPEN_CONVERSATION are only set on
     * activity intents here. ANSWER appears on both kinds: on the service pending intent, after
     * setClass, and on the activity intent that launchCallActivity builds.
     */
    public static final String ACTION_START = "ru.shalpin.android.shalcord.CALL_EVENTS_START";
    public static final String ACTION_STOP = "ru.shalpin.android.shalcord.CALL_EVENTS_STOP";
    public static final String ACTION_SHOW_INCOMING = "ru.shalpin.android.shalcord.SHOW_INCOMING_CALL";
    public static final String ACTION_ANSWER = "ru.shalpin.android.shalcord.ANSWER_INCOMING_CALL";
    public static final String ACTION_DECLINE = "ru.shalpin.android.shalcord.DECLINE_INCOMING_CALL";
    public static final String ACTION_SYNC_ACTIVE_CALL = "ru.shalpin.android.shalcord.SYNC_ACTIVE_CALL";
    public static final String ACTION_CLEAR_ACTIVE_CALL = "ru.shalpin.android.shalcord.CLEAR_ACTIVE_CALL";
    public static final String ACTION_OPEN_CONVERSATION = "ru.shalpin.android.shalcord.OPEN_CONVERSATION";

    /**
     * These extra keys are shared by the static helpers, the notification intents and the
     * MainActivity intents, so a rename must be made in all of them.
     */
    public static final String EXTRA_SOURCE = "incoming_source";
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_ROOM_ID = "room_id";
    public static final String EXTRA_CALLER_EMAIL = "caller_email";
    public static final String EXTRA_CALLEE_EMAIL = "callee_email";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_CALL_STATUS = "call_status";
    public static final String EXTRA_CALL_ROLE = "call_role";
    public static final String EXTRA_CALL_PEER = "call_peer";

    private static final String TAG = "ShalCordCallService";
    private static final String PREFS_NAME = "obtavel";
    /**
     * Holds the highest event id applied so far. It is sent as "since" on each connect and used by
     * applyEvent to drop repeats.
     */
    private static final String KEY_LAST_EVENT_ID = "shalcord_last_event_id";
    /**
     * These keys are package-private so other classes can read the active-call snapshot. The sync
     * and clear methods write or remove them together, except the heartbeat time, which only
     * runActiveCallHeartbeat writes, though clear removes it too.
     */
    static final String KEY_ACTIVE_CALL_ID = "shalcord_active_call_id";
    static final String KEY_ACTIVE_ROOM_ID = "shalcord_active_room_id";
    static final String KEY_ACTIVE_CALL_STATUS = "shalcord_active_call_status";
    static final String KEY_ACTIVE_CALL_ROLE = "shalcord_active_call_role";
    static final String KEY_ACTIVE_CALL_MODE = "shalcord_active_call_mode";
    static final String KEY_ACTIVE_CALL_PEER = "shalcord_active_call_peer";
    static final String KEY_ACTIVE_CALL_UPDATED_AT_MS = "shalcord_active_call_updated_at_ms";
    static final String KEY_ACTIVE_CALL_HEARTBEAT_AT_MS = "shalcord_active_call_heartbeat_at_ms";
    private static final String CHANNEL_STATUS = "shalcord_call_events";
    private static final String CHANNEL_INCOMING = "shalcord_calls";
    private static final String CHANNEL_MESSAGES = "shalcord_messages";
    /**
     * The idle status notification and the active-call notification share this id, so each
     * startForeground call replaces the one shown. Message notifications use ids from 44000
     * upward.
     */
    private static final int NOTIFICATION_STATUS_ID = 43120;
    private static final int NOTIFICATION_INCOMING_ID = 43121;
    private static final int NOTIFICATION_MESSAGE_BASE_ID = 44000;
    private static final String EVENTS_WS_URL = "wss://api.service.example:18787/api/shalcord/events/ws";
    /**
     * The reconnect delay doubles after each scheduled attempt and is capped: 2500, 5000, 10000,
     * 20000, then 30000 ms for every later attempt until a ready or event callback resets it.
     */
    private static final long RECONNECT_BASE_MS = 2500L;
    private static final long RECONNECT_MAX_MS = 30000L;
    private static final long ACTIVE_CALL_HEARTBEAT_MS = 15000L;

    /**
     * Both handlers use the main looper but are kept separate. removeCallbacksAndMessages(null) on
     * mainHandler, called from closeRealtime, onReady and onEvent, then clears only pending
     * reconnects and leaves the heartbeat posted on lifecycleHandler in place.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler lifecycleHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one connect may be in flight. Each listener callback and closeRealtime sets it back to
     * false. connected is volatile, so ensureRealtime sees the latest write.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    private ShalCordRealtimeClient realtimeClient;
    private ShalCordIncomingCallAlertController alertController;
    private SharedPreferences prefs;
    private long reconnectDelayMs = RECONNECT_BASE_MS;
    private boolean intentionalStop;
    private volatile boolean connected;
    private Runnable activeCallHeartbeat;
    /**
     * Static and volatile, and set only through setInAppConsumerActive. While it is true, call and
     * message events raise no notification, but applyEvent still records their ids.
     */
    private static volatile boolean inAppConsumerActive;

    /**
     * FLAG_IMMUTABLE meets the mutability-flag requirement of Android 12 and later.
     * FLAG_UPDATE_CURRENT makes a pending intent with the same request code take the newest
     * extras.
     */
    private int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    static void setInAppConsumerActive(boolean active) {
        inAppConsumerActive = active;
    }

    /**
     * A null reason becomes an empty string, so onStartCommand can build log tags without a null
     * check. The other static helpers do the same for every extra.
     */
    public static void start(Context context, String reason) {
        Intent intent = new Intent(context, ShalCordCallEventService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_REASON, reason == null ? "" : reason);
        startCompat(context, intent);
    }

    public static void stop(Context context, String reason) {
        Intent intent = new Intent(context, ShalCordCallEventService.class)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_REASON, reason == null ? "" : reason);
        startCompat(context, intent);
    }

    public static void syncActiveCall(Context context, String callId, String roomId,
                                      String status, String role, String mode, String peer,
                                      String reason) {
        Intent intent = new Intent(context, ShalCordCallEventService.class)
                .setAction(ACTION_SYNC_ACTIVE_CALL)
                .putExtra(EXTRA_CALL_ID, callId == null ? "" : callId)
                .putExtra(EXTRA_ROOM_ID, roomId == null ? "" : roomId)
                .putExtra(EXTRA_CALL_STATUS, status == null ? "" : status)
                .putExtra(EXTRA_CALL_ROLE, role == null ? "" : role)
                .putExtra(EXTRA_MODE, mode == null ? "" : mode)
                .putExtra(EXTRA_CALL_PEER, peer == null ? "" : peer)
                .putExtra(EXTRA_REASON, reason == null ? "" : reason);
        startCompat(context, intent);
    }

    public static void clearActiveCall(Context context, String reason) {
        Intent intent = new Intent(context, ShalCordCallEventService.class)
                .setAction(ACTION_CLEAR_ACTIVE_CALL)
                .putExtra(EXTRA_REASON, reason == null ? "" : reason);
        startCompat(context, intent);
    }

    /**
     * startForegroundService requires the service to call startForeground soon after. onCreate
     * meets this for a fresh instance, and the START, SYNC and CLEAR paths call it again.
     */
    private static void startCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters: channels must exist before refreshForegroundState posts to
        // CHANNEL_STATUS, and prefs must be set before that method reads the snapshot.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        realtimeClient = new ShalCordRealtimeClient();
        alertController = new ShalCordIncomingCallAlertController(this);
        createChannels();
        refreshForegroundState("service_create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system passes a null intent, which is treated as a START with
        // an empty reason.
        String action = intent == null ? ACTION_START : intent.getAction();
        String reason = safe(intent == null ? "" : intent.getStringExtra(EXTRA_REASON));
        // intentionalStop is set before the socket is closed, so a closed or failure callback that
        // arrives afterwards cannot schedule a reconnect. START_NOT_STICKY keeps the system from
        // restarting the stopped service.
        if (ACTION_STOP.equals(action)) {
            intentionalStop = true;
            closeRealtime("stop");
            cancelActiveCallHeartbeat();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The snapshot is written first, so the refresh that follows shows the active-call
        // notification and starts the heartbeat for it.
        if (ACTION_SYNC_ACTIVE_CALL.equals(action)) {
            syncActiveCallSnapshot(intent);
            ensureRealtime("active_call_sync");
            refreshForegroundState("active_call_sync_" + reason);
            return START_STICKY;
        }
        // Clearing the snapshot before the refresh switches the notification back to idle and lets
        // ensureActiveCallHeartbeat cancel the heartbeat.
        if (ACTION_CLEAR_ACTIVE_CALL.equals(action)) {
            clearActiveCallSnapshot("active_call_clear_" + reason);
            ensureRealtime("active_call_clear");
            refreshForegroundState("active_call_clear_" + reason);
            return START_STICKY;
        }
        // The ringing alert is stopped and the incoming notification cancelled before the activity
        // opens. The call extras are copied from the pending intent that the notification action
        // carried.
        if (ACTION_ANSWER.equals(action)) {
            stopIncomingAlert("answer_action");
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_INCOMING_ID);
            launchCallActivity(intent, ACTION_ANSWER);
            return START_STICKY;
        }
        // Declining opens no activity. The server is told on a worker thread, so onStartCommand
        // returns at once.
        if (ACTION_DECLINE.equals(action)) {
            stopIncomingAlert("decline_action");
            declineInBackground(intent);
            return START_STICKY;
        }
        // START and any unrecognised action fall through to here. Clearing intentionalStop lets
        // failure callbacks schedule reconnects again after an earlier STOP.
        intentionalStop = false;
        ensureRealtime("service_start");
        refreshForegroundState("service_start_" + reason);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Setting this before closing keeps callbacks from the closing socket from posting a new
        // reconnect.
        intentionalStop = true;
        closeRealtime("destroy");
        cancelActiveCallHeartbeat();
        stopIncomingAlert("service_destroy");
        super.onDestroy();
    }

    private void ensureRealtime(String reason) {
        String token = token();
        // No connection is made for a token shorter than 20 characters, for an empty one, or for
        // one with a lab prefix.
        if (token.length() < 20 || isLabToken(token)) {
            Log.d(TAG, "wss_not_started reason=no_product_token");
            return;
        }
        // An open session returns early. compareAndSet then lets only one caller past while a
        // connect is pending, so repeated start intents do not open parallel sockets.
        if (connected) return;
        if (!connecting.compareAndSet(false, true)) return;
        // The value is 0 when no event has been stored yet.
        long since = prefs.getLong(KEY_LAST_EVENT_ID, 0L);
        Log.d(TAG, "wss_connect_start reason=" + reason + " since=" + since);
        realtimeClient.connect(EVENTS_WS_URL, token, clientLabel(), since, new ShalCordRealtimeClient.Listener() {
            @Override
            public void onReady(long sinceEventId) {
                // A ready session removes any reconnect still pending and resets the backoff, so
                // the next outage starts again at 2500 ms.
                mainHandler.removeCallbacksAndMessages(null);
                connecting.set(false);
                connected = true;
                reconnectDelayMs = RECONNECT_BASE_MS;
                Log.d(TAG, "wss_session_ready since=" + sinceEventId);
            }

            @Override
            public void onEvent(JSONObject event) {
                // A received event is treated as proof of a live session in the same way as
                // onReady, and is then applied.
                mainHandler.removeCallbacksAndMessages(null);
                connecting.set(false);
                connected = true;
                reconnectDelayMs = RECONNECT_BASE_MS;
                applyEvent(event);
            }

            @Override
            public void onClosed(String reason) {
                // Both close and failure clear the flags before scheduling a reconnect, so the
                // ensureRealtime that runs later does not return early on connected or connecting.
                connecting.set(false);
                connected = false;
                Log.d(TAG, "wss_closed reason=" + safe(reason));
                scheduleReconnect("closed");
            }

            @Override
            public void onFailure(String reason) {
                connecting.set(false);
                connected = false;
                Log.d(TAG, "wss_failed reason=" + safe(reason));
                scheduleReconnect("failure");
            }

            @Override
            public void onDiagnostic(JSONObject diagnostic) {
                // This only logs. Missing fields show as the given defaults, such as -1 for
                // timings, and free text passes through safe so each log entry stays on one line.
                Log.d(TAG, "wss_metadata endpoint_class=" + safe(diagnostic.optString("endpoint_class", "unknown"))
                        + " event=" + safe(diagnostic.optString("event", "unknown"))
                        + " connect_ms=" + diagnostic.optLong("connect_ms", -1L)
                        + " ping_interval_ms=" + diagnostic.optInt("ping_interval_ms", -1)
                        + " pong_rtt_ms=" + diagnostic.optInt("pong_rtt_ms", -1)
                        + " timeout_count=" + diagnostic.optInt("timeout_count", 0)
                        + " reconnect_reason=" + safe(diagnostic.optString("reconnect_reason", "none"))
                        + " fallback_http_catchup=" + diagnostic.optBoolean("fallback_http_catchup", false));
            }
        });
    }

    private void scheduleReconnect(String reason) {
        // The current delay is used, then doubled for next time. For example, after three failures
        // in a row the waits are 2500, 5000 and 10000 ms, and the stored delay is 20000.
        if (intentionalStop) return;
        long delay = reconnectDelayMs;
        reconnectDelayMs = Math.min(RECONNECT_MAX_MS, reconnectDelayMs * 2L);
        mainHandler.postDelayed(() -> ensureRealtime("reconnect_" + reason), delay);
    }

    private void closeRealtime(String reason) {
        // Pending reconnects are removed before closing, so one posted earlier can't reopen the
        // socket. The client drops the closed socket's later callbacks; one already posted only
        // stays quiet when intentionalStop was set beforehand, as the STOP and destroy paths do.
        mainHandler.removeCallbacksAndMessages(null);
        connecting.set(false);
        connected = false;
        ShalCordRealtimeClient client = realtimeClient;
        if (client != null) client.close(reason);
    }

    private void syncActiveCallSnapshot(Intent intent) {
        // An empty call id clears the snapshot rather than storing a partial one. The heartbeat
        // time is left alone here and is set only when a heartbeat runs.
        if (prefs == null || intent == null) return;
        String callId = safe(intent.getStringExtra(EXTRA_CALL_ID));
        if (callId.isEmpty()) {
            clearActiveCallSnapshot("sync_missing_call_id");
            return;
        }
        long now = System.currentTimeMillis();
        prefs.edit()
                .putString(KEY_ACTIVE_CALL_ID, callId)
                .putString(KEY_ACTIVE_ROOM_ID, safe(intent.getStringExtra(EXTRA_ROOM_ID)))
                .putString(KEY_ACTIVE_CALL_STATUS, safe(intent.getStringExtra(EXTRA_CALL_STATUS)))
                .putString(KEY_ACTIVE_CALL_ROLE, safe(intent.getStringExtra(EXTRA_CALL_ROLE)))
                .putString(KEY_ACTIVE_CALL_MODE, safe(intent.getStringExtra(EXTRA_MODE)))
                .putString(KEY_ACTIVE_CALL_PEER, safe(intent.getStringExtra(EXTRA_CALL_PEER)))
                .putLong(KEY_ACTIVE_CALL_UPDATED_AT_MS, now)
                .apply();
    }

    /**
     * This is also called from the heartbeat worker thread. apply() queues the write, and the
     * removed keys read back as empty at once through this same prefs object.
     */
    private void clearActiveCallSnapshot(String reason) {
        if (prefs == null) return;
        prefs.edit()
                .remove(KEY_ACTIVE_CALL_ID)
                .remove(KEY_ACTIVE_ROOM_ID)
                .remove(KEY_ACTIVE_CALL_STATUS)
                .remove(KEY_ACTIVE_CALL_ROLE)
                .remove(KEY_ACTIVE_CALL_MODE)
                .remove(KEY_ACTIVE_CALL_PEER)
                .remove(KEY_ACTIVE_CALL_UPDATED_AT_MS)
                .remove(KEY_ACTIVE_CALL_HEARTBEAT_AT_MS)
                .apply();
        Log.d(TAG, "call_lifecycle_active_snapshot_cleared reason=" + safe(reason));
    }

    /**
     * A snapshot counts as present exactly when its call id is non-empty; the other fields may be
     * empty.
     */
    private boolean hasActiveCallSnapshot() {
        return !activeCallId().isEmpty();
    }

    /**
     * Before onCreate sets prefs, this yields an empty string, which callers treat as having no
     * active call.
     */
    private String activeCallId() {
        String value = prefs == null ? "" : prefs.getString(KEY_ACTIVE_CALL_ID, "");
        return value == null ? "" : value;
    }

    private String activeCallStatus() {
        String value = prefs == null ? "" : prefs.getString(KEY_ACTIVE_CALL_STATUS, "");
        return value == null ? "" : value;
    }

    private String activeCallPeer() {
        String value = prefs == null ? "" : prefs.getString(KEY_ACTIVE_CALL_PEER, "");
        return value == null ? "" : value;
    }

    private void refreshForegroundState(String reason) {
        // startForeground is called on every refresh with the same id, which swaps the idle and
        // active-call notifications in place. The heartbeat is then started or cancelled to match
        // the snapshot.
        Notification notification = hasActiveCallSnapshot()
                ? activeCallNotification()
                : statusNotification("shalCord готов принимать звонки");
        startForeground(NOTIFICATION_STATUS_ID, notification);
        if (hasActiveCallSnapshot()) {
            Log.d(TAG, "call_lifecycle_foreground_service_active call_id=" + mask(activeCallId())
                    + " status=" + safe(activeCallStatus())
                    + " reason=" + safe(reason));
        }
        ensureActiveCallHeartbeat();
    }

    private Notification activeCallNotification() {
        // Request code 43126 differs from the 43122 used by the idle notification, so the two
        // pending intents do not replace each other's extras.
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_SOURCE, "active_call_foreground_service");
        PendingIntent openPending = PendingIntent.getActivity(this, 43126, openIntent, pendingFlags());
        String peer = activeCallPeer();
        String status = activeCallStatus();
        String statusText = "Звонок продолжается";
        // Only three status values get their own text; any other status, including an empty one,
        // shows the default text. A non-empty peer is appended after a middle dot.
        if ("CALL_CONNECTING".equals(status)) statusText = "Соединяем звонок";
        else if ("OUTGOING_RINGING".equals(status)) statusText = "Ожидаем ответ";
        else if ("INCOMING_RINGING".equals(status)) statusText = "Входящий звонок";
        String text = peer.isEmpty() ? statusText : statusText + " · " + peer;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_STATUS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Активный звонок shalCord")
                .setContentText(text)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openPending);
        return builder.build();
    }

    private void ensureActiveCallHeartbeat() {
        // No snapshot means the heartbeat is stopped. An existing runnable is kept, so repeated
        // refreshes never stack a second one. The first tick runs at once, and later ticks every
        // 15 s.
        if (!hasActiveCallSnapshot()) {
            cancelActiveCallHeartbeat();
            return;
        }
        if (activeCallHeartbeat != null) return;
        activeCallHeartbeat = new Runnable() {
            @Override
            public void run() {
                // The runnable clears its own field when the snapshot is gone, so a later
                // ensureActiveCallHeartbeat can create a new one.
                if (!hasActiveCallSnapshot()) {
                    activeCallHeartbeat = null;
                    return;
                }
                runActiveCallHeartbeat();
                lifecycleHandler.postDelayed(this, ACTIVE_CALL_HEARTBEAT_MS);
            }
        };
        lifecycleHandler.post(activeCallHeartbeat);
    }

    private void cancelActiveCallHeartbeat() {
        // removeCallbacks drops the next scheduled tick. A network thread already started still
        // finishes and may clear the snapshot.
        if (activeCallHeartbeat != null) {
            lifecycleHandler.removeCallbacks(activeCallHeartbeat);
        }
        activeCallHeartbeat = null;
    }

    private void runActiveCallHeartbeat() {
        String callId = activeCallId();
        if (callId.isEmpty()) return;
        if (prefs != null) {
            // The heartbeat time is written on the main thread before the request, so it marks
            // each attempt whether or not the request succeeds.
            prefs.edit().putLong(KEY_ACTIVE_CALL_HEARTBEAT_AT_MS, System.currentTimeMillis()).apply();
        }
        // Each tick starts its own thread, because voiceRequest blocks on the network and must not
        // run on the main looper. Any failure, including a response that is not JSON, is only
        // logged.
        new Thread(() -> {
            try {
                JSONObject data = voiceRequest("GET", "/api/shalcord/voice/calls/pending", null);
                String event = data.optString("event", "none");
                JSONObject call = data.optJSONObject("call");
                String pendingCallId = call == null ? "" : call.optString("call_id", "");
                Log.d(TAG, "call_lifecycle_heartbeat_sent call_id=" + mask(callId)
                        + " event=" + safe(event));
                if (isHeartbeatTerminalEvent(event, pendingCallId, callId, call)) {
                    // The snapshot is cleared on the worker thread, but the refresh is posted to
                    // the main looper so startForeground and the heartbeat field are touched from
                    // one thread.
                    clearActiveCallSnapshot("heartbeat_terminal_" + event);
                    lifecycleHandler.post(() -> refreshForegroundState("heartbeat_terminal"));
                }
            } catch (Exception error) {
                Log.d(TAG, "call_lifecycle_heartbeat_sent call_id=" + mask(callId)
                        + " event=failed reason=" + error.getClass().getSimpleName());
            }
        }, "shalcord-call-heartbeat").start();
    }

    private boolean isHeartbeatTerminalEvent(String event, String pendingCallId,
                                             String activeCallId, JSONObject call) {
        // The snapshot ends only when the pending call is the active one. For example, active
        // "c1", pending "c1", event "none" and status "Busy" give true through the lowercased
        // status. An empty or different pending id always gives false.
        if (!activeCallId.equals(pendingCallId)) return false;
        if ("call_ended".equals(event)) return true;
        String status = call == null ? "" : call.optString("status", "");
        return isTerminalCallEvent(event) || isTerminalCallStatus(status);
    }

    private boolean isTerminalCallStatus(String status) {
        // safe and the ROOT lowercase make the check null-tolerant and case-insensitive without
        // depending on the device locale.
        String value = safe(status).toLowerCase(Locale.ROOT);
        return "ended".equals(value) || "failed".equals(value) || "declined".equals(value)
                || "expired".equals(value) || "cancelled".equals(value)
                || "busy".equals(value) || "unreachable".equals(value)
                || "no_answer".equals(value) || "media_timeout".equals(value)
                || "network_failed".equals(value);
    }

    private void applyEvent(JSONObject event) {
        // Ids at or below the stored id are dropped, which skips events the server replays after a
        // reconnect with "since". An event with no id, read as 0, is always applied and never
        // stored.
        long eventId = event.optLong("event_id", 0L);
        long lastEventId = prefs.getLong(KEY_LAST_EVENT_ID, 0L);
        if (eventId > 0L && eventId <= lastEventId) {
            Log.d(TAG, "event_duplicate_ignored event_id=" + eventId);
            return;
        }
        String type = event.optString("type", "");
        JSONObject payload = event.optJSONObject("payload");
        // A missing payload becomes an empty object, so the handlers read their default values
        // instead of failing on null.
        if (payload == null) payload = new JSONObject();

        // Only three kinds of event have an effect here. Any other type just advances the stored
        // id.
        if ("call.incoming".equals(type)) {
            showIncomingCall(eventId, payload);
        } else if (isTerminalCallEvent(type)) {
            stopIncomingAlert(type);
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_INCOMING_ID);
        } else if ("message.created".equals(type)) {
            showMessageNotification(eventId, payload);
        }

        // Given the check above, a positive id is greater than the stored one here, so the stored
        // value only rises.
        if (eventId > 0L) {
            prefs.edit().putLong(KEY_LAST_EVENT_ID, Math.max(lastEventId, eventId)).apply();
        }
    }

    /**
     * Event types use dotted names. The heartbeat additionally accepts the underscore form
     * "call_ended" before falling back to this list.
     */
    private boolean isTerminalCallEvent(String type) {
        return "call.ended".equals(type)
                || "call.declined".equals(type)
                || "call.cancelled".equals(type)
                || "call.no_answer".equals(type)
                || "call.busy".equals(type)
                || "call.unreachable".equals(type)
                || "call.failed".equals(type);
    }

    private void showIncomingCall(long eventId, JSONObject payload) {
        // The caller and callee fall back to the actor and target fields, and the mode defaults to
        // "direct".
        String callId = payload.optString("call_id", "");
        String roomId = payload.optString("room_id", "");
        String caller = payload.optString("caller_email", payload.optString("actor_email", ""));
        String callee = payload.optString("callee_email", payload.optString("target_email", ""));
        String mode = payload.optString("mode", "direct");
        if (callId.isEmpty() || roomId.isEmpty()) {
            Log.d(TAG, "call_incoming_event_ignored reason=missing_call_fields event_id=" + eventId);
            return;
        }
        Log.d(TAG, "call_incoming_product_wss_received event_id=" + eventId
                + " call_id=" + mask(callId) + " caller=" + safe(caller)
                + " app_foreground=" + inAppConsumerActive);
        // With the app in the foreground, no alert or notification is raised; the id is still
        // recorded by applyEvent.
        if (inAppConsumerActive) {
            return;
        }
        // The alert starts before posting, so it keeps running even if posting fails. Answer,
        // decline, a terminal event or onDestroy stops it.
        alertController.start(callId);
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // These three values are only logged, to help explain a notification that did not appear.
        boolean notificationsEnabled = manager.areNotificationsEnabled();
        boolean fullScreenAllowed = canUseFullScreenIntent();
        int importance = incomingChannelImportance();
        Log.d(TAG, "incoming_notification_post_attempt call_id=" + mask(callId)
                + " notifications_enabled=" + notificationsEnabled
                + " channel_importance=" + importance
                + " full_screen_allowed=" + fullScreenAllowed);
        // Posting failures are logged and not rethrown, so applyEvent still stores the event id
        // and the event is not replayed.
        try {
            manager.notify(NOTIFICATION_INCOMING_ID, incomingNotification(callId, roomId, caller, callee, mode));
            Log.d(TAG, "background_incoming_notification_shown call_id=" + mask(callId)
                    + " notification_surface=system_notification");
        } catch (SecurityException error) {
            Log.d(TAG, "incoming_notification_post_failed call_id=" + mask(callId)
                    + " reason=security_exception");
        } catch (RuntimeException error) {
            Log.d(TAG, "incoming_notification_post_failed call_id=" + mask(callId)
                    + " reason=runtime_exception");
        }
    }

    private boolean canUseFullScreenIntent() {
        // Below API 34 there is no per-app full-screen-intent check, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager manager = getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    private int incomingChannelImportance() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null
                ? null
                : manager.getNotificationChannel(CHANNEL_INCOMING);
        // A missing channel or manager reports IMPORTANCE_NONE in the log.
        return channel == null ? NotificationManager.IMPORTANCE_NONE : channel.getImportance();
    }

    private Notification statusNotification(String text) {
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(this, 43122, openIntent, pendingFlags());
        return new NotificationCompat.Builder(this, CHANNEL_STATUS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("shalCord")
                .setContentText(text)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openPending)
                .build();
    }

    private Notification incomingNotification(String callId, String roomId, String caller, String callee, String mode) {
        // The three pending intents use distinct request codes, 43123 to 43125, so
        // FLAG_UPDATE_CURRENT does not merge them. "Show" opens the activity as both the
        // full-screen and the content intent, while answer and decline go to this service.
        Intent showIntent = callIntent(ACTION_SHOW_INCOMING, callId, roomId, caller, callee, mode);
        Intent answerIntent = callIntent(ACTION_ANSWER, callId, roomId, caller, callee, mode);
        Intent declineIntent = new Intent(this, ShalCordCallEventService.class)
                .setAction(ACTION_DECLINE)
                .putExtra(EXTRA_CALL_ID, callId)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_CALLER_EMAIL, caller)
                .putExtra(EXTRA_CALLEE_EMAIL, callee)
                .putExtra(EXTRA_MODE, mode);

        PendingIntent showPending = PendingIntent.getActivity(this, 43123, showIntent, pendingFlags());
        // setClass changes answerIntent in place from MainActivity to this service, keeping its
        // action, flags and call extras.
        PendingIntent answerPending = PendingIntent.getService(this, 43124, answerIntent.setClass(this, ShalCordCallEventService.class), pendingFlags());
        PendingIntent declinePending = PendingIntent.getService(this, 43125, declineIntent, pendingFlags());

        // A null or empty caller shows a generic word instead of an empty name.
        String who = caller == null || caller.isEmpty() ? "контакт" : caller;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_INCOMING)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Входящий звонок shalCord")
                .setContentText("Звонит " + who)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVibrate(new long[]{0, 450, 250, 450})
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(showPending, true)
                .setContentIntent(showPending)
                .addAction(0, "Ответить", answerPending)
                .addAction(0, "Отклонить", declinePending);
        return builder.build();
    }

    private void showMessageNotification(long eventId, JSONObject payload) {
        if (inAppConsumerActive) {
            Log.d(TAG, "message_notification_skip reason=in_app_consumer_active event_id=" + eventId);
            return;
        }
        // Both ids must be positive. The sender falls back to the display name when there is no
        // email.
        int conversationId = payload.optInt("conversation_id", 0);
        int messageId = payload.optInt("message_id", 0);
        String sender = payload.optString("sender_email",
                payload.optString("sender_display_name", ""));
        if (conversationId <= 0 || messageId <= 0) {
            Log.d(TAG, "message_event_ignored reason=missing_fields event_id=" + eventId);
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        try {
            // Only the last three digits of the message id pick the slot: message 12345 gets id
            // 44345, and message 13345 would replace it.
            int notificationId = NOTIFICATION_MESSAGE_BASE_ID + Math.abs(messageId % 1000);
            manager.notify(notificationId, messageNotification(conversationId, messageId, sender));
            Log.d(TAG, "background_message_notification_shown event_id=" + eventId
                    + " conversation_id=" + conversationId + " message_id=" + messageId);
        } catch (SecurityException error) {
            Log.d(TAG, "message_notification_post_failed reason=security_exception event_id=" + eventId);
        } catch (RuntimeException error) {
            Log.d(TAG, "message_notification_post_failed reason=runtime_exception event_id=" + eventId);
        }
    }

    private Notification messageNotification(int conversationId, int messageId, String sender) {
        Intent openIntent = new Intent(this, MainActivity.class)
                .setAction(ACTION_OPEN_CONVERSATION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("conversation_id", conversationId)
                .putExtra("message_id", messageId)
                .putExtra("friend_email", sender)
                .putExtra("source", "message_notification");
        // The same modulo sets the request code, so message 12345 uses 44545. Under
        // FLAG_UPDATE_CURRENT, a later message that shares those digits puts its own extras into
        // the pending intent.
        PendingIntent openPending = PendingIntent.getActivity(
                this, 44200 + Math.abs(messageId % 1000), openIntent, pendingFlags());
        String who = sender == null || sender.isEmpty() ? "контакта" : sender;
        return new NotificationCompat.Builder(this, CHANNEL_MESSAGES)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Новое сообщение shalCord")
                .setContentText("Новое сообщение от " + who)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(openPending)
                .build();
    }

    /**
     * NEW_TASK is required to start an activity from a service context. SINGLE_TOP with CLEAR_TOP
     * brings an existing MainActivity to the front instead of stacking a new one.
     */
    private Intent callIntent(String action, String callId, String roomId, String caller, String callee, String mode) {
        return new Intent(this, MainActivity.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_CALL_ID, callId)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_CALLER_EMAIL, caller)
                .putExtra(EXTRA_CALLEE_EMAIL, callee)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_SOURCE, "product_wss_event");
    }

    private void launchCallActivity(Intent source, String action) {
        // With no source intent, the ids are empty and the mode is "direct". A missing extra still
        // passes through as null.
        startActivity(callIntent(
                action,
                source == null ? "" : source.getStringExtra(EXTRA_CALL_ID),
                source == null ? "" : source.getStringExtra(EXTRA_ROOM_ID),
                source == null ? "" : source.getStringExtra(EXTRA_CALLER_EMAIL),
                source == null ? "" : source.getStringExtra(EXTRA_CALLEE_EMAIL),
                source == null ? "direct" : source.getStringExtra(EXTRA_MODE)
        ));
    }

    private void declineInBackground(Intent intent) {
        // The notification is cancelled even when no call id is present; only the server call is
        // skipped in that case.
        String callId = intent == null ? "" : intent.getStringExtra(EXTRA_CALL_ID);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_INCOMING_ID);
        if (callId == null || callId.isEmpty()) return;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("failure_reason", "declined_by_callee")
                        .put("terminal_status", "declined_by_callee");
                // The call id is placed into the path as given, and the response body is ignored.
                voiceRequest("POST", "/api/shalcord/voice/calls/" + callId + "/end", body);
                Log.d(TAG, "background_decline_sent call_id=" + mask(callId));
            } catch (Exception error) {
                Log.d(TAG, "background_decline_failed call_id=" + mask(callId)
                        + " error=" + error.getClass().getSimpleName());
            }
        }).start();
    }

    /**
     * The request waits up to 12 s to connect and 30 s per read, and the bearer token is read
     * fresh from prefs for each call. Both callers run it on worker threads.
     */
    private JSONObject voiceRequest(String method, String path, JSONObject body) throws Exception {
        URL url = new URL(voiceApiBase() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("X-ShalCord-Client", clientLabel());
        connection.setRequestProperty("Authorization", "Bearer " + token());
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // A non-2xx reply is read from the error stream and parsed the same way, so a caller sees
        // it as a JSON object and not as an exception.
        InputStream stream = connection.getResponseCode() >= 200 && connection.getResponseCode() < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        try (InputStream in = stream) {
            byte[] buffer = new byte[8192];
            StringBuilder text = new StringBuilder();
            int read;
            // The null check covers getErrorStream returning nothing. An empty body yields an
            // empty JSONObject, and text that is not JSON makes the constructor throw to the
            // caller.
            while (in != null && (read = in.read(buffer)) >= 0) {
                text.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            }
            return text.length() > 0 ? new JSONObject(text.toString()) : new JSONObject();
        }
    }

    // The API root is the voice-lab URL without its "/voice-lab" suffix.
    private String voiceApiBase() {
        // Because marker must be greater than 0, a value that starts with "/voice-lab", or that
        // lacks it, is returned unchanged.
        String configured = ShalCordVoiceLabContext.VOICE_LAB_URL;
        int marker = configured.indexOf("/voice-lab");
        if (marker > 0) return configured.substring(0, marker);
        return configured;
    }

    private String token() {
        // A null value or missing prefs becomes an empty string, which ensureRealtime then rejects
        // as too short.
        String token = prefs == null ? "" : prefs.getString("token", "");
        return token == null ? "" : token;
    }

    private boolean isLabToken(String token) {
        // Tokens with these prefixes never open the realtime socket.
        return token != null && (token.startsWith("lab-token-") || token.startsWith("local-lab-"));
    }

    private String clientLabel() {
        // The label is sent on the socket and as a request header. It is the account email in
        // lowercase, or "product" when none is stored, passed through safeToken with "product" as
        // the fallback.
        String email = prefs == null ? "" : prefs.getString("account_email", "");
        if (email == null || email.isEmpty()) email = "product";
        return ShalCordVoiceLabContext.safeToken(email.toLowerCase(Locale.ROOT), "product");
    }

    private void stopIncomingAlert(String reason) {
        // This is called from onDestroy and from event handling, and the null guard covers any
        // call made before onCreate has created the controller.
        if (alertController != null) alertController.stop(reason);
    }

    private void createChannels() {
        // Creating a channel that already exists does not reset the importance a user has chosen.
        // Only the name and description are updated, so the settings here take full effect only
        // when a channel is first created.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel status = new NotificationChannel(
                CHANNEL_STATUS,
                "shalCord realtime",
                NotificationManager.IMPORTANCE_LOW
        );
        status.setDescription("Фоновая готовность shalCord к входящим звонкам");
        manager.createNotificationChannel(status);

        NotificationChannel incoming = new NotificationChannel(
                CHANNEL_INCOMING,
                "Входящие shalCord звонки",
                NotificationManager.IMPORTANCE_HIGH
        );
        incoming.setDescription("Входящие звонки shalCord");
        incoming.setShowBadge(true);
        incoming.enableVibration(true);
        incoming.setVibrationPattern(new long[]{0, 450, 250, 450});
        incoming.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(incoming);

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "Сообщения shalCord",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        messages.setDescription("Новые сообщения shalCord");
        messages.setShowBadge(true);
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(messages);
    }

    private static String safe(String value) {
        // Line breaks are replaced by spaces so that server or intent text cannot split one log
        // entry into several.
        if (value == null) return "";
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    private static String mask(String value) {
        // The first and last four characters are kept: "abcdefghij" becomes "abcd…ghij". Values of
        // 8 characters or fewer become "***", and null or empty becomes "none".
        if (value == null || value.isEmpty()) return "none";
        if (value.length() <= 8) return "***";
        return value.substring(0, 4) + "…" + value.substring(value.length() - 4);
    }
}
