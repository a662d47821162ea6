package stubs;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Stand-in for the CONNECT-IP lab endpoint the libshalconnectip_poc stand-in talks to (plain UDP on 127.0.0.1:18446,
 * the node6 route's port). A DNS query (type A) is answered from this JVM's resolver, so the hosts-file setting
 * decides the answer (NXDOMAIN for an unknown name); every other datagram comes back unchanged.
 */
public final class ConnectIpEndpoint {
    static final int PORT = 18446;

    private ConnectIpEndpoint() {
    }

    public static void start() throws Exception {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        } catch (BindException alreadyUp) {
            return;
        }
        Thread thread = new Thread(() -> serve(socket), "connect-ip-endpoint");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] in = Arrays.copyOf(packet.getData(), packet.getLength());
                byte[] answer = dnsAnswer(in);
                byte[] reply = answer != null ? answer : in;
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception error) {
                System.out.println("connect-ip endpoint: " + error);
            }
        }
    }

    /** The answer to a standard query with one question and nothing else, or null when in is no such query. */
    static byte[] dnsAnswer(byte[] in) {
        if (in.length < 17 || (in[2] & 0xf8) != 0 || u16(in, 4) != 1 || u16(in, 6) != 0 || u16(in, 8) != 0) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (pos < in.length && in[pos] != 0) {
            int len = in[pos] & 0xff;
            if (len > 63 || pos + 1 + len >= in.length) {
                return null;
            }
            name.append(name.length() == 0 ? "" : ".").append(new String(in, pos + 1, len, java.nio.charset.StandardCharsets.US_ASCII));
            pos += 1 + len;
        }
        int questionEnd = pos + 5;
        // An EDNS record may follow the question; nothing else may.
        if (questionEnd > in.length || (u16(in, 10) == 0 && questionEnd != in.length) || u16(in, 10) > 1) {
            return null;
        }
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int count = 0;
        int rcode = 0;
        if (u16(in, pos + 1) == 1) {
            try {
                for (InetAddress address : InetAddress.getAllByName(name.toString())) {
                    if (address instanceof Inet4Address) {
                        // Name by pointer to the question, type A, class IN, TTL 60, 4 bytes of address.
                        answers.writeBytes(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
                        answers.writeBytes(address.getAddress());
                        count++;
                    }
                }
            } catch (UnknownHostException unknown) {
                rcode = 3;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in[0]);
        out.write(in[1]);
        out.write(0x80 | (in[2] & 0x01));
        out.write(0x80 | rcode);
        out.writeBytes(new byte[]{0, 1, 0, (byte) count, 0, 0, 0, 0});
        out.write(in, 12, questionEnd - 12);
        out.writeBytes(answers.toByteArray());
        return out.toByteArray();
    }

    private static int u16(byte[] in, int at) {
        return ((in[at] & 0xff) << 8) | (in[at + 1] & 0xff);
    }
}
