/*
 * Checks that XrayConfigBuilder.parseVlessUri splits a vless link into named JSON fields, and that
 * it rejects links it cannot use with IllegalArgumentException.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class XrayConfigBuilderTest {
    @Test
    public void parseVlessUriReadsIdHostPortAndQueryWithDefaults() {
        // The link has outer spaces and no encryption or type, so the asserts expect trimming, the
        // defaults none and tcp, and a percent-decoded name.
        JSONObject reality = XrayConfigBuilder.parseVlessUri(
            " vless://0a1b2c3d-0000-4000-8000-000000000001@node5.provider.example:443?security=reality&sni=www.example.com&pbk=K3y&sid=ab12&flow=xtls-rprx-vision#My%20Node ");
        assertEquals("0a1b2c3d-0000-4000-8000-000000000001", reality.optString("id"));
        assertEquals("node5.provider.example", reality.optString("host"));
        assertEquals(443, reality.optInt("port"));
        assertEquals("reality", reality.optString("security"));
        assertEquals("K3y", reality.optString("pbk"));
        assertEquals("none", reality.optString("encryption"));
        assertEquals("tcp", reality.optString("type"));
        assertEquals("My Node", reality.optString("name"));
        // A bracketed IPv6 host is expected back without its brackets.
        assertEquals("2001:db8::1", XrayConfigBuilder.parseVlessUri("vless://id@[2001:db8::1]:8443").optString("host"));
    }

    @Test
    public void parseVlessUriRefusesOtherLinks() {
        // Each link misses something: null, another scheme, no id, no port (also after a bracketed
        // host), port 0, or a non-numeric port.
        for (String link : new String[]{null, "vmess://id@host:443", "vless://host:443", "vless://id@host", "vless://id@host:0", "vless://id@host:x", "vless://id@[::1]"}) {
            try {
                XrayConfigBuilder.parseVlessUri(link);
                fail(link);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
