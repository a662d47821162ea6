/*
 * Tests SecureShalTransportEnvelopeCodec's length-prefixed wire reads and the field checks in
 * SecureShalTransportEnvelope's constructors, matching exception types and messages.
 */
package ru.obtavel.android.nativecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class SecureShalTransportEnvelopeCodecTest {
    private static SecureShalTransportFrameMetadata frame(String type) {
        return new SecureShalTransportFrameMetadata(type, "session_1", "flow_1", "general_web");
    }

    @Test
    public void codecRefusesOversizedTruncatedAndInvalidFrames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A valid HELLO envelope, encoded once, gives bytes to truncate and corrupt below.
        SecureShalTransportEnvelopeCodec.writeWire(out, new SecureShalTransportEnvelope(1L, "nonce_1", frame("HELLO")));
        byte[] wire = out.toByteArray();

        byte[] oversized = {0, 0, 0x48, 0x01}; // 18433, one above MAX_ENVELOPE_SIZE
        // Only four bytes are present, so reading a body would end in EOF; the size message shows
        // the length is checked first.
        assertEquals("secure_shaltransport_envelope_size_invalid", assertThrows(IOException.class,
            () -> SecureShalTransportEnvelopeCodec.readWire(new ByteArrayInputStream(oversized))).getMessage());
        // Being one byte short of the declared length is expected to surface as EOFException, not
        // as a size or field error.
        assertThrows(EOFException.class,
            () -> SecureShalTransportEnvelopeCodec.readWire(new ByteArrayInputStream(Arrays.copyOf(wire, wire.length - 1))));
        // Length, then "shalTransport Secure v0" and the version: byte 40 ends the sequence.
        wire[40] = 0;
        // With the sequence's last byte zeroed, decoding gets past the framing and fails in the
        // envelope checks, as IllegalArgumentException.
        assertEquals("secure_shaltransport_sequence_invalid", assertThrows(IllegalArgumentException.class,
            () -> SecureShalTransportEnvelopeCodec.readWire(new ByteArrayInputStream(wire))).getMessage());
    }

    @Test
    public void envelopeRefusesBadFields() {
        // The five-argument constructor takes the protocol name and version, which the
        // three-argument one supplies. An unknown name, version 1, a nonce starting with an
        // underscore, frame type DATA and an empty session are each refused with their own
        // message.
        assertEquals("secure_shaltransport_protocol_invalid", assertThrows(IllegalArgumentException.class,
            () -> new SecureShalTransportEnvelope("other", 0, 1L, "nonce_1", frame("HELLO"))).getMessage());
        assertEquals("secure_version_mismatch", assertThrows(IllegalArgumentException.class,
            () -> new SecureShalTransportEnvelope(SecureShalTransportEnvelope.PROTOCOL_NAME, 1, 1L, "nonce_1", frame("HELLO"))).getMessage());
        assertEquals("secure_shaltransport_nonce_invalid", assertThrows(IllegalArgumentException.class,
            () -> new SecureShalTransportEnvelope(1L, "_nonce", frame("HELLO"))).getMessage());
        assertEquals("secure_shaltransport_frame_type_invalid", assertThrows(IllegalArgumentException.class,
            () -> new SecureShalTransportEnvelope(1L, "nonce_1", frame("DATA"))).getMessage());
        assertEquals("secure_shaltransport_session_invalid", assertThrows(IllegalArgumentException.class,
            () -> new SecureShalTransportEnvelope(1L, "nonce_1", new SecureShalTransportFrameMetadata("HELLO", "", "flow_1", "general_web"))).getMessage());
    }
}
