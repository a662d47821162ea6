/*
 * Runs a three-step smoke exchange over a socket from a SecureShalTransportTlsDialer and reports
 * it as a SecureShalTransportBridgeResult. It sends HELLO and expects HELLO_ACK, sends REQUEST and
 * expects RESPONSE, then sends CLOSE, counting frames sent and received along the way. Every
 * outcome is returned as a result rather than thrown, a missing dialer and a bad plan included.
 * Once a socket exists it is closed on every path.
 */
package ru.obtavel.android.nativecore;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class SecureShalTransportBridgeClient {
    private final SecureShalTransportTlsDialer dialer;
    private final int timeoutMillis;

    public SecureShalTransportBridgeClient(SecureShalTransportTlsDialer dialer) {
        this(dialer, 5000);
    }

    public SecureShalTransportBridgeClient(SecureShalTransportTlsDialer dialer, int timeoutMillis) {
        this.dialer = dialer;
        // A zero or negative timeout falls back to 5000 ms, the same value as the one-argument
        // constructor.
        this.timeoutMillis = timeoutMillis > 0 ? timeoutMillis : 5000;
    }

    public SecureShalTransportBridgeResult runSmoke(
        SecureShalTransportClientPlan plan,
        SecureShalTransportSocketProtector protector
    ) {
        // The reason list starts with two fixed codes and grows as steps succeed. Each result
        // copies the list as it stands when that result is built.
        List<String> reasons = new ArrayList<String>();
        reasons.add("secure_platform_tls_debug_bridge");
        reasons.add("secure_no_payload_logging_required");
        Socket socket = null;
        // sent and received record how far the exchange got, so a failure result shows the last
        // completed step, e.g. sent 2 and received 1 if reading the RESPONSE fails.
        int sent = 0;
        int received = 0;
        boolean bridgeReady = false;
        boolean protectedUsed = false;
        try {
            if (dialer == null) {
                throw new IllegalStateException("secure_bridge_dialer_missing");
            }
            if (plan == null || !plan.bridgeSmokeAllowed()) {
                throw new IllegalArgumentException("secure_bridge_plan_required");
            }
            // Record the protection outcome while the dialer protects the socket.
            socket = dialer.connect(plan, candidate -> {
                // Adds the protect reason code only when protection succeeds. On a false return,
                // PlatformTlsSecureShalTransportDialer throws IOException instead of connecting.
                boolean protectedSocket = protector != null && protector.protect(candidate);
                if (protectedSocket) {
                    reasons.add("secure_protect_socket_required");
                }
                return protectedSocket;
            }, timeoutMillis);
            // Set only after connect returns, so any failure in the dialer reports
            // protectedSocketUsed false.
            protectedUsed = true;
            // A peer that never replies fails the read below after the timeout instead of
            // blocking it for good.
            socket.setSoTimeout(timeoutMillis);
            writeEnvelope(socket, new SecureShalTransportEnvelope(
                1L,
                "nonce_android_bridge_1",
                new SecureShalTransportFrameMetadata(
                    "HELLO",
                    plan.sessionId(),
                    plan.flowId(),
                    "general_web"
                )
            ));
            sent = 1;
            // Blocks until the peer's reply frame is decoded, the read fails or it times out.
            SecureShalTransportEnvelope helloAck = SecureShalTransportEnvelopeCodec.readWire(socket.getInputStream());
            received = 1;
            // Any other frame type ends the run as a failure with sent 1 and received 1.
            if (!"HELLO_ACK".equals(helloAck.frame().frameType())) {
                throw new IOException("secure_bridge_unexpected_hello_ack");
            }
            writeEnvelope(socket, new SecureShalTransportEnvelope(
                2L,
                "nonce_android_bridge_2",
                new SecureShalTransportFrameMetadata(
                    "REQUEST",
                    plan.sessionId(),
                    plan.flowId(),
                    "general_web"
                )
            ));
            sent = 2;
            SecureShalTransportEnvelope response = SecureShalTransportEnvelopeCodec.readWire(socket.getInputStream());
            received = 2;
            // A wrong reply here fails the run with sent 2 and received 2.
            if (!"RESPONSE".equals(response.frame().frameType())) {
                throw new IOException("secure_bridge_unexpected_response");
            }
            writeEnvelope(socket, new SecureShalTransportEnvelope(
                3L,
                "nonce_android_bridge_3",
                new SecureShalTransportFrameMetadata(
                    "CLOSE",
                    plan.sessionId(),
                    plan.flowId(),
                    "general_web"
                )
            ));
            // CLOSE gets no reply, and the run counts as passed once the frame is written.
            sent = 3;
            reasons.add("secure_ready_for_bridge_smoke");
            bridgeReady = true;
            // Arguments in order: pass, bridgeOnly, strictNativeProofSatisfied false,
            // protectedUsed, the two counts, cleanup true, reasons, and an empty error class.
            return new SecureShalTransportBridgeResult(
                true,
                true,
                false,
                protectedUsed,
                sent,
                received,
                true,
                reasons,
                ""
            );
        } catch (Exception error) {
            // Keeps bridgeOnly true and reports the exception's simple class name, e.g.
            // SocketTimeoutException when the peer stays silent. bridgeReady is set only just
            // before the success return, so the cleanup flag reported here is false.
            return new SecureShalTransportBridgeResult(
                false,
                true,
                false,
                protectedUsed,
                sent,
                received,
                bridgeReady,
                reasons,
                error.getClass().getSimpleName()
            );
        } finally {
            // Runs after both returns. A close error is ignored and does not change the returned
            // result.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                    // Best-effort lifecycle cleanup only.
                }
            }
        }
    }

    /**
     * Encodes the envelope directly onto the socket's output stream through
     * SecureShalTransportEnvelopeCodec.
     */
    private static void writeEnvelope(Socket socket, SecureShalTransportEnvelope envelope) throws IOException {
        SecureShalTransportEnvelopeCodec.writeWire(socket.getOutputStream(), envelope);
    }
}
