/*
 * Opens a TLS connection for a SecureShalTransportClientPlan through an SSLSocketFactory, which
 * defaults to the platform one. connect checks the plan and creates an unconnected socket. The
 * protector marks it before it connects. Then it connects with the timeout, limits TLS to 1.3,
 * turns on host-name checking and runs the handshake. Any failure after creation closes the socket
 * before the error leaves, so the caller gets either a connected socket or an exception.
 */
package ru.obtavel.android.nativecore;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PlatformTlsSecureShalTransportDialer implements SecureShalTransportTlsDialer {
    private final SSLSocketFactory socketFactory;

    public PlatformTlsSecureShalTransportDialer() {
        this((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    public PlatformTlsSecureShalTransportDialer(SSLSocketFactory socketFactory) {
        // A null factory falls back to the default, so socketFactory is never null afterwards.
        this.socketFactory = socketFactory == null ? (SSLSocketFactory) SSLSocketFactory.getDefault() : socketFactory;
    }

    @Override
    public Socket connect(
        SecureShalTransportClientPlan plan,
        SecureShalTransportSocketProtector protector,
        int timeoutMillis
    ) throws IOException {
        // Throws before any socket exists if the plan is missing or does not allow a bridge smoke
        // run.
        if (plan == null || !plan.bridgeSmokeAllowed()) {
            throw new IllegalArgumentException("secure_bridge_plan_required");
        }
        Socket socket = socketFactory.createSocket();
        // Protection is applied to the still unconnected socket. A null protector or a false
        // result closes the socket and fails with IOException.
        if (protector == null || !protector.protect(socket)) {
            closeQuietly(socket);
            throw new IOException("secure_protect_socket_required");
        }
        try {
            // The timeout bounds the handshake's reads too, so a silent peer cannot hold it.
            socket.setSoTimeout(timeoutMillis);
            socket.connect(new InetSocketAddress(plan.host(), plan.port()), timeoutMillis);
            // A factory that returns a socket that is not an SSLSocket skips the protocol,
            // host-check and handshake steps.
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                // Only TLS 1.3 is offered, so a server without it fails the handshake.
                sslSocket.setEnabledProtocols(new String[] { "TLSv1.3" });
                // Verify that the server certificate matches the requested host.
                SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(parameters);
                sslSocket.startHandshake();
            }
        } catch (IOException | RuntimeException error) {
            // The caller never gets a socket that failed to connect, so it is closed here.
            closeQuietly(socket);
            throw error;
        }
        return socket;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (Exception ignored) {
            // Best-effort cleanup only.
        }
    }
}
