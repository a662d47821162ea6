/*
 * Checks ShalFrameCodec's framing of a type byte and a two-byte big-endian payload length, a round
 * trip, and refusal of bad input.
 */
package ru.obtavel.android.nativecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ShalFrameCodecTest {
    @Test
    public void encodesBigEndianLengthAndDecodesBack() {
        byte[] payload = new byte[300];
        payload[299] = 7;
        byte[] wire = ShalFrameCodec.encode(new ShalFrame(ShalFrameType.STREAM_DATA, payload));
        // 300 is 0x012C, so bytes 1 and 2 hold 0x01 and 0x2C after type byte 0x03 for STREAM_DATA.
        assertEquals(0x03, wire[0]);
        assertEquals(0x01, wire[1]);
        assertEquals(0x2C, wire[2]);
        ShalFrame back = ShalFrameCodec.decode(wire);
        assertEquals(ShalFrameType.STREAM_DATA, back.type());
        assertArrayEquals(payload, back.payloadCopy());
    }

    @Test
    public void refusesShortAndTooLongInput() {
        // Under three bytes there is no header; a length of 5 with one byte present, or 0x4001
        // with none, is invalid.
        assertEquals("frame_header_missing",
                assertThrows(IllegalArgumentException.class, () -> ShalFrameCodec.decode(new byte[]{1, 0})).getMessage());
        assertEquals("frame_length_invalid",
                assertThrows(IllegalArgumentException.class, () -> ShalFrameCodec.decode(new byte[]{3, 0, 5, 1})).getMessage());
        assertEquals("frame_length_invalid",
                assertThrows(IllegalArgumentException.class, () -> ShalFrameCodec.decode(new byte[]{3, (byte) 0x40, 1})).getMessage());
    }
}
