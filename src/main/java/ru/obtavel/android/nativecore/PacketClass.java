/*
 * Packet categories, most with a matching gate count in NativeMiniFlowLoopResult.
 */
package ru.obtavel.android.nativecore;

public enum PacketClass {
    TCP_SYN,
    DNS_UDP53,
    DOT_TCP853,
    UDP_QUIC,
    UDP_UNKNOWN,
    IPV6_UNKNOWN,
    FRAGMENT,
    UNKNOWN
}
