/*
 * Lifecycle states of a native call, from idle through ringing, connecting and connected to ended
 * or failed.
 */
package ru.obtavel.android.voice.nativewebrtc;

public enum NativeCallState {
    IDLE,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    CONNECTING,
    CONNECTED,
    ENDING,
    ENDED,
    FAILED
}
