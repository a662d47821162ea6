/*
 * Exercises the Cronet lab transports against servers in the test JVM. A SOCKS runner is started
 * for both the H2 and the H3 config, and each must relay an HTTP fetch and a DNS query sent over
 * SOCKS UDP. The echo client must report matching byte counts and h2. The tunnel bridge must
 * deliver a 32 MiB reply intact after the client half-closes, and must turn a refused target into
 * a SOCKS error reply. Runners, bridges and servers are closed in finally blocks, so a failed
 * assertion leaves no listener bound.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CronetH2LabTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() {
        StandIns.ensureRunning();
    }

    @Test
    public void labRunnerRelaysTcpAndDnsThroughTheEdge() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back later through getAddress().
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = "hello via edge".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            // The same steps run for both configs, each with a fresh runner that is stopped before
            // the next one starts.
            for (ProtocolRunnerConfig config : new ProtocolRunnerConfig[] {
                ProtocolRunnerConfig.cronetH2BidiLab(), ProtocolRunnerConfig.cronetH3QuicLab()}) {
                CronetH2BidiLabRunner runner = new CronetH2BidiLabRunner(context);
                runner.start(config);
                try {
                    assertEquals(config.protocolName(), runner.protocolName());
                    Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(runner.localSocksHost(), runner.localSocksPort()));
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                        "http://test.example:" + web.getAddress().getPort() + "/").openConnection(socks);
                    try (InputStream in = connection.getInputStream()) {
                        assertEquals("hello via edge", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    connection.disconnect();
                    assertDnsAnswered(runner.localSocksPort());
                } finally {
                    runner.stop();
                }
            }
        } finally {
            web.stop(0);
        }
    }

    private static void assertDnsAnswered(int socksPort) throws Exception {
        // A SOCKS UDP association lasts only as long as its TCP control connection, so control
        // stays open until the DNS reply has arrived.
        try (Socket control = new Socket("127.0.0.1", socksPort); DatagramSocket udp = new DatagramSocket()) {
            DataInputStream in = new DataInputStream(control.getInputStream());
            OutputStream out = control.getOutputStream();
            // The greeting and the associate request go out in one write, and both replies are
            // read as one 12-byte block. The first six bytes must match exactly, bytes 6 to 9 give
            // the relay address, and bytes 10 to 11 give its port.
            out.write(new byte[] {5, 1, 0, 5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            byte[] replies = new byte[12];
            in.readFully(replies);
            assertArrayEquals(new byte[] {5, 0, 5, 0, 0, 1}, Arrays.copyOf(replies, 6));
            // The port is big-endian: bytes 0x01 and 0x02 give 258. Masking with 0xFF keeps a byte
            // above 127 from turning negative.
            int relayPort = ((replies[10] & 0xFF) << 8) | (replies[11] & 0xFF);
            byte[] query = Message.newQuery(Record.newRecord(Name.fromString("node2-lab.example."), Type.A, DClass.IN)).toWire();
            // Each datagram carries a 10-byte header before the query: four bytes, the loopback
            // IPv4 address and port 53. For the same reason, the reply is parsed from offset 10.
            byte[] datagram = ByteBuffer.allocate(10 + query.length).put(new byte[] {0, 0, 0, 1})
                .put(InetAddress.getLoopbackAddress().getAddress()).putShort((short) 53).put(query).array();
            // The 15 s timeout makes a lost datagram fail the test instead of hanging it.
            udp.setSoTimeout(15_000);
            udp.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByAddress(Arrays.copyOfRange(replies, 6, 10)), relayPort));
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            udp.receive(reply);
            Message answer = new Message(Arrays.copyOfRange(reply.getData(), 10, reply.getLength()));
            // The answer is compared with what the test JVM itself resolves for the name, so the
            // two must resolve it alike.
            assertEquals(InetAddress.getByName("node2-lab.example"), ((ARecord) answer.getSection(Section.ANSWER).get(0)).getAddress());
        }
    }

    @Test
    public void echoAgainstTheLabEdgePasses() {
        CronetH2BidiLabResult result = CronetH2BidiLabClient.runEcho(
            context, CronetH2BidiLabClient.defaultUrl(context), CronetH2BidiLabClient.DEFAULT_ROUTE_ID, 64, 10_000);
        // safeSummary() is the assertion message, so a failed echo prints the client's summary.
        assertTrue(result.safeSummary(), result.pass);
        assertEquals(72, result.writeBytes);
        assertEquals(72, result.readBytes);
        assertEquals("h2", result.negotiatedProtocol);
    }

    @Test
    public void aLargeReplyAfterTheClientHalfClosesArrivesWholeAndInOrderToASlowReader() throws Exception {
        // 32 << 20 is 32 MiB, and the fixed seed 7 gives the same bytes on every run.
        byte[] reply = new byte[32 << 20];
        new java.util.Random(7).nextBytes(reply);
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server reads until the client half-closes, then writes the whole reply. Its
            // exceptions are dropped, so a failure there shows only as a mismatch at the client.
            Thread serve = new Thread(() -> {
                try (Socket accepted = target.accept()) {
                    accepted.getInputStream().readAllBytes();
                    accepted.getOutputStream().write(reply);
                } catch (Exception ignored) {
                }
            });
            serve.start();
            CronetH2TunnelBridge bridge = new CronetH2TunnelBridge(context, CronetH2BidiLabClient.DEFAULT_ROUTE_ID,
                "https://node2-lab.example:11443" + CronetH2TunnelBridge.DEFAULT_CONNECT_PATH, 0);
            bridge.start();
            try (Socket client = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", bridge.localPort())))) {
                client.connect(new InetSocketAddress("127.0.0.1", target.getLocalPort()), 10_000);
                client.setSoTimeout(30_000);
                client.getOutputStream().write("request".getBytes(StandardCharsets.US_ASCII));
                // The half-close ends the server's readAllBytes; without it, the server would
                // never start writing.
                client.shutdownOutput();
                // The 2 s pause lets the reply build up in the bridge before the client reads,
                // which makes the client a slow reader.
                Thread.sleep(2_000);
                // readAllBytes returns only at end of stream, so the bridge must close its side
                // after the last byte. The 30 s socket timeout bounds a stall.
                assertTrue(Arrays.equals(reply, client.getInputStream().readAllBytes()));
            } finally {
                bridge.close();
                serve.join(10_000);
            }
        }
    }

    @Test
    public void refusedTargetGetsSocksConnectionRefused() throws Exception {
        int closedPort;
        // Binding and then closing a socket leaves a port that is very likely unused, so a connect
        // to it is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        CronetH2TunnelBridge bridge = new CronetH2TunnelBridge(context, CronetH2BidiLabClient.DEFAULT_ROUTE_ID,
            "https://node2-lab.example:11443" + CronetH2TunnelBridge.DEFAULT_CONNECT_PATH, 0);
        bridge.start();
        try (Socket socks = new Socket("127.0.0.1", bridge.localPort())) {
            byte[] host = "test.example".getBytes(StandardCharsets.US_ASCII);
            OutputStream out = socks.getOutputStream();
            out.write(new byte[] {5, 1, 0});
            // 7 + host.length covers the five header bytes, the host name and the two-byte port of
            // closedPort.
            out.write(ByteBuffer.allocate(7 + host.length).put(new byte[] {5, 1, 0, 3, (byte) host.length}).put(host)
                .putShort((short) closedPort).array());
            byte[] replies = new byte[12];
            new DataInputStream(socks.getInputStream()).readFully(replies);
            // All 12 bytes are fixed: the greeting reply, then an error reply with a zeroed
            // address and port. Its second byte, 5, is the SOCKS connection-refused code.
            assertArrayEquals(new byte[] {5, 0, 5, 5, 0, 1, 0, 0, 0, 0, 0, 0}, replies);
        } finally {
            bridge.close();
        }
        // The status is read after close and must have counted the failed connect.
        assertTrue(bridge.safeStatus(), bridge.safeStatus().contains("tcp_connect_error=1"));
    }
}
