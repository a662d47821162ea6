package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Stand-in for the Cronet lab edge (node2-lab.example: 11443 for the HTTP/2 route, 11444 for the HTTP/3 route, which
 * the Cronet stand-in also reaches over HTTP/2): Jetty serves HTTP/2 over TLS with the stand-in certificate. The
 * connect paths speak CronetH2TunnelBridge's framing ('S','C',1,type, 4-byte length, payload): CONNECT opens a real
 * TCP connection to the target, then OK, DATA both ways (down, as much as one read of the target gives, up to
 * 64 KiB), CLOSE or ERROR. The dns paths answer a DNS message from this JVM's own resolution (the stubs/hosts file);
 * the echo paths send the body back.
 */
public final class LabEdge {
    static final int[] PORTS = {11443, 11444};
    private static final byte CONNECT = 2;
    private static final byte DATA = 3;
    private static final byte CLOSE = 4;
    private static final byte ERROR = 5;
    private static final byte OK = 6;

    private LabEdge() {
    }

    public static void start() throws Exception {
        Server server = new Server();
        HttpConfiguration config = new HttpConfiguration();
        config.addCustomizer(new SecureRequestCustomizer());
        for (int port : PORTS) {
            SslContextFactory.Server tls = new SslContextFactory.Server();
            tls.setKeyStorePath(new java.io.File(StandIns.root(), "stubs/tls/server.p12").getPath());
            tls.setKeyStorePassword("changeit");
            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory("h2");
            ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(tls, alpn.getProtocol()),
                alpn, new HTTP2ServerConnectionFactory(config));
            connector.setHost("127.0.0.1");
            connector.setPort(port);
            server.addConnector(connector);
        }
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                String path = request.getHttpURI().getPath();
                if (!path.matches("/_shal_lab/cronet-h[23]/(connect|dns|echo)")) {
                    return false;
                }
                try (InputStream in = Content.Source.asInputStream(request);
                     OutputStream out = Content.Sink.asOutputStream(response)) {
                    if (path.endsWith("/connect")) {
                        tunnel(new DataInputStream(in), out);
                    } else if (path.endsWith("/dns")) {
                        response.getHeaders().put("content-type", "application/dns-message");
                        out.write(answer(in.readAllBytes()));
                    } else {
                        out.write(in.readAllBytes());
                    }
                } catch (Exception error) {
                    callback.failed(error);
                    return true;
                }
                callback.succeeded();
                return true;
            }
        });
        try {
            server.start();
        } catch (IOException error) {
            server.stop();
            if (!(error.getCause() instanceof BindException)) {
                throw error;
            }
            System.out.println("lab edge: ports in use, assumed running");
        }
    }

    private static void tunnel(DataInputStream in, OutputStream out) throws Exception {
        ByteBuffer connect = ByteBuffer.wrap(readFrame(in, CONNECT));
        byte[] host = new byte[connect.getShort() & 0xFFFF];
        connect.get(host);
        int port = connect.getShort() & 0xFFFF;
        Socket target = new Socket();
        try {
            target.connect(new InetSocketAddress(new String(host, StandardCharsets.US_ASCII), port), 10_000);
        } catch (IOException refused) {
            writeFrame(out, ERROR, new byte[0], 0);
            return;
        }
        writeFrame(out, OK, new byte[0], 0);
        Thread down = new Thread(() -> {
            byte[] buffer = new byte[65_536];
            try {
                InputStream fromTarget = target.getInputStream();
                for (int read; (read = fromTarget.read(buffer)) > 0; ) {
                    writeFrame(out, DATA, buffer, read);
                }
                writeFrame(out, CLOSE, buffer, 0);
            } catch (IOException ignored) {
                // The target or the client went away.
            }
        }, "lab-edge-down");
        down.start();
        boolean clean = false;
        try {
            for (byte[] data; (data = readFrame(in, DATA)) != null; ) {
                target.getOutputStream().write(data);
            }
            clean = true;
        } finally {
            if (clean) {
                target.shutdownOutput();
            } else {
                target.close();
            }
            down.join();
            target.close();
        }
    }

    /** The payload of the next frame, which must be of the expected type; null at CLOSE or the end of the body. */
    private static byte[] readFrame(DataInputStream in, byte expected) throws IOException {
        byte[] header = new byte[8];
        try {
            in.readFully(header);
        } catch (EOFException end) {
            return null;
        }
        ByteBuffer fields = ByteBuffer.wrap(header);
        if (fields.get() != 'S' || fields.get() != 'C' || fields.get() != 1) {
            throw new IOException("bad frame header");
        }
        byte type = fields.get();
        byte[] payload = new byte[fields.getInt()];
        in.readFully(payload);
        if (type == CLOSE) {
            return null;
        }
        if (type != expected) {
            throw new IOException("unexpected frame " + type);
        }
        return payload;
    }

    private static synchronized void writeFrame(OutputStream out, byte type, byte[] payload, int length) throws IOException {
        out.write(ByteBuffer.allocate(8).put((byte) 'S').put((byte) 'C').put((byte) 1).put(type).putInt(length).array());
        out.write(payload, 0, length);
        out.flush();
    }

    /** A DNS answer from this JVM's resolution: A or AAAA records, NXDOMAIN for a name it does not know. */
    static byte[] answer(byte[] wire) throws IOException {
        Message query = new Message(wire);
        Record question = query.getQuestion();
        Message answer = new Message(query.getHeader().getID());
        answer.getHeader().setFlag(Flags.QR);
        answer.getHeader().setFlag(Flags.RD);
        answer.getHeader().setFlag(Flags.RA);
        answer.addRecord(question, Section.QUESTION);
        try {
            for (InetAddress address : InetAddress.getAllByName(question.getName().toString(true))) {
                if (question.getType() == Type.A && address instanceof Inet4Address) {
                    answer.addRecord(new ARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
                } else if (question.getType() == Type.AAAA && address instanceof Inet6Address) {
                    answer.addRecord(new AAAARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
                }
            }
        } catch (UnknownHostException unknown) {
            answer.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return answer.toWire();
    }
}
