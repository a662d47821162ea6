/*
 * Transport families a NativeTransportConstraints can name; NATIVE_FRAMED_TCP is its null
 * fallback.
 */
package ru.obtavel.android.nativecore;

public enum NativeTransportFamily {
    NATIVE_FRAMED_TCP,
    TCP_MASKED,
    XHTTP_CLASS
}
