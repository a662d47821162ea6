/*
 * Runs a local SOCKS5 server that carries each CONNECT session over one Cronet bidirectional POST
 * stream to an edge endpoint, and answers SOCKS UDP datagrams to port 53 by posting the DNS
 * message to a separate DNS endpoint. start binds the listener and launches the accept thread, and
 * each accepted client is handled on acceptExecutor, where the handshake chooses TCP relay or UDP
 * association. The Cronet engine is built lazily on the first request and shared by all streams
 * until close shuts it down, along with the sockets and both executors. Tunnel bytes use a small
 * framing format that CronetTunnelStream builds on write and parses on read, while the counters
 * and lastErrorClass are shared across threads and read by safeStatus.
 */
package ru.obtavel.android;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.QuicOptions;
import org.chromium.net.UrlResponseInfo;

import ru.obtavel.android.CronetH2LabLifecycle.EngineGeneration;
import ru.obtavel.android.LiveRouteControlPlane.RouteTrafficProfile;

final class CronetH2TunnelBridge implements Closeable {
    /**
     * Connect, DNS and echo paths for the HTTP/2 and HTTP/3 variants; dnsUrlFromConnectUrl maps
     * the H3 connect path to the H3 DNS path and any other path to the default DNS path.
     */
    static final String DEFAULT_CONNECT_PATH = "/_shal_lab/cronet-h2/connect";
    static final String DEFAULT_DNS_PATH = "/_shal_lab/cronet-h2/dns";
    static final String DEFAULT_ECHO_PATH = "/_shal_lab/cronet-h2/echo";
    static final String H3_CONNECT_PATH = "/_shal_lab/cronet-h3/connect";
    static final String H3_DNS_PATH = "/_shal_lab/cronet-h3/dns";
    static final String H3_ECHO_PATH = "/_shal_lab/cronet-h3/echo";

    /**
     * CONNECT_TIMEOUT_MS bounds both the CONNECT frame write and the wait for the edge's OK frame
     * in CronetTunnelStream.open; DNS_TIMEOUT_MS bounds a whole DNS request.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int DNS_TIMEOUT_MS = 8_000;
    /**
     * Upper bound on one frame's payload: frame() clamps outgoing lengths to it and parseIncoming
     * fails the stream on any incoming length above it.
     */
    private static final int MAX_FRAME_PAYLOAD = 1_048_576;
    /**
     * Size of the socket read buffer, of the edge-to-socket copy buffer and of the direct buffer
     * handed to each Cronet read.
     */
    private static final int RELAY_BUFFER_BYTES = 16_384;
    /**
     * Applied to each accepted socket so a client that stalls mid-handshake is dropped; it is
     * reset to 0 once a session is established.
     */
    private static final int SOCKS_HANDSHAKE_TIMEOUT_MS = 30_000;

    /**
     * Written as the third frame byte and required to match on every parsed frame.
     */
    private static final byte FRAME_VERSION = 1;

    /**
     * CONNECT, DATA and CLOSE are sent by this side; handleFrame acts on OK, DATA, CLOSE and ERROR
     * and ignores any other type.
     */
    private static final byte FRAME_CONNECT = 2;
    private static final byte FRAME_DATA = 3;
    private static final byte FRAME_CLOSE = 4;
    private static final byte FRAME_ERROR = 5;
    private static final byte FRAME_OK = 6;

    private final Context appContext;
    private final String routeId;
    private final String endpointUrl;
    /**
     * Supplies the engine's user agent and decides whether the lab headers are added to each
     * stream.
     */
    private final LiveRouteControlPlane.RouteTrafficProfile trafficProfile;
    private final String dnsEndpointUrl;
    private final boolean http3QuicEnabled;
    private final String transportFamily;

    /**
     * Gates the accept, relay, upload and UDP loops; it is set only after the listener is bound
     * and cleared first in close.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Cumulative over the bridge's lifetime and shared by all sessions; bytesUp and bytesDown are
     * totals across sessions, so the per-session close log prints running totals, not one
     * session's bytes.
     */
    private final AtomicLong tcpConnectCount = new AtomicLong(0);
    private final AtomicLong tcpConnectOkCount = new AtomicLong(0);
    private final AtomicLong tcpConnectErrorCount = new AtomicLong(0);
    private final AtomicLong udpAssocCount = new AtomicLong(0);
    private final AtomicLong dnsQueryCount = new AtomicLong(0);
    private final AtomicLong dnsOkCount = new AtomicLong(0);
    private final AtomicLong dnsErrorCount = new AtomicLong(0);
    private final AtomicLong bytesUp = new AtomicLong(0);
    private final AtomicLong bytesDown = new AtomicLong(0);
    /**
     * Starts at 1, so the first request id ends in "-1".
     */
    private final AtomicLong requestCounter = new AtomicLong(1);

    private final int requestedPort;
    /**
     * Elapsed-realtime milliseconds at construction, used as the prefix of every request id and in
     * log lines.
     */
    private final String bridgeSessionId;
    /**
     * Both pools create daemon threads so idle workers do not keep the process alive; close calls
     * shutdownNow on both.
     */
    private final ExecutorService acceptExecutor;
    private final ExecutorService cronetExecutor;

    /**
     * Written in start and ensureUdpRelay; the listener and relay are closed in close to unblock
     * their blocking accept and receive calls.
     */
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private DatagramSocket udpRelay;
    private Thread udpThread;

    /**
     * Guarded by the instance lock through the synchronized engine(), engineGenerationSnapshot()
     * and close().
     */
    private CronetEngine engine;
    private CronetH2LabLifecycle.EngineGeneration engineGeneration;
    /**
     * Volatile because accept, session, relay and UDP threads all overwrite it and safeStatus
     * reads it.
     */
    private volatile String lastErrorClass = "none";
    /**
     * Stays 0 until start reads back the bound port.
     */
    private volatile int localPort;

    /**
     * Same as the full constructor with HTTP/3 disabled.
     */
    CronetH2TunnelBridge(Context context, String routeId, String endpointUrl, int localPort) {
        this(context, routeId, endpointUrl, localPort, false);
    }

