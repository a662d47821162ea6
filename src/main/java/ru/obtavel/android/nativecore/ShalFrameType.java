/*
 * Frame types, each paired with its one-byte wire code.
 */
package ru.obtavel.android.nativecore;

public enum ShalFrameType {
    CONTROL_PING(0x01),
    CONTROL_ACK(0x02),
    STREAM_DATA(0x03),
    STREAM_CLOSE(0x04);

    private final int code;

    ShalFrameType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    /**
     * Linear search over the constants; any code that matches none of them, zero included, maps to
     * STREAM_CLOSE instead of failing.
     */
    public static ShalFrameType fromCode(int code) {
        for (ShalFrameType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return STREAM_CLOSE;
    }
}
