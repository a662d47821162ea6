/*
 * Picks the ProtocolRunnerConfig to run and turns a config into a ProtocolRunner. selectConfig
 * tries the shal-core debug profile first, then the Hysteria2 debug test. Otherwise it builds an
 * Xray config whose server code comes from the host of a saved VLESS link. create dispatches only
 * on the config's protocol name.
 */
package ru.obtavel.android;

import android.content.Context;

import java.util.Locale;

public final class ProtocolRunnerSelector {

    private ProtocolRunnerSelector() {
    }

    public static ProtocolRunnerConfig selectConfig(Context context) {
        ProtocolRunnerConfig shalCoreConfig = selectShalCoreConfig(context);
        if (shalCoreConfig != null) return shalCoreConfig;

        return selectCompatibilityConfig(context);
    }

    public static ProtocolRunnerConfig selectCompatibilityConfig(Context context) {
        if (Hysteria2ProtocolRunner.isDebugTestEnabled(context)) {
            return ProtocolRunnerConfig.hysteria2Test();
        }

        return selectXrayConfig(context);
    }

    public static ProtocolRunnerConfig selectXrayConfig(Context context) {
        return ProtocolRunnerConfig.xray(resolveXrayServerCode(context));
    }

    /**
     * A null config or any unmatched protocol name yields an XrayProtocolRunner, and both cronet
     * lab names create a CronetH2BidiLabRunner.
     */
    public static ProtocolRunner create(Context context, ProtocolRunnerConfig config) {
        if (config != null && "cronet-h2-bidi-lab".equals(config.protocolName())) {
            return new CronetH2BidiLabRunner(context);
        }
        if (config != null && "cronet-h3-quic-lab".equals(config.protocolName())) {
            return new CronetH2BidiLabRunner(context);
        }

        if (config != null && "shal-core".equals(config.protocolName())) {
            return new ShalCoreRunner(context);
        }

        if (config != null && "hysteria2".equals(config.protocolName())) {
            return new Hysteria2ProtocolRunner(context);
        }

        return new XrayProtocolRunner(context);
    }

    private static ProtocolRunnerConfig selectShalCoreConfig(Context context) {
        // This runs on every selection before the enabled check, so it runs even when the debug
        // profile is then not used.
        BetaNode4ProfileProvisioner.ensureDefault(context);
        if (!ShalCoreRunner.isDebugProfileEnabled(context)) return null;

        try {
            ShalCoreDebugProfile profile = ShalCoreRunner.loadDebugProfile(context);
            // The transport checks come before the beta check, so a cronet profile wins even on
            // node4. The cronet configs use their fixed loopback ports, not the profile's
            // socksHost and socksPort.
            if ("cronet_h2_bidi_lab".equals(profile.transport())) {
                return ProtocolRunnerConfig.cronetH2BidiLab();
            }
            if ("cronet_h3_quic".equals(profile.transport())) {
                return ProtocolRunnerConfig.cronetH3QuicLab();
            }
            if (BetaNode4ProfileProvisioner.isBetaNode4Profile(profile)) {
                return ProtocolRunnerConfig.shalCoreBetaNode4(
                    profile.socksHost(),
                    profile.socksPort()
                );
            }
            return ProtocolRunnerConfig.shalCoreDebug(profile.socksHost(), profile.socksPort());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String resolveXrayServerCode(Context context) {
        try {
            String link = XrayConfigStorage.getSavedLinkForDevice(
                context,
                XrayConfigStorage.getSelectedDeviceId(context)
            );
            if (link == null || !link.startsWith("vless://")) {
                link = XrayConfigStorage.getActiveSavedLink(context);
            }
            if (link != null && link.startsWith("vless://")) {
                return serverCodeForHost(XrayConfigBuilder.parseVlessUri(link).optString("host", ""));
            }
        } catch (Exception ignored) {
        }
        return "active";
    }

    /**
     * Matching uses the trimmed, lower-cased host and checks exact names before prefixes, so "
     * Node5.Example.Org " becomes "node5.example.org" and yields "node5-kz". A null or unknown
     * host gives "active".
     */
    private static String serverCodeForHost(String host) {
        String normalized = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if ("node4.provider.example".equals(normalized)) return "node4-fi";
        if ("node5.provider.example".equals(normalized)) return "node5-kz";
        if (normalized.startsWith("node4.")) return "node4-fi";
        if (normalized.startsWith("node5.")) return "node5-kz";
        return "active";
    }
}
