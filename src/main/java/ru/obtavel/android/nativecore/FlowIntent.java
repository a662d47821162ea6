/*
 * Describes a flow to be decided on: its packet class, which defaults to UNKNOWN when null, and a
 * packet count clamped so that negative values become 0.
 */
package ru.obtavel.android.nativecore;

public final class FlowIntent {
    private final PacketClass packetClass;
    private final long observedPackets;

    public FlowIntent(PacketClass packetClass, long observedPackets) {
        this.packetClass = packetClass == null ? PacketClass.UNKNOWN : packetClass;
        this.observedPackets = Math.max(0L, observedPackets);
    }

    public PacketClass packetClass() {
        return packetClass;
    }

    public long observedPackets() {
        return observedPackets;
    }
}
