package ru.obtavel.android;

/**
 * A protocol core that the VPN runs behind a local SOCKS port.
 */
public interface ProtocolRunner {
    String start(ProtocolRunnerConfig config) throws Exception;

    String stop();

    boolean isRunning();

    String localSocksHost();

    int localSocksPort();

    String protocolName();

    String safeStatus();
}
