/*
 * Describes a platform network interface with two name strings and hands out the PacketIO that
 * moves its packets.
 */
package ru.obtavel.android.nativecore;

public interface NetworkInterfaceAdapter {
    String platform();
    String interfaceKind();
    PacketIO packetIO();
}
