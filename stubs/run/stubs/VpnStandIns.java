package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-ins for the VPN's outside parts: the VLESS node (a second Debian v2ray on 127.0.0.1:18810
 * with stubs/v2ray/node.json), the VPN-start report endpoint (POST
 * /api/client/diagnostics/vpn-start of https://api.vpnapp.example, which records each report as a
 * line of target/stand-ins/vpn-start-reports.jsonl), and the HTTP check that the native one-flow
 * proof requests (GET /generate_204 on 127.0.0.1:18780, where the setting
 * shalcore.probe.one_flow_target points it).
 */
public final class VpnStandIns {
    public static final int NODE_PORT = 18810;
    public static final String NODE_LINK = "vless://5f2a1c3e-7b9d-4e21-9a6f-1c2d3e4f5a6b@127.0.0.1:" + NODE_PORT
        + "?encryption=none&security=none&type=tcp#local-node";
    static final int CHECK_PORT = 18780;

    private VpnStandIns() {
    }

    public static void start() throws Exception {
        if (!listening(NODE_PORT)) {
            Process node = new ProcessBuilder("v2ray", "-c", new File(StandIns.root(), "stubs/v2ray/node.json").getPath())
                .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
        }
        Https443.context("/api/client/diagnostics/vpn-start", VpnStandIns::vpnStartReport);
        try {
            HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", CHECK_PORT), 16);
            check.createContext("/generate_204", exchange -> {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            check.start();
        } catch (java.net.BindException alreadyUp) {
            // Another stand-in process serves it.
        }
    }

    /** The reports the endpoint has recorded, oldest first. */
    public static List<JSONObject> recordedReports() throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        File file = reportsFile();
        if (!file.exists()) return out;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) out.add(new JSONObject(line));
        }
        return out;
    }

    private static File reportsFile() {
        return new File(StandIns.root(), "target/stand-ins/vpn-start-reports.jsonl");
    }

    private static void vpnStartReport(HttpExchange exchange) {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer;
            int status;
            if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Bearer ")) {
                status = 401;
                answer = new JSONObject().put("ok", false).put("error", "unauthorized");
            } else {
                JSONObject report = new JSONObject(body);
                synchronized (VpnStandIns.class) {
                    File file = reportsFile();
                    file.getParentFile().mkdirs();
                    try (FileWriter out = new FileWriter(file, true)) {
                        out.write(report.toString() + "\n");
                    }
                }
                System.out.println("vpn-start report " + report.optString("event") + " " + report.optString("diag_id"));
                status = 200;
                // Nothing is forwarded to Telegram here.
                answer = new JSONObject().put("ok", true).put("diag_id", report.optString("diag_id"))
                    .put("telegram", new JSONObject().put("ok", false).put("skipped", true).put("reason", "not_configured"));
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (Exception no) {
            return false;
        }
    }
}
