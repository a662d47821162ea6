// Stand-in for org.webrtc.SessionDescription of the Android library, converted to and from webrtc-java's.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        /**
         * The Android library's Type also has PRANSWER and ROLLBACK.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    static SessionDescription from(RTCSessionDescription source) {
        return source == null ? null : new SessionDescription(Type.valueOf(source.sdpType.name()), source.sdp);
    }

    RTCSessionDescription toNative() {
        return new RTCSessionDescription(RTCSdpType.valueOf(type.name()), description);
    }
}
