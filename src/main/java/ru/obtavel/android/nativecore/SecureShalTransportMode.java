/*
 * Lists the transport modes, of which PLATFORM_TLS_DEBUG_BRIDGE is the only value.
 */
package ru.obtavel.android.nativecore;

public enum SecureShalTransportMode {
    PLATFORM_TLS_DEBUG_BRIDGE
}
