/*
 * Plays the default ringtone on a loop and runs a repeating vibration for an incoming call until
 * stop. Both methods are synchronized on the instance, and start first stops any alert already
 * playing, so each instance holds at most one ringtone and one vibration at a time.
 */
package ru.obtavel.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Rings and vibrates for one incoming call from start until stop. stop may be called any number of
 * times.
 */
final class ShalCordIncomingCallAlertController {
    private static final String TAG = "ShalCordCallAlert";
    /**
     * The waveform starts at once, vibrates 450 ms, pauses 250 ms, then vibrates 450 ms; start
     * repeats it from index 0.
     */
    private static final long[] VIBRATION_PATTERN = new long[]{0, 450, 250, 450};

    private final Context context;
    private Ringtone ringtone;
    private Vibrator vibrator;

    ShalCordIncomingCallAlertController(Context context) {
        // Keeps only the application context, so the controller does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    synchronized void start(String callId) {
        stop("restart");
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // getRingtone can return null, in which case the alert only vibrates.
        if (ringtone != null) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
            ringtone.setLooping(true);
            ringtone.play();
        }
        vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0));
        }
        Log.d(TAG, "incoming_alert_started ringtone=" + (ringtone != null) + " vibrator=" + (vibrator != null));
    }

    synchronized void stop(String reason) {
        // Returns before logging, so repeated stops after the first one leave no log line.
        if (ringtone == null && vibrator == null) {
            return;
        }
        if (ringtone != null) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        ringtone = null;
        vibrator = null;
        Log.d(TAG, "incoming_alert_stopped reason=" + reason);
    }
}
