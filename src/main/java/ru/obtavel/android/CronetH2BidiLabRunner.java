/*
 * Starts and stops a local SOCKS bridge that tunnels over Cronet, in either an h2
 * bidirectional-stream mode or an h3 QUIC mode. start first builds a default connect URL from the
 * beta route manifest. It then lets the debug profile and LiveRouteControlPlane override the route
 * id, the transport and the URL, creates a CronetH2TunnelBridge with those values, and records its
 * port and mode. stop closes the bridge and resets that state. The getters read from that state,
 * so protocolName and localSocksPort reflect the last successful start until stop runs.
 */
package ru.obtavel.android;

import android.content.Context;

public final class CronetH2BidiLabRunner implements ProtocolRunner {
    private final Context appContext;
    /**
     * Volatile so that unsynchronized getters such as isRunning see the bridge set or cleared by
     * the synchronized start and stop.
     */
    private volatile CronetH2TunnelBridge bridge;
    private volatile boolean running;
    private volatile boolean h3Running;
    private volatile int localPort;
    private volatile CronetH2BidiLabResult lastResult;

    public CronetH2BidiLabRunner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public synchronized String start(ProtocolRunnerConfig config) throws Exception {
        // The requested protocol name only picks the default URL. Once the debug profile loads,
        // its transport or route id decides the mode, so an h3 request can end up on h2.
        boolean h3Mode = config != null && "cronet-h3-quic-lab".equals(config.protocolName());
        String routeId = "node2-cronet-h2-bidi-lab";
        String connectUrl = defaultConnectUrl(appContext, h3Mode);
        boolean resolvedH3Transport = h3Mode;
        // Any exception in this block keeps whatever was assigned before it. For example, if
        // connectUrlForRoute throws, the profile's route id and edge URL are still used.
        try {
            ShalCoreDebugProfile cronetProfile = ShalCoreRunner.loadDebugProfile(appContext);
            if (cronetProfile.routeId() != null && !cronetProfile.routeId().isEmpty()) {
                routeId = cronetProfile.routeId();
            }
            resolvedH3Transport = "cronet_h3_quic".equals(cronetProfile.transport())
                    || "node2-cronet-h3-quic-lab".equals(routeId);
            if (cronetProfile.edgeHost() != null && !cronetProfile.edgeHost().isEmpty()) {
                int edgePort = cronetProfile.edgePort() > 0 ? cronetProfile.edgePort() : 443;
                String edgeAuthority = edgePort == 443
                        ? cronetProfile.edgeHost()
                        : cronetProfile.edgeHost() + ":" + edgePort;
                connectUrl = "https://" + edgeAuthority
                        + (resolvedH3Transport ? "/_shal_lab/cronet-h3/connect" : "/_shal_lab/cronet-h2/connect");
            }
            connectUrl = LiveRouteControlPlane.connectUrlForRoute(appContext, routeId, resolvedH3Transport, connectUrl);
        } catch (Exception ignored) {
            // Fall back to the beta route manifest default endpoint.
        }
        String transportFamily = resolvedH3Transport ? "cronet_h3_quic" : "cronet_h2_bidi";
        lastResult = null;
        AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bidi_lab.echo_skipped_for_vpn_start"
                        + " route_id=" + routeId
                        + " transport_family=" + transportFamily
                        + " reason=dataplane_engine_lifecycle_isolation"
                        + " dataplane_engine_created=false"
                        + " pre_tun_echo_engine_reused=false"
                        + " payload_logging=false"
        );
        // Assigned before bridge.start(), so if start throws, the field still holds the bridge and
        // a later stop() closes it, while running stays false.
        bridge = new CronetH2TunnelBridge(
                appContext,
                routeId,
                connectUrl,
                config != null ? config.localSocksPort() : ProtocolRunnerConfig.CRONET_H2_BIDI_LAB_SOCKS_PORT,
                resolvedH3Transport
        );
        bridge.start();
        localPort = bridge.localPort();
        h3Running = resolvedH3Transport;
        running = true;
        AppDiagnosticsLogger.log(
                appContext,
                "cronet_h2_bridge.runner_ready"
                        + " route_id=" + routeId
                        + " transport_family=" + transportFamily
                        + " local_socks_port=" + localPort
                        + " payload_logging=false"
        );
        return resolvedH3Transport ? "Cronet h3 quic lab bridge ready." : "Cronet h2 bidi lab bridge ready.";
    }

    @Override
    public synchronized String stop() {
        boolean wasH3 = h3Running;
        if (bridge != null) {
            bridge.close();
            bridge = null;
        }
        running = false;
        h3Running = false;
        localPort = 0;
        return wasH3 ? "Cronet h3 quic lab bridge stopped." : "Cronet h2 bidi lab bridge stopped.";
    }

    @Override
    public boolean isRunning() {
        // All three must hold: the flag set by start, a bridge not cleared by stop, and the bridge
        // itself reporting that it is running.
        return running && bridge != null && bridge.isRunning();
    }

    @Override
    public String localSocksHost() {
        return "127.0.0.1";
    }

    @Override
    public int localSocksPort() {
        // Before the first start and after stop, localPort is 0, so the configured lab port is
        // reported instead.
        return localPort > 0 ? localPort : ProtocolRunnerConfig.CRONET_H2_BIDI_LAB_SOCKS_PORT;
    }

    @Override
    public String protocolName() {
        return h3Running ? "cronet-h3-quic-lab" : "cronet-h2-bidi-lab";
    }

    @Override
    public String safeStatus() {
        return "disabled_release_build";
    }

    private static String defaultConnectUrl(Context context, boolean h3) {
        BetaRouteManifest.Route route = BetaRouteManifest.routeById(h3
                ? "node2-cronet-h3-quic-lab"
                : "node2-cronet-h2-bidi-lab");
        String host = route != null && route.host != null && !route.host.isEmpty()
                ? route.host
                : "lab-node.example";
        int port = route != null && route.port > 0 ? route.port : 443;
        String authority = port == 443 ? host : host + ":" + port;
        return "https://" + authority + (h3 ? "/_shal_lab/cronet-h3/connect" : "/_shal_lab/cronet-h2/connect");
    }

}
