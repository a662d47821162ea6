/*
 * Delivery mode of a transport; NativeTransportConstraints uses STREAM when given null.
 */
package ru.obtavel.android.nativecore;

public enum NativeTransportMode {
    STREAM,
    DATAGRAM
}
