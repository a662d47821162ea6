/*
 * Callback contract that takes a socket, protects it and reports success as a boolean.
 */
package ru.obtavel.android.nativecore;

import java.net.Socket;

public interface SecureShalTransportSocketProtector {
    boolean protect(Socket socket);
}
