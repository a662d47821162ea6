package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import ru.obtavel.android.nativecore.SecureShalTransportEnvelope;
import ru.obtavel.android.nativecore.SecureShalTransportEnvelopeCodec;
import ru.obtavel.android.nativecore.SecureShalTransportFrameMetadata;

/**
 * Stand-in: the secure shalTransport bridge peer (node4.example:18443) for SecureShalTransportBridgeClient and the
 * native secure proofs. TLS 1.3 with stubs/tls/server.p12; in the project's envelope codec it answers HELLO with
 * HELLO_ACK and REQUEST with RESPONSE until CLOSE. On WRONG_FRAME_PORT it answers HELLO with RESPONSE instead; on
 * SILENT_PORT it completes TLS and never answers.
 */
public final class SecureShalTransportPeer {
    public static final int PORT = 18443;
    public static final int WRONG_FRAME_PORT = 18444;
    public static final int SILENT_PORT = 18445;

    private SecureShalTransportPeer() {
    }

    public static void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(StandIns.root(), "stubs/tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(keyManagers.getKeyManagers(), null, null);
        listen(tls, PORT, "HELLO_ACK");
        listen(tls, WRONG_FRAME_PORT, "RESPONSE");
        listen(tls, SILENT_PORT, null);
    }

    private static void listen(SSLContext tls, int port, String helloReply) throws Exception {
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        try {
            server.bind(new InetSocketAddress("127.0.0.1", port));
        } catch (BindException alreadyUp) {
            server.close();
            return;
        }
        server.setEnabledProtocols(new String[] {"TLSv1.3"});
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket, helloReply));
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static void serve(Socket socket, String helloReply) {
        try (Socket peer = socket) {
            while (true) {
                SecureShalTransportEnvelope in = SecureShalTransportEnvelopeCodec.readWire(peer.getInputStream());
                String type = in.frame().frameType();
                String reply = "HELLO".equals(type) ? helloReply : "REQUEST".equals(type) ? "RESPONSE" : null;
                if (reply == null && "HELLO".equals(type)) {
                    continue; // SILENT_PORT
                }
                if (reply == null) {
                    return; // CLOSE, or a frame only a peer sends
                }
                SecureShalTransportEnvelopeCodec.writeWire(peer.getOutputStream(), new SecureShalTransportEnvelope(
                    in.sequence(),
                    "nonce_peer_" + in.sequence(),
                    new SecureShalTransportFrameMetadata(reply, in.frame().sessionId(), in.frame().flowId(), in.frame().serviceClass())));
            }
        } catch (Exception ended) {
            // The client went away or sent a frame the codec refuses.
        }
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }
}
