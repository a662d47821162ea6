package ru.obtavel.android.nativecore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One envelope a frame: a four-byte big-endian body length, then the body in DataOutput form
 * (length-prefixed UTF strings, big-endian numbers): protocol name, version, sequence, nonce ref,
 * frame type, session id, flow id, service class. A validated envelope stays far below
 * MAX_ENVELOPE_SIZE; a declared length above it is refused before anything is read.
 */
public final class SecureShalTransportEnvelopeCodec {
    private SecureShalTransportEnvelopeCodec() {
    }

    public static void writeWire(OutputStream out, SecureShalTransportEnvelope envelope) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        data.writeUTF(envelope.protocolName());
        data.writeInt(envelope.version());
        data.writeLong(envelope.sequence());
        data.writeUTF(envelope.nonceRef());
        data.writeUTF(envelope.frame().frameType());
        data.writeUTF(envelope.frame().sessionId());
        data.writeUTF(envelope.frame().flowId());
        data.writeUTF(envelope.frame().serviceClass());
        DataOutputStream wire = new DataOutputStream(out);
        wire.writeInt(body.size());
        body.writeTo(wire);
        wire.flush();
    }

    /**
     * Reads exactly one frame, so the stream stays at the next one. The envelope's constructor
     * validates, so a bad field throws IllegalArgumentException.
     */
    public static SecureShalTransportEnvelope readWire(InputStream in) throws IOException {
        DataInputStream wire = new DataInputStream(in);
        int length = wire.readInt();
        if (length <= 0 || length > SecureShalTransportEnvelope.MAX_ENVELOPE_SIZE) {
            throw new IOException("secure_shaltransport_envelope_size_invalid");
        }
        byte[] body = new byte[length];
        wire.readFully(body);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
        return new SecureShalTransportEnvelope(
            data.readUTF(),
            data.readInt(),
            data.readLong(),
            data.readUTF(),
            new SecureShalTransportFrameMetadata(data.readUTF(), data.readUTF(), data.readUTF(), data.readUTF())
        );
    }
}
