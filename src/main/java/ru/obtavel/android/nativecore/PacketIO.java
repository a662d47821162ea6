/*
 * Joins reading and writing with a named adapter; close is redeclared without a checked exception.
 */
package ru.obtavel.android.nativecore;

public interface PacketIO extends PacketReader, PacketWriter, AutoCloseable {
    String adapterName();

    @Override
    void close();
}
