/*
 * Contract for opening a connected socket from a client plan, using a socket protector and a
 * connect timeout in milliseconds; it may throw IOException.
 */
package ru.obtavel.android.nativecore;

import java.io.IOException;
import java.net.Socket;

public interface SecureShalTransportTlsDialer {
    Socket connect(SecureShalTransportClientPlan plan, SecureShalTransportSocketProtector protector, int socketConnectTimeoutMs) throws IOException;
}
