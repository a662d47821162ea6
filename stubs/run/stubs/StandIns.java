package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: starts every stand-in server of stubs/ in one process of its own, on 127.0.0.1. The launcher and the
 * tests call ensureRunning(), which starts that process once (outside Robolectric's sandbox) and waits for READY.
 */
public final class StandIns {
    /** A port that is bound once the stand-ins are up. */
    static final int READY_PORT = 18799;
    private static Process process;

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        // Each stand-in adds one line here.
        SecureShalTransportPeer.start();
        LabEdge.start();
        ShalCordStandIn.start();
        VpnStandIns.start();
        ConnectIpEndpoint.start();
        RouteControlPlane.start();
        try (java.net.ServerSocket ready = new java.net.ServerSocket()) {
            ready.bind(new InetSocketAddress("127.0.0.1", READY_PORT));
            System.out.println("READY");
            System.out.flush();
            Thread.currentThread().join();
        }
    }

    public static synchronized void ensureRunning() {
        if (isUp()) {
            return;
        }
        try {
            List<String> command = new ArrayList<String>();
            command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            for (String key : new String[]{"jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "java.library.path", "launch.root"}) {
                if (System.getProperty(key) != null) {
                    command.add("-D" + key + "=" + System.getProperty(key));
                }
            }
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(StandIns.class.getName());
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
            BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null && !line.equals("READY")) {
                System.out.println("[stand-ins] " + line);
            }
            Thread pump = new Thread(() -> {
                try {
                    String more;
                    while ((more = reader.readLine()) != null) {
                        System.out.println("[stand-ins] " + more);
                    }
                } catch (Exception ignored) {
                }
            });
            pump.setDaemon(true);
            pump.start();
        } catch (Exception error) {
            throw new IllegalStateException("stand-ins did not start", error);
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", READY_PORT), 300);
            return true;
        } catch (Exception notUp) {
            return false;
        }
    }

    /** The project's root folder, for stand-ins that read files under stubs/. */
    public static File root() {
        return new File(System.getProperty("launch.root", "."));
    }
}
