/*
 * Puts the device into call audio mode, holds transient voice focus and picks the communication
 * output, then restores the saved mode when the call ends. setSpeakerEnabled calls beginCallAudio
 * itself, and endCallAudio undoes the route, focus and mode. On API 31 and later routing goes
 * through communication devices; below that only the speakerphone flag is toggled. routeLabel
 * reports the active route as a short label.
 */
package ru.obtavel.android.voice.nativewebrtc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public final class NativeAudioRouteController {
    /**
     * May be null if the service is unavailable; every public method then does nothing or returns
     * "unknown".
     */
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        // Focus changes are ignored.
    };
    /**
     * Built once and reused, so abandonAudioFocusRequest receives the same request that was
     * granted.
     */
    private AudioFocusRequest focusRequest;
    private int previousMode = AudioManager.MODE_NORMAL;
    /**
     * True from the first beginCallAudio until endCallAudio; it stops a repeated begin from saving
     * MODE_IN_COMMUNICATION as the mode to restore.
     */
    private boolean configured;

    public NativeAudioRouteController(Context context) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void beginCallAudio() {
        if (audioManager == null) {
            return;
        }
        if (!configured) {
            previousMode = audioManager.getMode();
            configured = true;
        }
        if (focusRequest == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        // The focus result is not checked, so the mode and route are set whether or not focus is
        // granted.
        audioManager.requestAudioFocus(focusRequest);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        preferBuiltInEarpieceForDefaultRoute();
    }

    private void preferBuiltInEarpieceForDefaultRoute() {
        if (audioManager == null || Build.VERSION.SDK_INT < 31) {
            return;
        }
        AudioDeviceInfo current = audioManager.getCommunicationDevice();
        if (current != null) {
            int type = current.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                return;
            }
        }
        for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
            // Keep a headset or earpiece route already in use; otherwise switch to the first built-in earpiece.
            if (device.getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                continue;
            }
            audioManager.setCommunicationDevice(device);
            return;
        }
    }

    /**
     * Returns the route label after the change, or "unknown" when no matching device exists or the
     * switch is refused.
     */
    public String setSpeakerEnabled(boolean enabled) {
        if (audioManager == null) {
            return "unknown";
        }
        beginCallAudio();
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo selected = null;
            // Enabling stops at the first built-in speaker, while disabling keeps scanning, so the
            // last earpiece in the list wins.
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (enabled && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    selected = device;
                    break;
                }
                if (!enabled && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    selected = device;
                }
            }
            // With no earpiece available, turning the speaker off clears the chosen device and
            // leaves the route to the system default.
            if (!enabled && selected == null) {
                audioManager.clearCommunicationDevice();
                return routeLabel();
            }
            if (selected == null) {
                return "unknown";
            }
            return audioManager.setCommunicationDevice(selected) ? routeLabel() : "unknown";
        }
        // Below API 31 only the speakerphone flag can be set.
        audioManager.setSpeakerphoneOn(enabled);
        return routeLabel();
    }

    public String routeLabel() {
        if (audioManager == null) {
            return "unknown";
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo current = audioManager.getCommunicationDevice();
            if (current == null) {
                return "default";
            }
            switch (current.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    return "speaker_on";
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    return "earpiece";
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return "bluetooth";
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    return "headset";
                default:
                    // Any other device type is reported as "device_" followed by its numeric type
                    // constant.
                    return "device_" + current.getType();
            }
        }
        // Below API 31 only the speaker state can be read, so every other route reports "default".
        return audioManager.isSpeakerphoneOn() ? "speaker_on" : "default";
    }

    public void endCallAudio() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            audioManager.clearCommunicationDevice();
        } else {
            audioManager.setSpeakerphoneOn(false);
        }
        // focusRequest is kept after the call ends and reused next time; the abandonAudioFocus
        // branch runs only if beginCallAudio never built a request.
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
        audioManager.setMode(previousMode);
        // Resetting the flag lets the next call save a fresh previous mode.
        configured = false;
    }
}
