/*
 * Gathers fixed policy strings, limits and flags for the native core and answers a few yes/no
 * safety questions. debugFailClosed lets only TCP_SYN through and fails closed for every other
 * class, null included. The three risk checks each flag any count above zero.
 */
package ru.obtavel.android.nativecore;

public final class NativeCoreSafetyPolicy {
    public static final String DNS_POLICY_MODE = "blocked_until_supported";
    public static final String DOT_853_POLICY = "reject_until_supported";
    public static final String IPV6_POLICY = "unsupported_fail_closed";
    public static final String UDP_POLICY = "reject_until_supported";
    public static final String MTU_POLICY_VERSION = "v0.68f";
    public static final String BOUNDED_BUFFER_POLICY = "required";
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes. NativeMiniFlowLoop passes this value as the budget of
     * the session it creates.
     */
    public static final long MEMORY_BUDGET_SOFT_LIMIT_BYTES = 10L * 1024L * 1024L;
    public static final String MEMORY_BUDGET_REASON = "future_ios_network_extension_guard";
    public static final boolean DEBUG_FAIL_CLOSED_UNTIL_SUPPORTED = true;

    public static final int TUN_MTU_BASELINE = 1350;
    public static final String DEBUG_DNS_ENFORCEMENT_MODE = "blocked_until_supported";
    public static final String DEBUG_DOT_853_ENFORCEMENT_MODE = "reject_until_supported";
    public static final String DEBUG_UDP_ENFORCEMENT_MODE = "reject_until_supported";
    public static final String DEBUG_QUIC_ENFORCEMENT_MODE = "reject_until_supported";
    public static final String DEBUG_IPV6_ENFORCEMENT_MODE = "unsupported_fail_closed";
    public static final String DEBUG_FRAGMENT_ENFORCEMENT_MODE = "fragment_gate_required";
    public static final boolean IPV6_BLACKHOLE_REQUIRED_UNTIL_SUPPORTED = true;
    public static final boolean UDP_REJECT_SUPPORTED = false;

    private NativeCoreSafetyPolicy() {
    }

    /**
     * This matches NativeFlowPolicyEngine, which also allows only TCP_SYN; change both together
     * when a class's handling changes.
     */
    public static boolean debugFailClosed(PacketClass packetClass) {
        if (packetClass == null) {
            return true;
        }
        switch (packetClass) {
            case TCP_SYN:
                return false;
            case DNS_UDP53:
            case DOT_TCP853:
            case UDP_UNKNOWN:
            case UDP_QUIC:
            case IPV6_UNKNOWN:
            case FRAGMENT:
            case UNKNOWN:
                return true;
            // Any PacketClass constant not listed above lands here and fails closed.
            default:
                return true;
        }
    }

    /**
     * Any fragmented packet counts as a suspected MTU blackhole, while zero or negative counts
     * return false. The two methods below apply the same rule to IPv6 and DNS packet counts.
     */
    public static boolean mtuBlackholeSuspected(long fragmentedPackets) {
        return fragmentedPackets > 0L;
    }

    public static boolean ipv6DirectLeakRisk(long ipv6Packets) {
        return ipv6Packets > 0L;
    }

    public static boolean privateDnsRisk(long dnsPackets) {
        return dnsPackets > 0L;
    }
}
