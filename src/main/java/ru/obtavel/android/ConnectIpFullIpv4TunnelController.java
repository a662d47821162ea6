package ru.obtavel.android;

import android.os.ParcelFileDescriptor;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controller of the tun proof service's full_ipv4 mode. The route control plane hands it the
 * egress addresses the selected route is expected to show to the outside.
 */
final class ConnectIpFullIpv4TunnelController {
    private ConnectIpFullIpv4TunnelController() {}

    /**
     * Carries the whole IPv4 interface over the open session, but only once the egress the session
     * shows ("egress_ipv4" or "egress_ipv6" of the open result) is one the route expects: without
     * an expectation, or on a mismatch, no packet is carried.
     */
    static String run(ParcelFileDescriptor tun, long sessionHandle, JSONObject open, EgressExpectation expected,
                      int idleMs, int timeoutMs) throws Exception {
        String observed = open.optString("egress_ipv4", open.optString("egress_ipv6", ""));
        String check = !expected.present ? expected.reason : expected.matches(observed) ? "match" : "egress_mismatch";
        JSONObject result = "match".equals(check)
                ? ConnectIpTunProofService.pump(tun, sessionHandle, ConnectIpTunProofService.MODE_FULL_IPV4, idleMs, timeoutMs)
                : new JSONObject().put("status", "FAIL").put("mode", ConnectIpTunProofService.MODE_FULL_IPV4)
                        .put("error_class", check);
        return result.put("egress_check", check)
                .put("expected_egress_ipv4_count", expected.expectedIpv4Count())
                .put("expected_egress_ipv6_count", expected.expectedIpv6Count())
                .toString();
    }

    /**
     * The expected egress of a route, as the route snapshot states it. A snapshot that names no
     * address and no prefix gives the same result as missing metadata.
     */
    static final class EgressExpectation {
        final boolean present;
        final String reason;
        final List<String> ipv4;
        final List<String> ipv6;
        final List<String> ipv6Prefixes;

        private EgressExpectation(boolean present, String reason, List<String> ipv4, List<String> ipv6,
                                  List<String> ipv6Prefixes) {
            this.present = present;
            this.reason = reason;
            this.ipv4 = Collections.unmodifiableList(new ArrayList<>(ipv4));
            this.ipv6 = Collections.unmodifiableList(new ArrayList<>(ipv6));
            this.ipv6Prefixes = Collections.unmodifiableList(new ArrayList<>(ipv6Prefixes));
        }

        static EgressExpectation missing(String reason) {
            List<String> none = Collections.emptyList();
            return new EgressExpectation(false, reason, none, none, none);
        }

        static EgressExpectation fromSnapshot(ArrayList<String> ipv4, ArrayList<String> ipv6,
                                              ArrayList<String> ipv6Prefixes) {
            List<String> none = Collections.emptyList();
            List<String> v4 = ipv4 == null ? none : ipv4;
            List<String> v6 = ipv6 == null ? none : ipv6;
            List<String> prefixes = ipv6Prefixes == null ? none : ipv6Prefixes;
            if (v4.isEmpty() && v6.isEmpty() && prefixes.isEmpty()) {
                return missing("missing_expected_egress_metadata");
            }
            return new EgressExpectation(true, "server_snapshot", v4, v6, prefixes);
        }

        /** An address listed for its family, or an IPv6 address inside one of the prefixes. */
        boolean matches(String address) throws Exception {
            if (address.isEmpty()) {
                return false;
            }
            byte[] raw = InetAddress.getByName(address).getAddress();
            for (String candidate : raw.length == 4 ? ipv4 : ipv6) {
                if (InetAddress.getByName(candidate).equals(InetAddress.getByAddress(raw))) {
                    return true;
                }
            }
            for (String prefix : raw.length == 4 ? Collections.<String>emptyList() : ipv6Prefixes) {
                int slash = prefix.indexOf('/');
                byte[] net = InetAddress.getByName(slash < 0 ? prefix : prefix.substring(0, slash)).getAddress();
                int bits = slash < 0 ? 128 : Integer.parseInt(prefix.substring(slash + 1));
                boolean inside = net.length == 16;
                for (int i = 0; inside && i < bits; i++) {
                    inside = ((net[i / 8] ^ raw[i / 8]) & (0x80 >> (i % 8))) == 0;
                }
                if (inside) {
                    return true;
                }
            }
            return false;
        }

        int expectedIpv4Count() {
            return ipv4.size();
        }

        /**
         * Counts the IPv6 addresses and the IPv6 prefixes, since either one states an IPv6 egress.
         */
        int expectedIpv6Count() {
            return ipv6.size() + ipv6Prefixes.size();
        }
    }
}
