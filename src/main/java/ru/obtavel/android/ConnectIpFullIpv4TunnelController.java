package ru.obtavel.android;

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
