/*
 * Holds one immutable choice of protocol runner: protocol name, server code, local SOCKS host and
 * port, and a tag for where the settings came from. Values go in through the nested Builder. The
 * private constructor cleans every string and the port once, so the getters, safeLabel and
 * isBetaNode4ShalCore only ever see cleaned values. The static factories fix the known
 * combinations and take from the caller only the server code or SOCKS endpoint a route needs.
 */
package ru.obtavel.android;

public final class ProtocolRunnerConfig {

    /**
     * Each preset runner has its own local SOCKS port, and the Xray port is also the fallback for
     * any port that is zero or negative.
     */
    public static final int XRAY_SOCKS_PORT = 10808;
    public static final int HYSTERIA2_SOCKS_PORT = 10809;
    public static final int SHALCORE_SOCKS_PORT = 11080;
    public static final int CRONET_H2_BIDI_LAB_SOCKS_PORT = 12080;
    public static final int CRONET_H3_QUIC_LAB_SOCKS_PORT = 12081;

    private final String protocolName;
    private final String serverCode;
    private final String localSocksHost;
    private final int localSocksPort;
    private final String configSource;

    /**
     * Strings pass through safe(). Null or blank takes a default, and in any other text every
     * character other than a letter, digit, dot, underscore or hyphen becomes an underscore, so a
     * host containing colons is changed the same way.
     */
    private ProtocolRunnerConfig(Builder builder) {
        this.protocolName = safe(builder.protocolName, "xray");
        this.serverCode = safe(builder.serverCode, "active");
        this.localSocksHost = safe(builder.localSocksHost, "127.0.0.1");
        this.localSocksPort = builder.localSocksPort > 0 ? builder.localSocksPort : XRAY_SOCKS_PORT;
        this.configSource = safe(builder.configSource, "saved_profile");
    }

    public static ProtocolRunnerConfig xray(String serverCode) {
        return new Builder()
            .setProtocolName("xray")
            .setServerCode(serverCode)
            .setLocalSocksHost("127.0.0.1")
            .setLocalSocksPort(XRAY_SOCKS_PORT)
            .setConfigSource("saved_profile")
            .build();
    }

    public static ProtocolRunnerConfig hysteria2Test() {
        return new Builder()
            .setProtocolName("hysteria2")
            .setServerCode("node4-fi")
            .setLocalSocksHost("127.0.0.1")
            .setLocalSocksPort(HYSTERIA2_SOCKS_PORT)
            .setConfigSource("private_test")
            .build();
    }

    public static ProtocolRunnerConfig shalCoreDebug(String localSocksHost, int localSocksPort) {
        return new Builder()
            .setProtocolName("shal-core")
            .setServerCode("debug-local")
            .setLocalSocksHost(localSocksHost)
            .setLocalSocksPort(localSocksPort)
            .setConfigSource("app_private_debug_profile")
            .build();
    }

    /**
     * Every varying field comes from the caller, so a null serverCode becomes "active" and a null
     * configSource becomes "saved_profile".
     */
    public static ProtocolRunnerConfig shalCoreRoute(
        String serverCode,
        String localSocksHost,
        int localSocksPort,
        String configSource
    ) {
        return new Builder()
            .setProtocolName("shal-core")
            .setServerCode(serverCode)
            .setLocalSocksHost(localSocksHost)
            .setLocalSocksPort(localSocksPort)
            .setConfigSource(configSource)
            .build();
    }

    public static ProtocolRunnerConfig shalCoreBetaNode4(String localSocksHost, int localSocksPort) {
        return new Builder()
            .setProtocolName("shal-core")
            .setServerCode("node4-fi")
            .setLocalSocksHost(localSocksHost)
            .setLocalSocksPort(localSocksPort)
            .setConfigSource("beta_node4_default")
            .build();
    }

    public static ProtocolRunnerConfig cronetH2BidiLab() {
        return new Builder()
            .setProtocolName("cronet-h2-bidi-lab")
            .setServerCode("node2-cronet-h2-bidi-lab")
            .setLocalSocksHost("127.0.0.1")
            .setLocalSocksPort(CRONET_H2_BIDI_LAB_SOCKS_PORT)
            .setConfigSource("owner_only_lab_route")
            .build();
    }

    public static ProtocolRunnerConfig cronetH3QuicLab() {
        return new Builder()
            .setProtocolName("cronet-h3-quic-lab")
            .setServerCode("node2-cronet-h3-quic-lab")
            .setLocalSocksHost("127.0.0.1")
            .setLocalSocksPort(CRONET_H3_QUIC_LAB_SOCKS_PORT)
            .setConfigSource("selected_tester_h3_route")
            .build();
    }

    public String protocolName() {
        return protocolName;
    }

    public String serverCode() {
        return serverCode;
    }

    public String localSocksHost() {
        return localSocksHost;
    }

    public int localSocksPort() {
        return localSocksPort;
    }

    public String configSource() {
        return configSource;
    }

    /**
     * Joins the two cleaned names with a slash, so xray(null) gives "active/xray". Cleaning turns
     * any slash inside a value into an underscore, so this is the only slash in the label.
     */
    public String safeLabel() {
        return serverCode + "/" + protocolName;
    }

    /**
     * Compares the cleaned fields, so it is true for anything built by shalCoreBetaNode4 and for
     * any Builder given the same three values, whatever the host and port.
     */
    public boolean isBetaNode4ShalCore() {
        return "shal-core".equals(protocolName)
            && "node4-fi".equals(serverCode)
            && "beta_node4_default".equals(configSource);
    }

    /**
     * Trimming comes first, so a value of only spaces counts as empty and takes the fallback,
     * which is returned without replacement.
     */
    private static String safe(String value, String fallback) {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) return fallback;
        return safe.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Setters only store values and check nothing; defaults and cleaning happen in build(). An
     * unset port stays 0 and so becomes 10808, and each build() makes a new config from the
     * current fields.
     */
    public static final class Builder {
        private String protocolName;
        private String serverCode;
        private String localSocksHost;
        private int localSocksPort;
        private String configSource;

        public Builder setProtocolName(String protocolName) {
            this.protocolName = protocolName;
            return this;
        }

        public Builder setServerCode(String serverCode) {
            this.serverCode = serverCode;
            return this;
        }

        public Builder setLocalSocksHost(String localSocksHost) {
            this.localSocksHost = localSocksHost;
            return this;
        }

        public Builder setLocalSocksPort(int localSocksPort) {
            this.localSocksPort = localSocksPort;
            return this;
        }

        public Builder setConfigSource(String configSource) {
            this.configSource = configSource;
            return this;
        }

        public ProtocolRunnerConfig build() {
            return new ProtocolRunnerConfig(this);
        }
    }
}
