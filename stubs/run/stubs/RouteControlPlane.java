package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;


import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the route control plane at https://api.routeops.example (Https443): GET
 * /api/client/routes/snapshot answers an envelope-v2 route snapshot for the node4 route, signed
 * with an Ed25519 key this stand-in makes at start. It is not the key the app holds, so the app's
 * check refuses the snapshot.
 */
public final class RouteControlPlane {
    private static final Ed25519PrivateKeyParameters KEY = new Ed25519PrivateKeyParameters(new SecureRandom());

    private RouteControlPlane() {
    }

    public static void start() throws Exception {
        Https443.context("/api/client/routes/snapshot", RouteControlPlane::snapshot);
    }

    private static void snapshot(HttpExchange exchange) {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"GET".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Bearer ")
                    || auth.substring(7).trim().isEmpty()) {
                send(exchange, 401, new JSONObject().put("ok", false).put("error", "unauthorized"));
                return;
            }
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            JSONObject endpoint = new JSONObject()
                    .put("host", "node4.example")
                    .put("tcp_port", 18443)
                    .put("connect_path", "/")
                    .put("authority", "node4.example:18443")
                    .put("sni", "node4.example");
            JSONObject route = new JSONObject()
                    .put("route_id", "node4-native-18443")
                    .put("enabled", true)
                    .put("transport_id", "shaltransport")
                    .put("transport_family", "shaltransport")
                    .put("protocol_profile_version", 1)
                    .put("platforms", new JSONArray().put("android"))
                    .put("route_token_present", false)
                    .put("endpoint", endpoint);
            JSONObject plaintext = new JSONObject()
                    .put("snapshot_version", 2)
                    .put("ttl_seconds", 300)
                    .put("route_set_id", "standin-node4")
                    .put("selected_route", "node4-native-18443")
                    .put("allocation", new JSONObject().put("primary_route_id", "node4-native-18443"))
                    .put("routes", new JSONArray().put(route))
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("issued_at", System.currentTimeMillis() / 1000L)
                    .put("signing_mode", "ed25519");
            byte[] canonical = canonical(plaintext).getBytes(StandardCharsets.UTF_8);
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, KEY);
            signer.update(canonical, 0, canonical.length);
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(canonical)) {
                hash.append(String.format("%02x", b & 0xff));
            }
            JSONObject envelope = new JSONObject()
                    .put("mode", "plaintext_lab")
                    .put("envelope_version", 2)
                    .put("kid", "route-snapshot-ed25519-v1")
                    .put("plaintext", plaintext)
                    .put("server_signature", Base64.getEncoder().encodeToString(signer.generateSignature()))
                    .put("signature_metadata", new JSONObject()
                            .put("alg", "ed25519")
                            .put("key_id", "route-snapshot-ed25519-v1")
                            .put("canonical_payload_sha256", hash.toString()));
            send(exchange, 200, new JSONObject().put("ok", true).put("route_envelope", envelope));
        } catch (Exception error) {
            try {
                send(exchange, 500, new JSONObject().put("ok", false));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** The signed form: keys sorted, no whitespace, signature fields left out at every depth. */
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.isEmpty() && !key.equals("server_signature") && !key.equals("signature")
                        && !key.equals("signature_metadata")) {
                    keys.add(key);
                }
            }
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                out.append(out.length() > 1 ? "," : "").append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                out.append(i > 0 ? "," : "").append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