    /**
     * Resolves the traffic profile and DNS endpoint from LiveRouteControlPlane, passing a DNS URL
     * derived from the connect URL for it to use; no socket or engine is created here.
     */
    CronetH2TunnelBridge(
        Context context,
        String routeId,
        String endpointUrl,
        int localPort,
        boolean http3QuicEnabled
    ) {
        // Holds the application context rather than the caller's context, since the bridge
        // outlives the calling component.
        this.appContext = context.getApplicationContext();
        this.routeId = safeLabel(routeId, "node2-cronet-h2-bidi-lab");
        this.endpointUrl = endpointUrl;
        this.trafficProfile = LiveRouteControlPlane.trafficProfileForRoute(
            appContext,
            this.routeId,
            http3QuicEnabled
        );
        this.dnsEndpointUrl = LiveRouteControlPlane.dnsUrlForRoute(
            appContext,
            this.routeId,
            endpointUrl,
            dnsUrlFromConnectUrl(endpointUrl)
        );
        this.http3QuicEnabled = http3QuicEnabled;
        // Used only as a label in log lines.
        this.transportFamily = http3QuicEnabled ? "cronet_h3_quic" : "cronet_h2_bidi";
        // A port of 0 or below falls back to the configured default, so passing 0 does not request
        // an ephemeral port.
        this.requestedPort = localPort > 0 ? localPort : ProtocolRunnerConfig.CRONET_H2_BIDI_LAB_SOCKS_PORT;
        this.bridgeSessionId = String.valueOf(SystemClock.elapsedRealtime());
        this.acceptExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "shalpin-cronet-h2-socks");
            thread.setDaemon(true);
            return thread;
        });
        this.cronetExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "shalpin-cronet-h2-stream");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Returns at once while already running; otherwise binds the listener, records the port and
     * starts the accept thread, leaving the Cronet engine uncreated until the first request.
     */
    synchronized void start() throws IOException {
        if (running.get()) {
            return;
        }
        serverSocket = new ServerSocket();
        // Address reuse only takes effect when set before bind.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("", requestedPort));
        localPort = serverSocket.getLocalPort();
        // Set before the accept thread starts so acceptLoop's condition holds on its first check.
        running.set(true);
        acceptThread = new Thread(this::acceptLoop, "shalpin-cronet-h2-socks-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        AppDiagnosticsLogger.log(
            appContext,
            "cronet_h2_bridge.local_bridge_ready"
                + " route_id=" + routeId
                + " transport_family=" + transportFamily
                + " socks_port=" + localPort
                + " endpoint_class=" + endpointClass(endpointUrl)
                + " dns_endpoint_class=" + endpointClass(dnsEndpointUrl)
                + " http3_quic_enabled=" + http3QuicEnabled
                + " cronet_engine_mode=lazy"
                + " bridge_session_id=" + safeLabel(bridgeSessionId, "none")
                + " dataplane_engine_created=false"
                + " pre_tun_echo_engine_reused=false"
                + " payload_logging=false"
        );
    }

    int localPort() {
        return localPort;
    }

    boolean isRunning() {
        return running.get();
    }

    /**
     * Reports counters and state without payload data; the engine generation reads as 0 until the
     * first request has built the engine.
     */
    String safeStatus() {
        EngineGeneration generation = engineGeneration;
        return "running=" + running.get()
            + " local_socks_port=" + localPort
            + " tcp_connect_count=" + tcpConnectCount.get()
            + " tcp_connect_ok=" + tcpConnectOkCount.get()
            + " tcp_connect_error=" + tcpConnectErrorCount.get()
            + " udp_assoc_count=" + udpAssocCount.get()
            + " dns_query_count=" + dnsQueryCount.get()
            + " dns_ok=" + dnsOkCount.get()
            + " dns_error=" + dnsErrorCount.get()
            + " bytes_up=" + bytesUp.get()
            + " bytes_down=" + bytesDown.get()
            + " cronet_engine_generation=" + (generation == null ? 0L : generation.generation)
            + " bridge_session_id=" + safeLabel(bridgeSessionId, "none")
            + " http3_quic_enabled=" + http3QuicEnabled
            + " last_error_class=" + safeLabel(lastErrorClass, "none")
            + " payload_logging=false";
    }

    @Override
    public synchronized void close() {
        running.set(false);
        closeQuietly(serverSocket);
        closeQuietly(udpRelay);
        acceptExecutor.shutdownNow();
        cronetExecutor.shutdownNow();
        EngineGeneration closingGeneration = engineGeneration;
        CronetEngine closingEngine = engine;
        if (closingEngine != null) {
            try {
                closingEngine.shutdown();
            } catch (Exception ignored) {
            }
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.engine_destroyed"
                    + " route_id=" + routeId
                    + " transport_family=cronet_h2_bidi"
                    + " cronet_engine_generation="
                    + (closingGeneration == null ? 0L : closingGeneration.generation)
                    + " bridge_session_id=" + safeLabel(bridgeSessionId, "none")
                    + " reason=bridge_close"
                    + " payload_logging=false"
            );
            engine = null;
            engineGeneration = null;
        }
        // Logged last so the final status includes every counter update made before close.
        AppDiagnosticsLogger.log(appContext, "cronet_h2_bridge.stopped " + safeStatus());
    }

    /**
     * Each accepted client gets the handshake timeout and is handed to acceptExecutor, so the loop
     * returns to accept at once. An accept error while running is logged and the loop continues;
     * after close, accept throws and the loop ends because running is false.
     */
    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket socket = serverSocket.accept();
                // Disables Nagle batching so small interactive writes are sent without delay.
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(SOCKS_HANDSHAKE_TIMEOUT_MS);
                acceptExecutor.execute(() -> handleSocksClient(socket));
            } catch (Exception error) {
                if (running.get()) {
                    lastErrorClass = errorClass(error);
                    AppDiagnosticsLogger.log(
                        appContext,
                        "cronet_h2_bridge.accept_error"
                            + " error_class=" + safeLabel(lastErrorClass, "unknown")
                            + " payload_logging=false"
                    );
                }
            }
        }
    }

    /**
     * try-with-resources closes the client socket on every exit path, including a failed hello.
     * CONNECT (0x01) and UDP ASSOCIATE (0x03) are served; any other command, such as BIND, gets
     * reply code 0x07 (command not supported). commandClass stays "unknown" in the error log when
     * the failure happens before the request is parsed.
     */
    private void handleSocksClient(Socket socket) {
        long sessionStartMs = SystemClock.elapsedRealtime();
        String commandClass = "unknown";
        try (Socket closable = socket) {
            InputStream input = closable.getInputStream();
            OutputStream output = closable.getOutputStream();
            if (!readSocksHello(input, output)) {
                return;
            }
            SocksRequest request = readSocksRequest(input);
            commandClass = request.commandClass();
            if (request.command == 0x01) {
                handleTcpConnect(closable, input, output, request, sessionStartMs);
                return;
            }
            if (request.command == 0x03) {
                handleUdpAssociate(closable, input, output, sessionStartMs);
                return;
            }
            writeSocksFailure(output, 0x07);
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.socks_unsupported"
                    + " command_class=" + commandClass
                    + " payload_logging=false"
            );
        } catch (Exception error) {
            lastErrorClass = errorClass(error);
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.socks_error"
                    + " command_class=" + commandClass
                    + " error_class=" + safeLabel(lastErrorClass, "unknown")
                    + " payload_logging=false"
            );
        }
    }

    /**
     * Builds the engine on first use, opens one tunnel stream for the target and, if the edge does
     * not confirm within CONNECT_TIMEOUT_MS, answers reply code 0x05 (connection refused). On
     * success it answers the client, starts a thread for edge-to-client bytes and runs the
     * client-to-edge loop on the calling thread until EOF, write failure or shutdown.
     */
    private void handleTcpConnect(
        Socket socket,
        InputStream socksInput,
        OutputStream socksOutput,
        SocksRequest request,
        long sessionStartMs
    ) throws IOException, InterruptedException {
        tcpConnectCount.incrementAndGet();
        CronetEngine activeEngine = engine();
        // Read after engine() so the snapshot carries the generation of the engine just obtained.
        EngineGeneration generationSnapshot = engineGenerationSnapshot();
        String requestId = nextRequestId("connect");
        CronetTunnelStream stream = new CronetTunnelStream(
            activeEngine,
            cronetExecutor,
            endpointUrl,
            request.host,
            request.port,
            generationSnapshot,
            requestId,
            trafficProfile
        );
        boolean connected = stream.open(CONNECT_TIMEOUT_MS);
        if (!connected) {
            tcpConnectErrorCount.incrementAndGet();
            writeSocksFailure(socksOutput, 0x05);
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.edge_connect_fail"
                    + " cronet_request_id=" + safeLabel(stream.requestId(), "none")
                    + " cronet_engine_generation=" + stream.engineGeneration()
                    + " target_class=" + request.targetClass()
                    + " port_class=" + portClass(request.port)
                    + " error_class=" + stream.errorClass()
                    + " payload_logging=false"
            );
            // Cancels the Cronet stream so it does not stay open after the client has been
            // refused.
            stream.close();
            return;
        }
        tcpConnectOkCount.incrementAndGet();
        writeSocksSuccess(socksOutput, 0);
        // Without this, the 30 s handshake timeout would make an idle established session's read
        // throw SocketTimeoutException.
        socket.setSoTimeout(0);
        AppDiagnosticsLogger.log(
            appContext,
            "cronet_h2_bridge.edge_connect_ok"
                + " cronet_request_id=" + safeLabel(stream.requestId(), "none")
                + " cronet_engine_generation=" + stream.engineGeneration()
                + " target_class=" + request.targetClass()
                + " port_class=" + portClass(request.port)
                + " established_socket_timeout_ms=0"
                + " payload_logging=false"
        );
        // The downstream thread closes the socket when the edge ends the stream, which in turn
        // ends this thread's blocking read.
        Thread down = new Thread(() -> relayStreamToSocket(stream, socket), "shalpin-cronet-h2-down");
        down.setDaemon(true);
        down.start();
        byte[] buffer = new byte[RELAY_BUFFER_BYTES];
        try {
            while (running.get()) {
                // Blocks until the client sends data, half-closes or the socket is closed by the
                // downstream thread.
                int read = socksInput.read(buffer);
                if (read < 0) {
                    // The client only half-closed: its end goes up, and the reply keeps flowing down
                    // until the edge ends the stream.
                    stream.finishUpload();
                    down.join();
                    break;
                }
                // A zero-byte read carries no data; the loop checks running again.
                if (read <= 0) {
                    continue;
                }
                bytesUp.addAndGet(read);
                // Waits up to 15 s for the previous Cronet write to complete; false on timeout or
                // stream failure ends the upload.
                if (!stream.writeData(buffer, read, 15_000)) {
                    break;
                }
            }
        } finally {
            // finishUpload sends CLOSE only once, so this is a no-op after the half-close path.
            // Closing the socket before cancelling the stream stops the downstream thread's
            // writes.
            stream.finishUpload();
            closeQuietly(socket);
            stream.close();
            long totalMs = SystemClock.elapsedRealtime() - sessionStartMs;
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.tcp_session_closed"
                    + " cronet_request_id=" + safeLabel(stream.requestId(), "none")
                    + " cronet_engine_generation=" + stream.engineGeneration()
                    + " target_class=" + request.targetClass()
                    + " port_class=" + portClass(request.port)
                    + " duration_ms=" + totalMs
                    + " bytes_up=" + bytesUp.get()
                    + " bytes_down=" + bytesDown.get()
                    + " payload_logging=false"
            );
        }
    }

    /**
     * readData returns 0 when its 30 s poll finds nothing, so the loop re-checks running, and -1
     * on the end marker, which ends the relay. Each chunk is flushed at once. The finally closes
     * the socket so the upload side's read fails and that side runs its own cleanup.
     */
    private void relayStreamToSocket(CronetTunnelStream stream, Socket socket) {
        try {
            OutputStream output = socket.getOutputStream();
            byte[] buffer = new byte[RELAY_BUFFER_BYTES];
            while (running.get()) {
                int read = stream.readData(buffer, 30_000);
                if (read < 0) {
                    return;
                }
                if (read > 0) {
                    output.write(buffer, 0, read);
                    output.flush();
                    bytesDown.addAndGet(read);
                }
            }
        } catch (Exception error) {
            lastErrorClass = errorClass(error);
        } finally {
            closeQuietly(socket);
        }
    }

    private void handleUdpAssociate(
        Socket controlSocket,
        InputStream input,
        OutputStream output,
        long sessionStartMs
    ) throws IOException {
        udpAssocCount.incrementAndGet();
        ensureUdpRelay();
        writeSocksUdpAssociateSuccess(output, udpRelay.getLocalPort());
        // Clears the handshake timeout so a silent control connection is not dropped after 30 s.
        controlSocket.setSoTimeout(0);
        AppDiagnosticsLogger.log(
            appContext,
            "cronet_h2_bridge.udp_assoc_ready"
                + " udp_port=" + udpRelay.getLocalPort()
                + " mode=dns_tcp_conversion_only"
                + " established_socket_timeout_ms=0"
                + " payload_logging=false"
        );
        // The association lives as long as the control connection stays open.
        try {
            while (running.get()) {
                int read = input.read();
                if (read < 0) {
                    break;
                }
            }
        } catch (Exception ignored) {
        } finally {
            long totalMs = SystemClock.elapsedRealtime() - sessionStartMs;
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.udp_assoc_closed"
                    + " duration_ms=" + totalMs
                    + " payload_logging=false"
            );
            closeQuietly(controlSocket);
        }
    }

    /**
     * Synchronized so concurrent associations create a single relay; it is rebuilt only when
     * absent or closed, on an ephemeral port (0), with one thread serving it.
     */
    private synchronized void ensureUdpRelay() throws IOException {
        if (udpRelay != null && !udpRelay.isClosed()) {
            return;
        }
        udpRelay = new DatagramSocket(new InetSocketAddress("", 0));
        udpThread = new Thread(this::udpRelayLoop, "shalpin-cronet-h2-udp-dns");
        udpThread.setDaemon(true);
        udpThread.start();
    }

    /**
     * Reuses one 4096-byte buffer; parse copies the payload out before the next receive. Packets
     * are handled one at a time on this thread, so each waits for the previous DNS request, which
     * may take up to DNS_TIMEOUT_MS. Errors while running count as DNS errors and the loop
     * continues.
     */
    private void udpRelayLoop() {
        byte[] buffer = new byte[4096];
        while (running.get() && udpRelay != null && !udpRelay.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpRelay.receive(packet);
                handleUdpPacket(packet);
            } catch (Exception error) {
                if (running.get()) {
                    lastErrorClass = errorClass(error);
                    dnsErrorCount.incrementAndGet();
                    AppDiagnosticsLogger.log(
                        appContext,
                        "cronet_h2_bridge.udp_error"
                            + " error_class=" + safeLabel(lastErrorClass, "unknown")
                            + " payload_logging=false"
                    );
                }
            }
        }
    }

    /**
     * A datagram that fails to parse, including any with a non-zero fragment byte, counts as a DNS
     * error and is dropped without a reply. Port-53 payloads go to the DNS endpoint and the answer
     * is sent back to the datagram's source address and port.
     */
    private void handleUdpPacket(DatagramPacket packet) throws IOException, InterruptedException {
        SocksUdpPacket udp = SocksUdpPacket.parse(packet.getData(), packet.getOffset(), packet.getLength());
        if (udp == null) {
            dnsErrorCount.incrementAndGet();
            return;
        }
        // Only DNS datagrams are relayed, via the DNS endpoint.
        if (udp.port != 53) {
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.udp_unsupported"
                    + " port_class=" + portClass(udp.port)
                    + " payload_logging=false"
            );
            return;
        }
        dnsQueryCount.incrementAndGet();
        byte[] response = runDnsOverEndpoint(udp.payload);
        if (response == null || response.length == 0) {
            dnsErrorCount.incrementAndGet();
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.dns_tcp_fail"
                    + " target_class=" + udp.targetClass()
                    + " method=cronet_h2_dns_endpoint"
                    + " payload_logging=false"
            );
            return;
        }
        dnsOkCount.incrementAndGet();
        // Prepends a SOCKS UDP header naming the original destination, as a SOCKS client expects
        // on replies.
        byte[] out = udp.reply(response);
        DatagramPacket reply = new DatagramPacket(
            out,
            out.length,
            packet.getAddress(),
            packet.getPort()
        );
        udpRelay.send(reply);
        AppDiagnosticsLogger.log(
            appContext,
            "cronet_h2_bridge.dns_tcp_ok"
                + " target_class=" + udp.targetClass()
                + " method=cronet_h2_dns_endpoint"
                + " response_bytes=" + response.length
                + " payload_logging=false"
        );
    }

    /**
     * Accepts DNS messages of 1 to 4096 bytes and returns null outside that range. Each query is a
     * separate stream on the shared engine with its own request id, and the call blocks for at
     * most DNS_TIMEOUT_MS.
     */
    private byte[] runDnsOverEndpoint(byte[] dnsPayload) throws InterruptedException {
        if (dnsPayload == null || dnsPayload.length == 0 || dnsPayload.length > 4096) {
            return null;
        }
        CronetEngine activeEngine = engine();
        CronetDnsRequest request = new CronetDnsRequest(
            activeEngine,
            cronetExecutor,
            dnsEndpointUrl,
            dnsPayload,
            engineGenerationSnapshot(),
            nextRequestId("dns"),
            trafficProfile
        );
        return request.execute(DNS_TIMEOUT_MS);
    }

    /**
     * Synchronized so concurrent first requests build a single engine. The generation is taken
     * before building so log lines and headers can name it. HTTP/2 is always on, QUIC only for
     * HTTP/3 mode, and Brotli and the HTTP cache are disabled.
     */
    private synchronized CronetEngine engine() {
        if (engine == null) {
            engineGeneration = CronetH2LabLifecycle.nextGeneration("dataplane");
            if (http3QuicEnabled) {
                // Runs before the builder is created, since an assertion status set on the class
                // loader only affects classes not yet initialized.
                disableCronetMetricsAssertionsForH3();
            }
            CronetEngine.Builder builder = new CronetEngine.Builder(appContext)
                .enableHttp2(true)
                .enableQuic(http3QuicEnabled)
                .enableBrotli(false)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISABLED, 0);
            String userAgent = trafficProfile.userAgent(http3QuicEnabled);
            // A null or blank user agent leaves Cronet's default in place.
            if (userAgent != null && !userAgent.trim().isEmpty()) {
                builder.setUserAgent(userAgent);
            }
            if (http3QuicEnabled) {
                // QUIC hint and options are added only in HTTP/3 mode, both derived from the
                // connect endpoint's host.
                addQuicHint(builder, endpointUrl);
                setQuicOptions(builder, endpointUrl);
            }
            engine = builder.build();
            AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.engine_ready"
                    + " route_id=" + routeId
                    + " transport_family=" + transportFamily
                    + " " + engineGeneration.safeSummary()
                    + " http3_quic_enabled=" + http3QuicEnabled
                    + " create_mode=lazy"
                    + " cache_mode=disabled"
                    + " storage_path=none"
                    + " bridge_session_id=" + safeLabel(bridgeSessionId, "none")
                    + " created_after_local_bridge_ready=true"
                    + " pre_tun_echo_engine_reused=false"
                    + " payload_logging=false"
            );
        }
        return engine;
    }

    /**
     * A URL without an explicit port hints port 443 (getPort is -1 in that case), and the same
     * port is passed as both the server and alternate port. Any parse error or missing host skips
     * the hint.
     */
    private static void addQuicHint(CronetEngine.Builder builder, String endpointUrl) {
        try {
            URI uri = new URI(endpointUrl);
            String host = uri.getHost();
            int port = uri.getPort() > 0 ? uri.getPort() : 443;
            if (host == null || host.trim().isEmpty()) {
                return;
            }
            builder.addQuicHint(host, port, port);
        } catch (Exception ignored) {
        }
    }

    /**
     * Limits QUIC to the endpoint host, with 10 s crypto and pre-handshake idle timeouts, a 60 s
     * idle connection timeout and no retry without Alt-Svc on QUIC errors. A parse error or
     * missing host leaves Cronet's default options.
     */
    private static void setQuicOptions(CronetEngine.Builder builder, String endpointUrl) {
        try {
            URI uri = new URI(endpointUrl);
            String host = uri.getHost();
            if (host == null || host.trim().isEmpty()) {
                return;
            }
            QuicOptions.Builder quicOptions = QuicOptions.builder()
                .addAllowedQuicHost(host)
                .setInMemoryServerConfigsCacheSize(4)
                .retryWithoutAltSvcOnQuicErrors(false)
                .setCryptoHandshakeTimeoutSeconds(10L)
                .setPreCryptoHandshakeIdleTimeoutSeconds(10L)
                .setIdleConnectionTimeoutSeconds(60L);
            builder.setQuicOptions(quicOptions);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns off assertions for the Cronet metrics class and its implementation package through the
     * loader of CronetEngine; a null loader or any throwable leaves settings unchanged.
     */
    private static void disableCronetMetricsAssertionsForH3() {
        try {
            ClassLoader loader = CronetEngine.class.getClassLoader();
            if (loader == null) {
                return;
            }
            loader.setClassAssertionStatus("org.chromium.net.impl.CronetMetrics", false);
            loader.setPackageAssertionStatus("org.chromium.net.impl", false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the current generation or, before any engine exists, a generation-0 record with
     * purpose "dataplane" so headers and logs always have a value.
     */
    private synchronized EngineGeneration engineGenerationSnapshot() {
        if (engineGeneration == null) {
            return new EngineGeneration(
                0L,
                "none",
                "dataplane",
                0L,
                CronetH2LabLifecycle.processUptimeMs()
            );
        }
        return engineGeneration;
    }

    /**
     * Joins the sanitized session id, operation and counter, for example "12345-connect-7";
     * getAndIncrement keeps ids unique across threads.
     */
    private String nextRequestId(String operation) {
        long request = requestCounter.getAndIncrement();
        return safeLabel(bridgeSessionId, "bridge")
            + "-" + safeLabel(operation, "request")
            + "-" + request;
    }

    /**
     * Reads the version byte and method count and accepts 1 to 16 methods, which are read and
     * ignored. Every accepted hello gets 05 00 (no authentication). At EOF read returns -1, which
     * fails the version or count check, and returning false makes the caller close the socket
     * without a reply.
     */
    private static boolean readSocksHello(InputStream input, OutputStream output) throws IOException {
        int version = input.read();
        int methodCount = input.read();
        if (version != 0x05 || methodCount <= 0 || methodCount > 16) {
            return false;
        }
        for (int i = 0; i < methodCount; i++) {
            if (input.read() < 0) {
                return false;
            }
        }
        output.write(new byte[] {0x05, 0x00});
        output.flush();
        return true;
    }

    /**
     * Reads VER, CMD, the reserved byte and ATYP before checking the version; DataInputStream
     * throws EOFException on a short request. IPv4 and IPv6 addresses are turned into literal
     * strings, domains are decoded as US-ASCII with a zero length rejected, and the port is read
     * big-endian.
     */
    private static SocksRequest readSocksRequest(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        int version = data.readUnsignedByte();
        int command = data.readUnsignedByte();
        data.readUnsignedByte();
        int atyp = data.readUnsignedByte();
        if (version != 0x05) {
            throw new IOException("bad socks version");
        }
        String host;
        if (atyp == 0x01) {
            byte[] raw = new byte[4];
            data.readFully(raw);
            host = InetAddress.getByAddress(raw).getHostAddress();
        } else if (atyp == 0x03) {
            int length = data.readUnsignedByte();
            if (length <= 0 || length > 255) {
                throw new IOException("bad domain length");
            }
            byte[] raw = new byte[length];
            data.readFully(raw);
            host = new String(raw, StandardCharsets.US_ASCII);
        } else if (atyp == 0x04) {
            byte[] raw = new byte[16];
            data.readFully(raw);
            host = InetAddress.getByAddress(raw).getHostAddress();
        } else {
            throw new IOException("bad address type");
        }
        int port = data.readUnsignedShort();
        return new SocksRequest(command, atyp, host, port);
    }

    private static void writeSocksSuccess(OutputStream output, int ignored) throws IOException {
        output.write(new byte[] {0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
        output.flush();
    }

    /**
     * Same ten-byte layout as the success reply, with the given reply code in the second byte.
     */
    private static void writeSocksFailure(OutputStream output, int reply) throws IOException {
        output.write(new byte[] {0x05, (byte) reply, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
        output.flush();
    }

    /**
     * The port goes high byte first: 53000 (0xCF08) is written as 0xCF, 0x08.
     */
    private static void writeSocksUdpAssociateSuccess(OutputStream output, int udpPort) throws IOException {
        output.write(new byte[] {0x05, 0x00, 0x00, 0x01, 127, 0, 0, 1, (byte) (udpPort >> 8), (byte) udpPort});
        output.flush();
    }

    // Frame layout: 'S', 'C', version, type, 4-byte big-endian length, payload.
    private static ByteBuffer frame(byte type, byte[] payload, int length) {
        // Clamps the length to 0 through MAX_FRAME_PAYLOAD, so a negative length sends an empty
        // payload. For a 5-byte DATA payload the direct buffer is 13 bytes: 'S', 'C', 1, 3, 00 00
        // 00 05, then the payload. The flip leaves it positioned for Cronet to write from the
        // start.
        int safeLength = Math.max(0, Math.min(length, MAX_FRAME_PAYLOAD));
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 + safeLength);
        buffer.put((byte) 'S');
        buffer.put((byte) 'C');
        buffer.put(FRAME_VERSION);
        buffer.put(type);
        buffer.putInt(safeLength);
        if (payload != null && safeLength > 0) {
            buffer.put(payload, 0, safeLength);
        }
        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * Layout is a 2-byte host length, the host bytes, then a 2-byte port, all big-endian: "a.b"
     * and 443 give 00 03 61 2E 62 01 BB. The host is sanitized first and cut to 255 bytes.
     */
    private static byte[] connectPayload(String host, int port) {
        byte[] hostBytes = safeHost(host).getBytes(StandardCharsets.US_ASCII);
        if (hostBytes.length > 255) {
            hostBytes = Arrays.copyOf(hostBytes, 255);
        }
        ByteBuffer buffer = ByteBuffer.allocate(2 + hostBytes.length + 2);
        buffer.putShort((short) hostBytes.length);
        buffer.put(hostBytes);
        buffer.putShort((short) port);
        return buffer.array();
    }

    /**
     * Trims, truncates to 255 characters and strips everything except letters, digits, '.', '_',
     * ':' and '-', so IPv6 literals keep their colons and "ex ample.com" becomes "example.com".
     * Null yields an empty host.
     */
    private static String safeHost(String host) {
        if (host == null) {
            return "";
        }
        String value = host.trim();
        if (value.length() > 255) {
            value = value.substring(0, 255);
        }
        return value.replaceAll("[^A-Za-z0-9._:-]", "");
    }

    /**
     * Reduces the endpoint host to a coarse label for logs so the full host is not logged; a null
     * or unparsable URL ends in "invalid" and a URL without a host in "unknown".
     */
    private static String endpointClass(String endpointUrl) {
        try {
            String host = URI.create(endpointUrl).getHost();
            if (host == null || host.trim().isEmpty()) {
                return "unknown";
            }
            if ("node2-lab.service.example".equalsIgnoreCase(host)) {
                return "";
            }
            if (host.endsWith(".service.example")) {
                return "obtavel_domain";
            }
            return "custom";
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    /**
     * Rebuilds the URL with the same scheme, user info, host and port and replaces the path,
     * dropping any query and fragment; an H3 connect URL on port 8443 keeps that port and gets the
     * H3 DNS path. A URL missing scheme or host is returned unchanged, and on a parse error the
     * paths are replaced textually.
     */
    private static String dnsUrlFromConnectUrl(String connectUrl) {
        try {
            URI uri = URI.create(connectUrl);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return connectUrl;
            }
            String dnsPath = H3_CONNECT_PATH.equals(uri.getPath()) ? H3_DNS_PATH : DEFAULT_DNS_PATH;
            return new URI(
                uri.getScheme(),
                uri.getUserInfo(),
                uri.getHost(),
                uri.getPort(),
                dnsPath,
                null,
                null
            ).toString();
        } catch (Exception ignored) {
            if (connectUrl != null && connectUrl.contains(H3_CONNECT_PATH)) {
                return connectUrl.replace(H3_CONNECT_PATH, H3_DNS_PATH);
            }
            return connectUrl == null ? null : connectUrl.replace(DEFAULT_CONNECT_PATH, DEFAULT_DNS_PATH);
        }
    }

    /**
     * Coarse port labels for logs; every port other than 53, 80, 443 and 853 maps to "tcp_other".
     */
    private static String portClass(int port) {
        if (port == 53) {
            return "dns_53";
        }
        if (port == 80) {
            return "http_80";
        }
        if (port == 443) {
            return "https_443";
        }
        if (port == 853) {
            return "dot_853";
        }
        return "tcp_other";
    }

    /**
     * Returns "ip_literal" when InetAddress.getByName yields an address and "domain" when it
     * throws, for example on a name that cannot be resolved.
     */
    private static String targetClass(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address instanceof Inet4Address || address instanceof Inet6Address) {
                return "ip_literal";
            }
        } catch (Exception ignored) {
        }
        return "domain";
    }

    /**
     * Null or blank values take the fallback; the result is trimmed and every character outside
     * letters, digits, '.', '_' and '-' becomes '_', so "a b/c" becomes "a_b_c".
     */
    private static String safeLabel(String value, String fallback) {
        String safe = value == null || value.trim().isEmpty() ? fallback : value.trim();
        return safe.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Uses only the exception's simple class name, never its message; anonymous classes have an
     * empty simple name and map to "unknown".
     */
    private static String errorClass(Throwable error) {
        if (error == null) {
            return "none";
        }
        String name = error.getClass().getSimpleName();
        return name == null || name.trim().isEmpty() ? "unknown" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * A null argument matches neither branch and is ignored; close errors are swallowed so cleanup
     * paths keep going.
     */
    private static void closeQuietly(Object closeable) {
        try {
            if (closeable instanceof Closeable) {
                ((Closeable) closeable).close();
            } else if (closeable instanceof DatagramSocket) {
                ((DatagramSocket) closeable).close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds the raw SOCKS command and address-type bytes with the decoded host and port.
     */
    private static final class SocksRequest {
        final int command;
        final int atyp;
        final String host;
        final int port;

        SocksRequest(int command, int atyp, String host, int port) {
            this.command = command;
            this.atyp = atyp;
            this.host = host;
            this.port = port;
        }

        /**
         * Log label: 0x01 "connect", 0x03 "udp_assoc", anything else "unsupported".
         */
        String commandClass() {
            if (command == 0x01) {
                return "connect";
            }
            if (command == 0x03) {
                return "udp_assoc";
            }
            return "unsupported";
        }

        /**
         * IPv4 and IPv6 address types are labelled directly; only domain names go through the
         * address lookup.
         */
        String targetClass() {
            if (atyp == 0x01 || atyp == 0x04) {
                return "ip_literal";
            }
            return CronetH2TunnelBridge.targetClass(host);
        }
    }

    /**
     * A SOCKS5 UDP datagram: two reserved bytes, a fragment byte, ATYP, address, port, then the
     * payload.
     */
    private static final class SocksUdpPacket {
        final int atyp;
        final String host;
        final int port;
        final byte[] payload;

        SocksUdpPacket(int atyp, String host, int port, byte[] payload) {
            this.atyp = atyp;
            this.host = host;
            this.port = port;
            this.payload = payload;
        }

        /**
         * Returns null instead of throwing for any short, fragmented or unknown-type datagram. Ten
         * bytes is the smallest IPv4 header with an empty payload. Each address type checks that
         * its address plus the 2-byte port fits before reading, and the payload is copied so the
         * receive buffer can be reused.
         */
        static SocksUdpPacket parse(byte[] data, int offset, int length) throws IOException {
            if (length < 10) {
                return null;
            }
            int end = offset + length;
            if (data[offset] != 0 || data[offset + 1] != 0 || data[offset + 2] != 0) {
                return null;
            }
            int atyp = data[offset + 3] & 0xFF;
            int index = offset + 4;
            String host;
            if (atyp == 0x01) {
                // Four address bytes plus two port bytes must fit before end.
                if (index + 6 > end) {
                    return null;
                }
                host = InetAddress.getByAddress(Arrays.copyOfRange(data, index, index + 4)).getHostAddress();
                index += 4;
            } else if (atyp == 0x03) {
                if (index >= end) {
                    return null;
                }
                int domainLength = data[index] & 0xFF;
                index += 1;
                // The domain bytes plus the 2-byte port must fit; a zero-length domain is
                // rejected.
                if (domainLength <= 0 || index + domainLength + 2 > end) {
                    return null;
                }
                host = new String(data, index, domainLength, StandardCharsets.US_ASCII);
                index += domainLength;
            } else if (atyp == 0x04) {
                // Sixteen address bytes plus two port bytes must fit before end.
                if (index + 18 > end) {
                    return null;
                }
                host = InetAddress.getByAddress(Arrays.copyOfRange(data, index, index + 16)).getHostAddress();
                index += 16;
            } else {
                return null;
            }
            // Port is big-endian: bytes 0x00 0x35 give 53.
            int port = ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
            index += 2;
            return new SocksUdpPacket(atyp, host, port, Arrays.copyOfRange(data, index, end));
        }

        /**
         * Echoes the request's address type, address and port ahead of the DNS answer with a
         * zeroed fragment byte. The IP cases parse the stored literal string back to bytes; the
         * domain case writes a one-byte length, then the name.
         */
        byte[] reply(byte[] body) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(0x00);
            output.write(0x00);
            output.write(0x00);
            output.write(atyp);
            if (atyp == 0x01) {
                output.write(InetAddress.getByName(host).getAddress());
            } else if (atyp == 0x03) {
                byte[] value = host.getBytes(StandardCharsets.US_ASCII);
                output.write(value.length & 0xFF);
                output.write(value);
            } else if (atyp == 0x04) {
                output.write(InetAddress.getByName(host).getAddress());
            }
            output.write((port >> 8) & 0xFF);
            output.write(port & 0xFF);
            output.write(body);
            return output.toByteArray();
        }

        String targetClass() {
            if (atyp == 0x01 || atyp == 0x04) {
                return "ip_literal";
            }
            return CronetH2TunnelBridge.targetClass(host);
        }
    }

    /**
     * One TCP tunnel over a Cronet bidirectional POST. Cronet callbacks run on the shared executor
     * and parse incoming frames into the inbound queue, the upload thread writes frames gated by
     * writeReady, and the downstream thread drains the queue through readData. Failure,
     * cancellation and end of stream all release the latches and queue EOF so no waiter is left
     * blocked.
     */
    private static final class CronetTunnelStream {
        /**
         * Compared by identity, so an empty DATA payload, which is always a different array, is
         * never mistaken for end of stream.
         */
        private static final byte[] EOF = new byte[0];

        private final CronetEngine engine;
        private final ExecutorService executor;
        private final String url;
        private final String targetHost;
        private final int targetPort;
        private final EngineGeneration generation;
        private final String requestId;
        private final RouteTrafficProfile trafficProfile;
        /**
         * Released by an OK frame, but also by any failure or inbound close, which is why open
         * checks failed after waiting.
         */
        private final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Once released, enqueue stops waiting for queue space.
         */
        private final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Starts with no permits; onStreamReady grants the first and each onWriteCompleted returns
         * one, so at most one frame write is in flight.
         */
        private final Semaphore writeReady = new Semaphore(0);
        /**
         * Holds up to 256 chunks; a full queue makes the callback thread wait, which stops further
         * Cronet reads.
         */
        private final BlockingQueue<byte[]> inbound = new ArrayBlockingQueue<>(256);
        private final AtomicBoolean failed = new AtomicBoolean(false);
        private final AtomicBoolean uploadFinished = new AtomicBoolean(false);
        private final AtomicReference<String> errorClass = new AtomicReference<>("none");
        /**
         * Accumulates bytes across read callbacks until whole frames can be parsed; guarded by
         * parseLock.
         */
        private final ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
        private final Object parseLock = new Object();
        private BidirectionalStream stream;
        /** The rest of a chunk longer than the reader's buffer; the reader takes it before the queue. */
        private byte[] pending;

        CronetTunnelStream(
            CronetEngine engine,
            ExecutorService executor,
            String url,
            String targetHost,
            int targetPort,
            EngineGeneration generation,
            String requestId,
            RouteTrafficProfile trafficProfile
        ) {
            this.engine = engine;
            this.executor = executor;
            this.url = url;
            this.targetHost = targetHost;
            this.targetPort = targetPort;
            this.generation = generation;
            this.requestId = safeLabel(requestId, "connect");
            this.trafficProfile = trafficProfile == null
                ? LiveRouteControlPlane.RouteTrafficProfile.labDefault(false)
                : trafficProfile;
        }

        /**
         * Builds the callback, starts a POST stream and waits up to timeoutMs for the connected
         * latch; it returns true only if the latch was released in time and no failure was
         * recorded.
         */
        boolean open(int timeoutMs) throws InterruptedException {
            BidirectionalStream.Callback callback = new BidirectionalStream.Callback() {
                @Override
                public void onStreamReady(BidirectionalStream bidirectionalStream) {
                    // The permit released here is taken straight back by writeFrame to send
                    // CONNECT; endOfStream stays false so the upload remains open for DATA frames.
                    writeReady.release();
                    byte[] connectPayload = connectPayload(targetHost, targetPort);
                    if (!writeFrame(
                        FRAME_CONNECT,
                        connectPayload,
                        connectPayload.length,
                        false,
                        timeoutMs
                    )) {
                        fail("connect_write_failed");
                    }
                }

                @Override
                public void onResponseHeadersReceived(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo
                ) {
                    // Starts the read loop; every later read reuses the buffer passed back in
                    // onReadCompleted, so each stream cycles one 16 KiB buffer.
                    ByteBuffer initial = ByteBuffer.allocateDirect(RELAY_BUFFER_BYTES);
                    bidirectionalStream.read(initial);
                }

                @Override
                public void onReadCompleted(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    ByteBuffer buffer,
                    boolean endOfStream
                ) {
                    ((Buffer) buffer).flip();
                    // Copies the bytes out before the buffer is cleared and handed back to Cronet.
                    byte[] chunk = new byte[buffer.remaining()];
                    buffer.get(chunk);
                    parseIncoming(chunk);
                    ((Buffer) buffer).clear();
                    // End of stream queues EOF and issues no further read.
                    if (endOfStream) {
                        closeInbound();
                        return;
                    }
                    bidirectionalStream.read(buffer);
                }

                @Override
                public void onWriteCompleted(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    ByteBuffer buffer,
                    boolean endOfStream
                ) {
                    // Returns the write permit so the next writeFrame can proceed.
                    writeReady.release();
                }

                @Override
                public void onResponseTrailersReceived(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    UrlResponseInfo.HeaderBlock trailers
                ) {
                }

                @Override
                public void onSucceeded(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo
                ) {
                    // Successful completion queues EOF and releases the closed latch, ending any
                    // enqueue wait.
                    closeInbound();
                    closed.countDown();
                }

                @Override
                public void onFailed(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    CronetException error
                ) {
                    fail(CronetH2TunnelBridge.errorClass(error));
                }

                @Override
                public void onCanceled(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo
                ) {
                    fail("canceled");
                }
            };
            // Lab headers carrying the request id and engine generation are added only when the
            // traffic profile enables them.
            BidirectionalStream.Builder builder = engine.newBidirectionalStreamBuilder(url, callback, executor)
                .setHttpMethod("POST")
                .addHeader("content-type", "application/octet-stream");
            if (trafficProfile.sendLabHeaders) {
                builder.addHeader("x-shalpin-lab-transport", "cronet-h2-connect")
                    .addHeader("x-shal-lab-run-id", requestId)
                    .addHeader("x-shal-cronet-engine-generation", Long.toString(generation.generation))
                    .addHeader("x-shal-cronet-engine-purpose", generation.purpose);
            }
            stream = builder.build();
            stream.start();
            return connected.await(timeoutMs, TimeUnit.MILLISECONDS) && !failed.get();
        }

        String requestId() {
            return requestId;
        }

        long engineGeneration() {
            return generation.generation;
        }

        boolean writeData(byte[] data, int length, int timeoutMs) {
            return writeFrame(FRAME_DATA, data, length, false, timeoutMs);
        }

        /**
         * Stores the unread rest of a chunk; null or empty input leaves pending unchanged.
         */
        void pushBack(byte[] chunk) {
            if (chunk == null || chunk.length == 0) {
                return;
            }
            pending = chunk;
        }

        /**
         * Serves pending bytes before polling the queue, waiting at least 1 ms. It returns 0 on
         * timeout and -1 on EOF. A 20000-byte chunk read into a 16384-byte buffer returns 16384
         * and keeps 3616 in pending, which the next call returns without polling; pending is
         * cleared before pushBack may set it again.
         */
        int readData(byte[] buffer, int timeoutMs) throws InterruptedException {
            byte[] chunk = pending != null ? pending : inbound.poll(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
            pending = null;
            if (chunk == null) {
                return 0;
            }
            if (chunk == EOF) {
                return -1;
            }
            int count = Math.min(buffer.length, chunk.length);
            System.arraycopy(chunk, 0, buffer, 0, count);
            if (count < chunk.length) {
                pushBack(Arrays.copyOfRange(chunk, count, chunk.length));
            }
            return count;
        }

        String errorClass() {
            return safeLabel(errorClass.get(), "none");
        }

        /**
         * compareAndSet sends the CLOSE frame with end of stream at most once, waiting up to 3 s
         * for the write permit.
         */
        void finishUpload() {
            if (uploadFinished.compareAndSet(false, true)) {
                writeFrame(FRAME_CLOSE, null, 0, true, 3000);
            }
        }

        /**
         * cancel leads to onCanceled and so to fail. The closed latch is released before EOF is
         * queued so that enqueue gives up at once if the queue is full, instead of blocking close.
         */
        void close() {
            try {
                if (stream != null) {
                    stream.cancel();
                }
            } catch (Exception ignored) {
            }
            closed.countDown();
            closeInbound();
        }

        /**
         * Waits up to timeoutMs for the permit and records "write_timeout" if none comes. After a
         * failure it returns false without writing. flush makes Cronet send the written buffer,
         * and on an exception the permit is handed back so later writes are not blocked.
         */
        private boolean writeFrame(byte type, byte[] payload, int length, boolean endOfStream, int timeoutMs) {
            try {
                if (!writeReady.tryAcquire(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS)) {
                    errorClass.set("write_timeout");
                    return false;
                }
                if (failed.get() || stream == null) {
                    return false;
                }
                ByteBuffer buffer = frame(type, payload, length);
                stream.write(buffer, endOfStream);
                stream.flush();
                return true;
            } catch (Exception error) {
                errorClass.set(CronetH2TunnelBridge.errorClass(error));
                writeReady.release();
                return false;
            }
        }

        /**
         * Appends the chunk to the buffered bytes, then decodes as many whole frames as the bytes
         * hold. For a header with length 0x00000010 the frame needs 24 bytes; with only 20
         * buffered the loop stops and keeps them, and fewer than 8 bytes are always kept unparsed.
         * A bad magic, version or length fails the stream.
         */
        private void parseIncoming(byte[] chunk) {
            if (chunk == null || chunk.length == 0) {
                return;
            }
            synchronized (parseLock) {
                try {
                    readBuffer.write(chunk);
                    byte[] data = readBuffer.toByteArray();
                    int offset = 0;
                    while (data.length - offset >= 8) {
                        if (data[offset] != 'S' || data[offset + 1] != 'C' || data[offset + 2] != FRAME_VERSION) {
                            fail("bad_frame_header");
                            return;
                        }
                        // Read as a signed byte and cast back to byte in the call, so the frame
                        // type constants still compare equal.
                        int type = data[offset + 3];
                        int length = ((data[offset + 4] & 0xFF) << 24)
                            | ((data[offset + 5] & 0xFF) << 16)
                            | ((data[offset + 6] & 0xFF) << 8)
                            | (data[offset + 7] & 0xFF);
                        // A set high bit makes the decoded length negative and is rejected with
                        // the oversized case.
                        if (length < 0 || length > MAX_FRAME_PAYLOAD) {
                            fail("bad_frame_length");
                            return;
                        }
                        if (data.length - offset < 8 + length) {
                            break;
                        }
                        byte[] payload = Arrays.copyOfRange(data, offset + 8, offset + 8 + length);
                        handleFrame((byte) type, payload);
                        offset += 8 + length;
                    }
                    // Keep any incomplete trailing frame for the next chunk.
                    readBuffer.reset();
                    if (offset < data.length) {
                        readBuffer.write(data, offset, data.length - offset);
                    }
                } catch (Exception error) {
                    fail(CronetH2TunnelBridge.errorClass(error));
                }
            }
        }

        /**
         * OK releases the open wait, DATA goes to the reader, CLOSE queues EOF, ERROR fails the
         * stream, and any other type is dropped.
         */
        private void handleFrame(byte type, byte[] payload) {
            if (type == FRAME_OK) {
                connected.countDown();
                return;
            }
            if (type == FRAME_DATA) {
                enqueue(payload == null ? new byte[0] : payload);
                return;
            }
            if (type == FRAME_CLOSE) {
                closeInbound();
                return;
            }
            if (type == FRAME_ERROR) {
                fail("edge_error");
            }
        }

        /**
         * Sets the reason and the failed flag before releasing the latches, so open sees failed
         * once it wakes; EOF is queued so the reader ends too.
         */
        private void fail(String reason) {
            errorClass.set(safeLabel(reason, "unknown"));
            failed.set(true);
            connected.countDown();
            closeInbound();
            closed.countDown();
        }

        /**
         * Also releases the connected latch so open does not wait out its full timeout when the
         * stream ends early.
         */
        private void closeInbound() {
            enqueue(EOF);
            connected.countDown();
        }

        /**
         * Waits for room instead of dropping, so a slow local reader slows the edge down. The end
         * of the stream or an interrupt ends the wait.
         */
        private void enqueue(byte[] chunk) {
            // Retries every 100 ms until the chunk fits or the closed latch is released; an
            // interrupt restores the flag and drops the chunk.
            try {
                while (!inbound.offer(chunk, 100, TimeUnit.MILLISECONDS)) {
                    if (closed.getCount() == 0) {
                        return;
                    }
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * One DNS message sent as a single POST body on its own stream, with the answer collected up
     * to 4096 bytes and handed back synchronously by execute.
     */
    private static final class CronetDnsRequest {
        private final CronetEngine engine;
        private final ExecutorService executor;
        private final String url;
        private final byte[] payload;
        private final EngineGeneration generation;
        private final String requestId;
        private final RouteTrafficProfile trafficProfile;
        private final CountDownLatch done = new CountDownLatch(1);
        private final ByteArrayOutputStream response = new ByteArrayOutputStream();
        private final AtomicBoolean failed = new AtomicBoolean(false);
        private final AtomicInteger httpStatus = new AtomicInteger(0);
        private final AtomicReference<BidirectionalStream> streamRef = new AtomicReference<>();

        CronetDnsRequest(
            CronetEngine engine,
            ExecutorService executor,
            String url,
            byte[] payload,
            EngineGeneration generation,
            String requestId,
            RouteTrafficProfile trafficProfile
        ) {
            this.engine = engine;
            this.executor = executor;
            this.url = url;
            // Copied so later changes to the caller's array do not affect the body sent; null
            // becomes an empty body.
            this.payload = payload == null ? new byte[0] : Arrays.copyOf(payload, payload.length);
            this.generation = generation;
            this.requestId = safeLabel(requestId, "dns");
            this.trafficProfile = trafficProfile == null
                ? LiveRouteControlPlane.RouteTrafficProfile.labDefault(false)
                : trafficProfile;
        }

        /**
         * Sends the whole query with end of stream in onStreamReady, reads the answer in 4096-byte
         * steps and waits up to timeoutMs on the done latch. It returns the bytes only for a 2xx
         * status with a body of 1 to 4096 bytes and no recorded failure; timeout, error or
         * cancellation give null.
         */
        byte[] execute(int timeoutMs) throws InterruptedException {
            BidirectionalStream.Callback callback = new BidirectionalStream.Callback() {
                @Override
                public void onStreamReady(BidirectionalStream bidirectionalStream) {
                    try {
                        // The buffer is sized to the payload and flipped so Cronet writes exactly
                        // those bytes.
                        ByteBuffer buffer = ByteBuffer.allocateDirect(payload.length);
                        buffer.put(payload);
                        ((Buffer) buffer).flip();
                        bidirectionalStream.write(buffer, true);
                        bidirectionalStream.flush();
                    } catch (Exception error) {
                        failed.set(true);
                        done.countDown();
                    }
                }

                @Override
                public void onResponseHeadersReceived(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo
                ) {
                    // Recorded for execute's 2xx check; it stays 0 when no response info arrives,
                    // which that check rejects.
                    httpStatus.set(urlResponseInfo == null ? 0 : urlResponseInfo.getHttpStatusCode());
                    ByteBuffer initial = ByteBuffer.allocateDirect(4096);
                    bidirectionalStream.read(initial);
                }

                @Override
                public void onReadCompleted(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    ByteBuffer buffer,
                    boolean endOfStream
                ) {
                    ((Buffer) buffer).flip();
                    synchronized (response) {
                        // Copies at most 4097 bytes, one past the limit, so an oversized answer is
                        // caught without buffering all of it.
                        while (buffer.hasRemaining() && response.size() <= 4096) {
                            response.write(buffer.get());
                        }
                    }
                    ((Buffer) buffer).clear();
                    // An answer over 4096 bytes fails the request at once, without reading the
                    // rest.
                    if (response.size() > 4096) {
                        failed.set(true);
                        done.countDown();
                        return;
                    }
                    if (endOfStream) {
                        done.countDown();
                        return;
                    }
                    bidirectionalStream.read(buffer);
                }

                @Override
                public void onWriteCompleted(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    ByteBuffer buffer,
                    boolean endOfStream
                ) {
                }

                @Override
                public void onResponseTrailersReceived(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    UrlResponseInfo.HeaderBlock trailers
                ) {
                }

                @Override
                public void onSucceeded(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo
                ) {
                    done.countDown();
                }

                @Override
                public void onFailed(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo,
                    CronetException error
                ) {
                    failed.set(true);
                    done.countDown();
                }

                @Override
                public void onCanceled(
                    BidirectionalStream bidirectionalStream,
                    UrlResponseInfo urlResponseInfo
                ) {
                    failed.set(true);
                    done.countDown();
                }
            };
            BidirectionalStream.Builder builder = engine.newBidirectionalStreamBuilder(url, callback, executor)
                .setHttpMethod("POST")
                .addHeader("content-type", "application/dns-message")
                .addHeader("accept", "application/dns-message");
            if (trafficProfile.sendLabHeaders) {
                builder.addHeader("x-shalpin-lab-transport", "cronet-h2-dns")
                    .addHeader("x-shal-lab-run-id", requestId)
                    .addHeader("x-shal-cronet-engine-generation", Long.toString(generation.generation))
                    .addHeader("x-shal-cronet-engine-purpose", generation.purpose);
            }
            BidirectionalStream stream = builder.build();
            streamRef.set(stream);
            stream.start();
            // On timeout the stream is cancelled and null returned, so a late callback has no
            // effect on the result.
            if (!done.await(Math.max(1, timeoutMs), TimeUnit.MILLISECONDS)) {
                failed.set(true);
                try {
                    stream.cancel();
                } catch (Exception ignored) {
                }
                return null;
            }
            int status = httpStatus.get();
            // Failure or a non-2xx status gives null: a 404 returns null even with a body.
            if (failed.get() || status < 200 || status >= 300) {
                return null;
            }
            // Synchronized with the callback's writes to the same buffer.
            synchronized (response) {
                if (response.size() <= 0 || response.size() > 4096) {
                    return null;
                }
                return response.toByteArray();
            }
        }
    }
}
