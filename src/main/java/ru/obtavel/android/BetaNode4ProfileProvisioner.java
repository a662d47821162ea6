/*
 * Writes the on-disk profile the core reads for the best enabled beta route, and keeps the
 * existing file when it already matches that route. ensureDefault picks a route and makes sure the
 * core directory exists. Unless the route names "system", it copies the bundled CA PEM asset into
 * that directory. It then either returns early through isCurrentBetaProfile or writes a fresh
 * profile. Cronet lab routes get two files: the main profile, whose core_profile_file names a
 * companion core profile, and that companion file; other routes get only the main profile.
 */
package ru.obtavel.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class BetaNode4ProfileProvisioner {
    static final String PROFILE_NAME = "native-shaltransport-node4";
    private static final String ASSET_CA_PEM = "shalcore/node4-shaltransport-public.pem";

    private BetaNode4ProfileProvisioner() {}

    /**
     * Returns true when a matching profile already exists or one was just written. Returns false
     * for a null context, no enabled route, an unusable directory, or any exception. For an
     * exception, the only detail logged is its simple class name, passed through
     * DiagnosticsSanitizer.safeLabel.
     */
    static boolean ensureDefault(Context context) {
        if (context == null) return false;
        try {
            BetaRouteManifest.Route route = BetaRouteSelector.selectBestRoute(context);
            if (route == null) {
                AppDiagnosticsLogger.log(context, "beta_route_profile.provision_failed reason=no_enabled_route");
                return false;
            }
            File dir = ShalCoreRunner.getCoreDir(context);
            // The final isDirectory check covers mkdirs returning false because the directory
            // appeared between the exists check and the mkdirs call.
            if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
                AppDiagnosticsLogger.log(context, "beta_node4_profile.provision_failed reason=core_dir_unavailable");
                return false;
            }
            // The CA copy runs before the currency check, so a changed bundled asset still
            // replaces the file even when the profile itself is reused.
            if (!"system".equals(route.secureCaPemFile)) {
                copyAssetIfNeeded(context, ASSET_CA_PEM, new File(dir, route.secureCaPemFile));
            }
            File profile = ShalCoreRunner.getProfileFile(context);
            // Returning here leaves a matching profile file untouched, and the provisioned log
            // line is not written.
            if (isCurrentBetaProfile(context, profile, route)) return true;
            if (route.isCronetLabRoute()) {
                writeCronetLabProfiles(context, dir, profile, route);
            } else {
                // expectedSocksPort takes only the transport string, so the SOCKS port depends on
                // the transport alone and not on which route carries it.
                String transport = BetaRouteSelector.expectedProfileTransport(route);
                int socksPort = BetaRouteSelector.expectedSocksPort(transport);
                JSONObject json = new JSONObject();
                json.put("enabled", true);
                json.put("debug_override", true);
                json.put("profile_name", route.profileName());
                json.put("route_manifest_version", "beta-node-route-v2");
                json.put("route_policy", "selected_tester_h3_route_no_live_autoswitch");
                json.put("route_id", route.id);
                json.put("route_role", route.role);
                json.put("transport", transport);
                json.put("tls_profile", route.tlsProfile);
                json.put("outer_profile", route.outerProfile);
                json.put("edge_host", route.host);
                json.put("edge_dial_host", route.effectiveDialHost());
                json.put("edge_port", route.port);
                json.put("socks_host", "127.0.0.1");
                json.put("socks_port", socksPort);
                json.put("auth_mode", "none");
                json.put("secure_ca_pem_file", route.secureCaPemFile);
                // The file is overwritten whole with two-space indented JSON and a trailing
                // newline, and it is not validated with ShalCoreDebugProfile.parse the way the lab
                // path is.
                Files.write(profile.toPath(), (json.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
            }
            AppDiagnosticsLogger.log(context, "beta_route_profile.provisioned route_id=" + route.id + " profile=" + route.profileName() + " payload_logging=false");
            return true;
        } catch (Exception e) {
            AppDiagnosticsLogger.log(context, "beta_node4_profile.provision_failed reason=" + DiagnosticsSanitizer.safeLabel(e.getClass().getSimpleName()));
            return false;
        }
    }

    /**
     * Tests the profile only against the fixed route id "node4-native-18443", whatever route
     * selectBestRoute would choose now.
     */
    static boolean isBetaNode4Profile(ShalCoreDebugProfile p) {
        return BetaRouteSelector.isRouteProfile(BetaRouteManifest.routeById("node4-native-18443"), p);
    }

    /**
     * The checks run in this order: size between 1 byte and 64 KiB (65536 bytes), matching
     * route_id, agreement with isRouteProfile, and for Cronet lab routes the connect path and the
     * companion core file. Any parse or I/O exception counts as not current, so the caller
     * rewrites the profile.
     */
    private static boolean isCurrentBetaProfile(Context context, File profile, BetaRouteManifest.Route route) {
        try {
            if (profile == null || !profile.exists() || profile.length() <= 0L || profile.length() > 64L * 1024L) return false;
            String raw = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(raw);
            // The raw JSON route_id is compared before the full ShalCoreDebugProfile parse, so a
            // profile written for another route is rejected cheaply.
            if (!route.id.equals(json.optString("route_id", ""))) return false;
            ShalCoreDebugProfile p = ShalCoreDebugProfile.parse(raw);
            if (!BetaRouteSelector.isRouteProfile(route, p)) return false;
            if (!route.isCronetLabRoute()) return true;
            String expectedConnect = snapshotConnectPath(context, route);
            // An empty expected path, meaning no URL is configured, skips this check. Only a
            // configured path that differs from the stored one forces a rewrite.
            if (!expectedConnect.isEmpty() && !expectedConnect.equals(p.edgeConnectPath())) return false;
            String coreProfileFile = p.coreProfileFile();
            // The core file name is resolved against the profile's own directory and must name an
            // existing, non-empty regular file.
            return coreProfileFile != null && !coreProfileFile.trim().isEmpty()
                    && new File(profile.getParentFile(), coreProfileFile).exists()
                    && new File(profile.getParentFile(), coreProfileFile).isFile()
                    && new File(profile.getParentFile(), coreProfileFile).length() > 0L;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Builds the same base fields as the plain case plus the lab-only flags, an optional
     * edge_connect_path, and core_profile_file. The core file is written before the main profile,
     * so if that write throws, the main profile is left as it was.
     */
    private static void writeCronetLabProfiles(
            Context context,
            File coreDir,
            File profile,
            BetaRouteManifest.Route route) throws Exception {
        String transport = BetaRouteSelector.expectedProfileTransport(route);
        int socksPort = BetaRouteSelector.expectedSocksPort(transport);
        JSONObject json = new JSONObject();
        json.put("enabled", true);
        json.put("debug_override", true);
        json.put("profile_name", route.profileName());
        json.put("route_manifest_version", "beta-node-route-v2");
        json.put("route_policy", "selected_tester_h3_route_no_live_autoswitch");
        json.put("route_id", route.id);
        json.put("route_role", route.role);
        json.put("safe_for_users", false);
        json.put("live_autoswitch_allowed", false);
        json.put("normality_claim", "not_claimed");
        json.put("transport", transport);
        json.put("tls_profile", route.tlsProfile);
        json.put("outer_profile", route.outerProfile);
        json.put("edge_host", route.host);
        json.put("edge_dial_host", route.effectiveDialHost());
        json.put("edge_port", route.port);
        // The connect path is resolved when the profile is written, and isCurrentBetaProfile
        // resolves it again later. A later change to the configured URL therefore makes this
        // profile stale.
        String expectedConnect = snapshotConnectPath(context, route);
        if (!expectedConnect.isEmpty()) json.put("edge_connect_path", expectedConnect);
        json.put("socks_host", "127.0.0.1");
        json.put("socks_port", socksPort);
        json.put("auth_mode", "none");
        json.put("core_profile_file", "shal-atp-profile.json");
        json.put("secure_ca_pem_file", route.secureCaPemFile);
        // Validate the profile before anything is written.
        ShalCoreDebugProfile.parse(json.toString());
        writeCronetLabCoreProfile(coreDir, route);
        Files.write(profile.toPath(), (json.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String snapshotConnectPath(Context context, BetaRouteManifest.Route route) {
        try {
            if (context == null || route == null || route.id == null || route.id.trim().isEmpty()) return "";
            // Only the exact transport string "cronet_h3_quic" is passed to connectUrlForRoute as
            // an H3 route.
            boolean h3QuicRoute = "cronet_h3_quic".equals(route.transport);
            String configured = LiveRouteControlPlane.connectUrlForRoute(context, route.id, h3QuicRoute, "");
            if (configured == null || configured.trim().isEmpty()) return "";
            String path = new URI(configured.trim()).getRawPath();
            if (path == null || !path.startsWith("/") || path.length() > 256) return "";
            return path;
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Writes a fixed companion profile in which only the port comes from the route. Its file name
     * must stay equal to the core_profile_file value set in writeCronetLabProfiles, because
     * isCurrentBetaProfile looks the file up by that value.
     */
    private static void writeCronetLabCoreProfile(File dir, BetaRouteManifest.Route route) throws Exception {
        JSONObject core = new JSONObject();
        core.put("profile_id", "dev-web-direct");
        core.put("profile_version", "0.3");
        core.put("transport_family", "web-direct");
        core.put("family", "web");
        core.put("path_role", "direct");
        core.put("port", route.port);
        core.put("cover_endpoint", "/direct");
        JSONObject padding = new JSONObject();
        padding.put("mode", "none");
        padding.put("min_bytes", 0);
        padding.put("max_bytes", 0);
        core.put("padding_policy", padding);
        JSONObject timing = new JSONObject();
        timing.put("mode", "none");
        timing.put("min_delay_ms", 0);
        timing.put("max_delay_ms", 0);
        core.put("timing_policy", timing);
        core.put("mtu_limit", 1200);
        core.put("keepalive_range", new JSONArray().put(30).put(60));
        core.put("fallback_profiles", new JSONArray().put("dev-web-safe").put("dev-emergency-lowband"));
        core.put("service_preferences", new JSONArray().put("general"));
        JSONObject path = new JSONObject();
        path.put("allow_direct", true);
        path.put("allow_relay", false);
        path.put("max_hops", 0);
        path.put("preferred_exit_regions", new JSONArray());
        path.put("avoid_exit_regions", new JSONArray());
        core.put("path_policy", path);
        JSONObject service = new JSONObject();
        service.put("prefer", new JSONArray().put("general_web"));
        service.put("avoid_if_health_bad", new JSONArray().put("general_https"));
        core.put("service_policy", service);
        JSONObject health = new JSONObject();
        health.put("youtube_min", "unknown");
        health.put("telegram_voice_min", "unknown");
        health.put("udp_realtime_min", "unknown");
        health.put("general_https_min", "degraded");
        core.put("health_requirements", health);
        JSONObject mesh = new JSONObject();
        mesh.put("max_hops", 0);
        mesh.put("entry_required", false);
        mesh.put("relay_allowed", false);
        mesh.put("exit_required", true);
        core.put("mesh_policy", mesh);
        JSONObject rotation = new JSONObject();
        rotation.put("cooldown_seconds", 120);
        rotation.put("max_failures_before_rotation", 2);
        rotation.put("profile_ttl_seconds", 300);
        core.put("rotation_policy", rotation);
        Files.write(new File(dir, "shal-atp-profile.json").toPath(), (core.toString(2) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole asset into memory and rewrites the output only when its content differs.
     * When the lengths already differ, the byte comparison is skipped and the file is written
     * straight away; opening with append set to false truncates it first.
     */
    private static void copyAssetIfNeeded(Context context, String assetName, File output) throws Exception {
        byte[] asset;
        try (InputStream input = context.getAssets().open(assetName)) {
            asset = readAllBytes(input);
        }
        if (output.exists() && output.length() == asset.length) {
            byte[] current = Files.readAllBytes(output.toPath());
            if (Arrays.equals(current, asset)) return;
        }
        try (FileOutputStream out = new FileOutputStream(output, false)) {
            out.write(asset);
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. A zero-length read just loops again, so
     * the result holds every byte the stream yields.
     */
    private static byte[] readAllBytes(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
