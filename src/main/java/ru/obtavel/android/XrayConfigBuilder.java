package ru.obtavel.android;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses vless:// links and builds the Xray client config: a SOCKS inbound on the runner's local
 * endpoint and one VLESS outbound to the link's node.
 */
public final class XrayConfigBuilder {
    private XrayConfigBuilder() {
    }

    /**
     * vless://id@host:port?query#name gives id, host, port, name and every query parameter
     * (URL-decoded), with encryption, security and type defaulting to none, none and tcp. A link
     * without id, host or a valid port throws IllegalArgumentException.
     */
    public static JSONObject parseVlessUri(String link) {
        // A null link becomes empty and is then refused as not vless.
        String value = link == null ? "" : link.trim();
        if (!value.startsWith("vless://")) throw new IllegalArgumentException("xray_link_not_vless");
        value = value.substring("vless://".length());
        try {
            JSONObject out = new JSONObject();
            int hash = value.indexOf('#');
            out.put("name", hash >= 0 ? decode(value.substring(hash + 1)) : "");
            // The fragment is removed before the query is looked for, so a '?' inside the name is
            // not read as a query.
            if (hash >= 0) value = value.substring(0, hash);
            int question = value.indexOf('?');
            String query = question >= 0 ? value.substring(question + 1) : "";
            if (question >= 0) value = value.substring(0, question);
            // Drops the slash in links written as host:port/?query.
            if (value.endsWith("/")) value = value.substring(0, value.length() - 1);
            int at = value.lastIndexOf('@');
            // An id is required before the '@'; a link with no '@' or starting with '@' gets an
            // empty id and is refused below.
            String id = at > 0 ? decode(value.substring(0, at)) : "";
            String hostPort = value.substring(at + 1);
            // An IPv6 host is written in brackets, so the port follows the closing bracket.
            int colon = hostPort.lastIndexOf(':');
            // For [2001:db8::1]:443 the last colon comes after ']', so the link is accepted; for
            // [2001:db8::1] with no port it comes before, so the link is refused.
            if (id.isEmpty() || colon <= 0 || colon < hostPort.lastIndexOf(']')) {
                throw new IllegalArgumentException("xray_link_invalid");
            }
            String host = hostPort.substring(0, colon);
            // The brackets are removed, so the host is stored as 2001:db8::1.
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            // A non-numeric port throws NumberFormatException, which the catch turns into
            // xray_link_invalid.
            int port = Integer.parseInt(hostPort.substring(colon + 1));
            if (host.isEmpty() || port <= 0 || port > 65535) throw new IllegalArgumentException("xray_link_invalid");
            out.put("id", id);
            out.put("host", host);
            out.put("port", port);
            // The defaults are put before the query loop, so a query such as security=reality
            // replaces them.
            out.put("encryption", "none");
            out.put("security", "none");
            out.put("type", "tcp");
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' or with an empty key is skipped, and when a key repeats, the
                // last value wins.
                if (eq > 0) out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            return out;
        } catch (NumberFormatException | JSONException e) {
            throw new IllegalArgumentException("xray_link_invalid");
        }
    }

    /**
     * The client config for a parsed link. Only tls and reality add security settings; the
     * transport is the link's type with its default settings.
     */
    public static String build(JSONObject vless, String socksHost, int socksPort) throws JSONException {
        // getString throws JSONException when there is no id, so build needs a parsed link.
        JSONObject user = new JSONObject()
            .put("id", vless.getString("id"))
            .put("encryption", vless.optString("encryption", "none"));
        // flow is written only when the link gave a non-empty value.
        if (!vless.optString("flow", "").isEmpty()) user.put("flow", vless.getString("flow"));
        String security = vless.optString("security", "none");
        JSONObject stream = new JSONObject()
            .put("network", vless.optString("type", "tcp"))
            .put("security", security);
        // Under tls the serverName falls back to the host; under reality it stays empty when there
        // is no sni.
        if ("tls".equals(security)) {
            stream.put("tlsSettings", new JSONObject()
                .put("serverName", vless.optString("sni", vless.getString("host")))
                .put("fingerprint", vless.optString("fp", "chrome")));
        } else if ("reality".equals(security)) {
            stream.put("realitySettings", new JSONObject()
                .put("serverName", vless.optString("sni", ""))
                .put("fingerprint", vless.optString("fp", "chrome"))
                .put("publicKey", vless.optString("pbk", ""))
                .put("shortId", vless.optString("sid", ""))
                .put("spiderX", vless.optString("spx", "")));
        }
        // One SOCKS inbound without authentication and with UDP, on the endpoint the runner
        // passes, and one VLESS outbound to the link's host and port.
        JSONObject config = new JSONObject()
            .put("log", new JSONObject().put("loglevel", "warning"))
            .put("inbounds", new JSONArray().put(new JSONObject()
                .put("tag", "socks-in")
                .put("listen", socksHost)
                .put("port", socksPort)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))))
            .put("outbounds", new JSONArray().put(new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                    .put("address", vless.getString("host"))
                    .put("port", vless.getInt("port"))
                    .put("users", new JSONArray().put(user)))))
                .put("streamSettings", stream)));
        // Indented by two spaces for readability; the text is written as is to the runner's config
        // file.
        return config.toString(2);
    }

    private static String decode(String value) {
        try {
            // '+' decodes to a space, and a malformed escape such as "%zz" throws, so the raw text
            // is returned unchanged.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }
}
