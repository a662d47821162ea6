package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in infrastructure: the one HTTPS server on 127.0.0.1:443 that every stand-in of an
 * https://api.*.example host shares (the hosts file points them all here), with the stand-in
 * certificate stubs/tls/server.p12. Each stand-in adds its paths with context(); when another
 * process holds the port, it is assumed to serve them.
 */
public final class Https443 {
    private static HttpsServer server;

    private Https443() {
    }

    public static synchronized void context(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            HttpsServer created;
            try {
                created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            } catch (java.net.BindException alreadyUp) {
                return;
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(StandIns.root(), "stubs/tls/server.p12"))) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            created.setHttpsConfigurator(new HttpsConfigurator(tls));
            created.setExecutor(Executors.newCachedThreadPool());
            created.start();
            server = created;
        }
        server.createContext(path, handler);
    }
}
