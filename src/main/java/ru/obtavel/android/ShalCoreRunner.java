/*
 * Launches an external proxy core as a child process for a VPN app, then reports on it and stops
 * it; it also selects the files that process needs. `start` checks the on-disk debug profile and
 * picks an executable, an optional edge credential and an optional auth key. It writes a redacted
 * launch record to a size-capped log, then starts the process with environment variables. The
 * process handle is static, so every instance sees one shared core. An optional local-socket
 * bridge lets the core ask the VpnService to protect its sockets, and a bundle credential is
 * recorded as used only after the process survives its first 900 ms.
 */
package ru.obtavel.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Runs the core process as a ProtocolRunner. Instance state is the config, the started profile,
 * the local SOCKS endpoint and the protect bridge, while the process and its log thread are static
 * and shared by all instances.
 */
public final class ShalCoreRunner implements ProtocolRunner {
    private static final String TAG = "ShalCoreRunner";

    public static final int DEFAULT_SOCKS_PORT = 11080;

    /**
     * Three candidate executable names; selectExecutableArtifact tries the runner library first,
     * then the app-private file, then the legacy library.
     */
    private static final String LEGACY_EXECUTABLE_FILE_NAME = "shal-core";
    private static final String LEGACY_NATIVE_EXECUTABLE_FILE_NAME = "libshalcore.so";
    private static final String NATIVE_RUNNER_EXECUTABLE_FILE_NAME = "libshalcore_runner.so";
    private static final String CORE_DIR_NAME = "shalcore";
    private static final String PROFILE_FILE_NAME = "shalcore-profile.json";
    private static final String CREDENTIAL_STATE_FILE_NAME = "credential-state.json";
    private static final String STAGE_PHASE_FILE_NAME = "shalcore-stage-phase.txt";
    /**
     * Once the log grows past this many bytes, rotateLogIfNeeded moves it to a ".1" file before
     * the next append.
     */
    private static final long MAX_LOG_BYTES = 1_000_000L;
    /**
     * Edge credential files must be between 1 and 900 bytes; requireEdgeCredentialFile rejects
     * anything outside that range.
     */
    private static final long MAX_EDGE_CREDENTIAL_BYTES = 900L;
    /**
     * Relay permits over this size are logged as "oversized" and are never hashed.
     */
    private static final long MAX_RELAY_PERMIT_BYTES = 900L;

    /**
     * Static, so a second runner instance reports and stops the same core. It is null before the
     * first start, after stop, and after an early exit.
     */
    private static Process shalCoreProcess;
    private static Thread logThread;

    private final Context appContext;
    private final VpnService vpnService;
    /**
     * Replaced only when start receives a non-null config; nothing else in this class reads it.
     */
    private ProtocolRunnerConfig activeConfig = ProtocolRunnerConfig.shalCoreDebug("127.0.0.1", DEFAULT_SOCKS_PORT);
    private ShalCoreDebugProfile startedProfile;
    /**
     * The host and port are copied from the profile once start succeeds. The port is reset to 0 by
     * stop, and the accessors hide both unless the core is alive.
     */
    private String resolvedLocalSocksHost = "127.0.0.1";
    private int resolvedLocalSocksPort = 0;
    /**
     * Owned by this runner from a successful process start until stop, a failed early check, or
     * the next start closes it.
     */
    private ProtectFdBridge protectFdBridge;

    public ShalCoreRunner(Context context) {
        this.appContext = context.getApplicationContext();
        // Stays null when the context is not a VpnService, and any profile that asks for native
        // socket protection then fails to start.
        this.vpnService = context instanceof VpnService ? (VpnService) context : null;
    }

    public static File getCoreDir(Context context) {
        return new File(context.getFilesDir(), CORE_DIR_NAME);
    }

    public static File getProfileFile(Context context) {
        return new File(getCoreDir(context), PROFILE_FILE_NAME);
    }

    public static File getStagePhaseFile(Context context) {
        return new File(getCoreDir(context), STAGE_PHASE_FILE_NAME);
    }

    public static File getExecutableFile(Context context) {
        return resolveExecutableArtifact(context).file;
    }

    public static File getNativeExecutableFile(Context context) {
        return getNativeRunnerExecutableFile(context);
    }

    public static File getNativeRunnerExecutableFile(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, NATIVE_RUNNER_EXECUTABLE_FILE_NAME);
    }

    public static File getLegacyNativeExecutableFile(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, LEGACY_NATIVE_EXECUTABLE_FILE_NAME);
    }

    public static File getLegacyExecutableFile(Context context) {
        return new File(getCoreDir(context), LEGACY_EXECUTABLE_FILE_NAME);
    }

    public static File getLogFile(Context context) {
        return new File(getCoreDir(context), "shalcore.log");
    }

    /**
     * Any read or parse failure counts as "not enabled", so callers never see an exception here.
     */
    public static boolean isDebugProfileEnabled(Context context) {
        try {
            if (context == null || !getProfileFile(context).exists()) {
                return false;
            }
            return shouldSelectProfileForCurrentBuild(loadDebugProfile(context));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Selects only when the feature flag is on, the profile exists and is enabled, and the build
     * is a debug build or the profile carries its own override.
     */
    static boolean shouldSelectDebugProfile(boolean featureEnabled, boolean debugBuild, ShalCoreDebugProfile profile) {
        return featureEnabled
            && profile != null
            && profile.enabled()
            && (debugBuild || profile.debugOverride());
    }

    /**
     * Release builds accept a profile only when it exists, is enabled, and is recognised by
     * BetaNode4ProfileProvisioner.
     */
    static boolean shouldSelectApprovedReleaseProfile(boolean profileExists, ShalCoreDebugProfile profile) {
        return profileExists
            && profile != null
            && profile.enabled()
            && BetaNode4ProfileProvisioner.isBetaNode4Profile(profile);
    }

    /**
     * The debug branch gets featureEnabled false, so it never selects. The decision therefore
     * rests on the approved-release check alone.
     */
    static boolean shouldSelectProfileForCurrentBuild(ShalCoreDebugProfile profile) {
        return shouldSelectDebugProfile(false, false, profile)
            || shouldSelectApprovedReleaseProfile(true, profile);
    }

    /**
     * Rejects a missing or empty file and anything over 64 KiB (65536 bytes) before reading, so
     * parse never sees an unbounded input.
     */
    public static ShalCoreDebugProfile loadDebugProfile(Context context) throws Exception {
        File profile = getProfileFile(context);
        if (!profile.exists() || profile.length() <= 0L) {
            throw new IllegalStateException("shalcore_profile_missing");
        }
        if (profile.length() > 64 * 1024) {
            throw new IllegalStateException("shalcore_profile_too_large");
        }
        byte[] bytes = Files.readAllBytes(profile.toPath());
        return ShalCoreDebugProfile.parse(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * The start sequence runs in this order: validate the profile, resolve the files, write the
     * log header, start the optional bridge, launch the process, then wait 900 ms. A credential is
     * marked used only after all of that succeeds. Synchronized, so two starts on one instance
     * cannot both launch.
     */
    @Override
    public synchronized String start(ProtocolRunnerConfig config) throws Exception {
        // A null config keeps whatever config was active before.
        activeConfig = config != null ? config : activeConfig;
        long startedAt = SystemClock.elapsedRealtime();
        // Creates the core directory first, because the log, the profile and the process working
        // directory all live inside it.
        prepareCoreDir(appContext);

        // Returning here leaves the running process and its bridge untouched.
        if (isRunning()) {
            return "shal-core already running.";
        }
        // A core that exited on its own leaves its protect bridge open; it is closed before a new
        // one can replace it.
        closeProtectFdBridge();

        // Both checks repeat what safeStatus reports, but they throw so the caller gets a tagged
        // reason such as "shalcore_profile_disabled".
        ShalCoreDebugProfile profile = loadDebugProfile(appContext);
        if (!profile.enabled()) {
            throw new IllegalStateException("shalcore_profile_disabled");
        }
        if (!shouldSelectProfileForCurrentBuild(profile)) {
            throw new IllegalStateException("shalcore_feature_disabled");
        }

        // May return a path that does not exist; the requireExecutable call below handles that
        // case.
        ExecutableArtifact executableArtifact = resolveExecutableArtifact(appContext);
        File executable = executableArtifact.file;
        File profileFile = getProfileFile(appContext);
        File coreProfile = getCoreProfileFile(appContext, profile);
        // Only picks a credential here; a bundle credential is not consumed until the process has
        // survived the startup wait.
        SelectedCredential credential = ShalCoreLaunchPlan.requiresEdgeCredential(profile)
            ? selectEdgeCredential(getCoreDir(appContext), profile)
            : null;
        File log = getLogFile(appContext);

        ShalCoreLaunchPlan.requireExecutable(executable);
        if (ShalCoreLaunchPlan.requiresCoreProfile(profile)) {
            requireCoreProfile(coreProfile);
        }
        List<String> command = ShalCoreLaunchPlan.buildCommand(
            executable,
            coreProfile,
            profile,
            credential != null ? credential.file : null);

        // A short or missing key fails here, before anything is written to the log. Only the key's
        // presence is logged, never its value.
        String authKey = ShalCoreLaunchPlan.requiresLabAuthKey(profile)
            ? readLabAuthKey(getAuthKeyFile(appContext, profile))
            : null;
        // Captured once at launch; a later network change is not passed to the running core.
        AndroidNetworkSnapshot networkSnapshot = activeNetworkSnapshot(appContext);

        // Rotation happens before the header, so a new run's header is not split across the old
        // and new files.
        rotateLogIfNeeded(log);
        appendLog(log, "\n=== starting shal-core android runner ===\n");
        appendLog(log, "artifact_source=" + executableArtifact.source + "\n");
        appendLog(log, "artifact_basename=" + executable.getName() + "\n");
        appendLog(log, "debug_profile=" + profileFile.getAbsolutePath() + "\n");
        appendLog(log, "core_profile=" + coreProfile.getAbsolutePath() + "\n");
        appendLog(log, "auth_key_present=" + (authKey != null && !authKey.isEmpty() ? "yes" : "no") + "\n");
        appendLog(log, "edge_credential_present=" + (credential != null ? "yes" : "no") + "\n");
        appendLog(log, "active_underlay_network_class=" + networkSnapshot.underlayClass
            + " active_network_handle_present=" + (networkSnapshot.handle != null ? "yes" : "no")
            + " android_protect_native_socket=" + profile.androidProtectNativeSocket()
            + " android_bind_active_network=" + profile.androidBindActiveNetwork()
            + " payload_logging=false\n");
        if (credential != null) {
            appendLog(log,
                "edge_credential_selected=" + credential.safeName
                    + " credential_mode=" + profile.credentialMode()
                    + " credential_hash=" + credential.safeHash
                    + " credential_size=" + credential.sizeBytes
                    + " credential_provider=local_bundle"
                    + " remaining_after_select=" + credential.remainingAfterSelect
                    + " prefetch_needed=" + credential.prefetchNeeded + "\n");
        }
        // Path details are logged only for profiles with a non-empty path id.
        if (!profile.pathId().isEmpty()) {
            appendLog(log,
                "selected_path_id=" + profile.pathId()
                    + " underlay=" + profile.underlay()
                    + " network_target=" + profile.edgeAddress()
                    + " auth_edge_authority=" + profile.effectiveAuthEdgeAuthority()
                    + " relay_permit_mode=" + profile.relayPermitMode()
                    + " relay_open_before_quic=" + profile.relayOpenBeforeQuic()
                    + " path_selection_mode=" + profile.pathSelectionMode()
                    + " fallback_reason=" + profile.pathSelectionReason() + "\n");
            // Only the permit's presence, file name and a 12-hex-character digest prefix are
            // logged, never its contents.
            if ("required".equals(profile.relayPermitMode())) {
                File relayPermit = getRelayPermitFile(appContext, profile);
                appendLog(log,
                    "relay_permit_present=" + (relayPermit.exists() ? "yes" : "no")
                        + " relay_permit_file=" + profile.relayPermitFile()
                        + " relay_permit_hash=" + safeRelayPermitHash(relayPermit) + "\n");
            }
        }
        appendLog(log, "summary=" + profile.safeSummary() + "\n");

        ProcessBuilder builder = new ProcessBuilder(command);
        // Relative paths the core receives resolve against the core directory, and stderr is
        // merged into stdout so the single log thread captures both.
        builder.directory(getCoreDir(appContext));
        builder.redirectErrorStream(true);
        if (authKey != null) {
            // The key goes to the child through its environment instead of the command line.
            builder.environment().put("SHAL_ATP_LAB_AUTH_KEY", authKey);
        }
        builder.environment().put("SHAL_ANDROID_ACTIVE_UNDERLAY_CLASS", networkSnapshot.underlayClass);
        // The network handle is passed only when the profile asks the core to bind to the active
        // network and a handle was actually read.
        if (profile.androidBindActiveNetwork() && networkSnapshot.handle != null) {
            builder.environment().put("SHAL_ANDROID_ACTIVE_NETWORK_HANDLE", networkSnapshot.handle);
        }
        ProtectFdBridge fdBridge = null;
        // The bridge must be listening before the process starts, because the process learns its
        // socket name from the environment.
        if (profile.androidProtectNativeSocket()) {
            if (vpnService == null) {
                throw new IllegalStateException("shalcore_vpnservice_protect_unavailable");
            }
            fdBridge = ProtectFdBridge.start(vpnService, log);
            builder.environment().put("SHAL_ANDROID_PROTECT_FD_SOCKET", fdBridge.socketName());
            appendLog(log,
                "android_protect_fd_bridge=started socket_name_hash=" + safeShortHash(fdBridge.socketName()) + " payload_logging=false\n");
        }

        // The bridge is stored only after the process has started. If start throws, the bridge is
        // closed here instead and the IOException is rethrown after a sanitized log line.
        try {
            shalCoreProcess = builder.start();
            protectFdBridge = fdBridge;
        } catch (IOException e) {
            if (fdBridge != null) {
                fdBridge.close();
            }
            try {
                appendLog(log, "process_start_failed=" + safeFailureReason(e) + "\n");
            } catch (Exception ignored) {
            }
            throw e;
        }
        // Copies each line of core output into the log after DiagnosticsSanitizer masks it. The
        // loop ends when the stream closes, which happens when the process exits. As a daemon
        // thread, it never keeps the app alive.
        logThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(shalCoreProcess.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLog(log, DiagnosticsSanitizer.mask(line) + "\n");
                }
            } catch (Exception e) {
                try {
                    appendLog(log, "log thread error: " + e.getClass().getSimpleName() + "\n");
                } catch (Exception ignored) {
                }
            }
        }, "shalpin-shalcore-log");
        logThread.setDaemon(true);
        logThread.start();

        // A fixed 900 ms grace period. A core that dies inside this window is reported as an early
        // exit, together with its exit code.
        try {
            Thread.sleep(900);
        } catch (InterruptedException ignored) {
        }
        if (!shalCoreProcess.isAlive()) {
            int exitCode = shalCoreProcess.exitValue();
            shalCoreProcess = null;
            // Clears the dead process handle and closes the bridge, so a retry starts from a clean
            // state.
            closeProtectFdBridge();
            throw new IllegalStateException("shalcore_exited_early code=" + exitCode);
        }
        // Only bundle credentials are recorded, so a failed launch never uses up a bundle entry.
        if (credential != null && credential.fromBundle) {
            markCredentialUsed(getCoreDir(appContext), credential);
            appendLog(log, "edge_credential_marked_used=" + credential.safeName
                + " credential_hash=" + credential.safeHash + "\n");
        }
        // These fields are set last, so the SOCKS accessors expose an endpoint only for a core
        // that passed every check.
        startedProfile = profile;
        resolvedLocalSocksHost = profile.socksHost();
        resolvedLocalSocksPort = profile.socksPort();
        Log.i(TAG, "shal-core runner started transport=" + profile.transport()
            + " auth_mode=" + profile.authMode()
            + " client_id_hash=" + profile.clientIdHash());
        return "shal-core started. Log: " + log.getName()
            + " duration_ms=" + (SystemClock.elapsedRealtime() - startedAt);
    }

    /**
     * Destroys the process, closes the bridge and clears the endpoint. The "stopped" line is
     * appended even when nothing was running. A log write failure is returned as an error string,
     * not thrown.
     */
    @Override
    public synchronized String stop() {
        try {
            if (shalCoreProcess != null) {
                shalCoreProcess.destroy();
                shalCoreProcess = null;
            }
            closeProtectFdBridge();
            startedProfile = null;
            resolvedLocalSocksPort = 0;
            appendLog(getLogFile(appContext), "=== shal-core stopped ===\n");
            return "shal-core stopped.";
        } catch (Exception e) {
            return "Error stopping shal-core: " + e.getClass().getSimpleName();
        }
    }

    /**
     * Reads the static handle, so it reflects a core started by any runner instance.
     */
    @Override
    public synchronized boolean isRunning() {
        return shalCoreProcess != null && shalCoreProcess.isAlive();
    }

    /**
     * Swaps the field to null before closing, so a second call cannot close the same bridge twice.
     */
    private synchronized void closeProtectFdBridge() {
        ProtectFdBridge bridge = protectFdBridge;
        protectFdBridge = null;
        if (bridge != null) {
            bridge.close();
        }
    }

    /**
     * Returns an empty string while the core is not alive or this instance never started it.
     */
    @Override
    public String localSocksHost() {
        return isRunning() && startedProfile != null ? resolvedLocalSocksHost : "";
    }

    /**
     * Returns 0 in the same cases in which the host accessor returns an empty string.
     */
    @Override
    public int localSocksPort() {
        return isRunning() && startedProfile != null ? resolvedLocalSocksPort : 0;
    }

    @Override
    public String protocolName() {
        return "shal-core";
    }

    /**
     * Runs the same checks start would, in the same order, without launching anything. Returns
     * "running", "ready", or the first failing check as a short tag; exceptions also become tags
     * through safeFailureReason.
     */
    @Override
    public String safeStatus() {
        try {
            ShalCoreDebugProfile profile = loadDebugProfile(appContext);
            if (!profile.enabled()) {
                return "profile_disabled";
            }
            if (!shouldSelectProfileForCurrentBuild(profile)) {
                return "feature_disabled";
            }
            if (!getExecutableFile(appContext).exists()) {
                return "shalcore_artifact_missing";
            }
            if (ShalCoreLaunchPlan.requiresCoreProfile(profile) && !getCoreProfileFile(appContext, profile).exists()) {
                return "shalcore_core_profile_missing";
            }
            // Profiles without a core profile file need a CA PEM file in the core directory,
            // unless they use the value "system".
            if (!ShalCoreLaunchPlan.requiresCoreProfile(profile)
                && !"system".equals(profile.secureCaPemFile())
                && !new File(getCoreDir(appContext), profile.secureCaPemFile()).exists()) {
                return "shalcore_secure_ca_pem_missing";
            }
            if (ShalCoreLaunchPlan.requiresLabAuthKey(profile) && !getAuthKeyFile(appContext, profile).exists()) {
                return "shalcore_lab_auth_key_missing";
            }
            // Called only for its checks: an empty, exhausted or invalid credential throws, and
            // the exception becomes the status tag.
            if (ShalCoreLaunchPlan.requiresEdgeCredential(profile)) {
                selectEdgeCredential(getCoreDir(appContext), profile);
            }
            if (isRunning()) {
                return "running";
            }
            return "ready";
        } catch (Exception e) {
            return safeFailureReason(e);
        }
    }

    /**
     * Turns an error into a short tag for logs and status. Messages carrying a known prefix are
     * kept up to their first space. IOExceptions are sorted into exec-denied, missing-or-linker,
     * or plain "IOException", and anything else yields its simple class name.
     */
    static String safeFailureReason(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = error.getMessage();
        if (message != null && (message.startsWith("shalcore_")
            || message.startsWith("edge_credential_")
            || message.startsWith("relay_permit_")
            || message.startsWith("relay_open_")
            || message.startsWith("relay_session_")
            || message.startsWith("path_selection_")
            || message.startsWith("pathspec_"))) {
            // For example, "shalcore_exited_early code=1" becomes "shalcore_exited_early", which
            // drops the variable part.
            int split = message.indexOf(' ');
            return split > 0 ? message.substring(0, split) : message;
        }
        // The matches cover both the errno text and the "error=N" form of a failed process start;
        // 13 is EACCES and 2 is ENOENT.
        if (error instanceof IOException) {
            String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
            if (lower.contains("permission denied") || lower.contains("error=13")) {
                return "shalcore_artifact_exec_denied";
            }
            if (lower.contains("no such file") || lower.contains("error=2")) {
                return "shalcore_artifact_exec_missing_or_linker";
            }
            return "IOException";
        }
        return error.getClass().getSimpleName();
    }

    /**
     * Any failure, including a missing ConnectivityManager, yields class "unknown" with no handle.
     */
    private static AndroidNetworkSnapshot activeNetworkSnapshot(Context context) {
        try {
            ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager != null ? manager.getActiveNetwork() : null;
            NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
            String underlayClass = networkTypeClass(capabilities);
            String handle = network != null ? Long.toString(network.getNetworkHandle()) : null;
            return new AndroidNetworkSnapshot(underlayClass, handle);
        } catch (Exception ignored) {
            return new AndroidNetworkSnapshot("unknown", null);
        }
    }

    /**
     * Checked in a fixed order, so a network that reports both Wi-Fi and VPN transports is classed
     * as "wifi".
     */
    private static String networkTypeClass(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return "unknown";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        }
        return "unknown";
    }

    /**
     * An existing path is accepted without checking that it is a directory.
     */
    private static void prepareCoreDir(Context context) {
        File coreDir = getCoreDir(context);
        if (!coreDir.exists() && !coreDir.mkdirs()) {
            throw new IllegalStateException("shalcore_core_dir_unavailable");
        }
    }

    /**
     * Every file named in the profile resolves relative to the core directory.
     */
    private static File getCoreProfileFile(Context context, ShalCoreDebugProfile profile) {
        return new File(getCoreDir(context), profile.coreProfileFile());
    }

    static File getAuthKeyFile(Context context, ShalCoreDebugProfile profile) {
        return new File(getCoreDir(context), profile.authKeyFile());
    }

    static File getEdgeCredentialFile(Context context, ShalCoreDebugProfile profile) {
        return new File(getCoreDir(context), profile.edgeCredentialFile());
    }

    static File getCredentialBundleDir(Context context, ShalCoreDebugProfile profile) {
        return new File(getCoreDir(context), profile.credentialBundleDir());
    }

    static File getRelayPermitFile(Context context, ShalCoreDebugProfile profile) {
        return new File(getCoreDir(context), profile.relayPermitFile());
    }

    /**
     * The file must exist and hold 1 to 512 bytes, and the trimmed text must have at least 16
     * characters. A 10-character key padded with newlines still fails.
     */
    static String readLabAuthKey(File authKeyFile) throws IOException {
        if (authKeyFile == null || !authKeyFile.exists() || !authKeyFile.isFile() || authKeyFile.length() <= 0L) {
            throw new IllegalStateException("shalcore_lab_auth_key_missing");
        }
        if (authKeyFile.length() > 512L) {
            throw new IllegalStateException("shalcore_lab_auth_key_too_large");
        }
        String value = new String(Files.readAllBytes(authKeyFile.toPath()), StandardCharsets.UTF_8).trim();
        if (value.length() < 16) {
            throw new IllegalStateException("shalcore_lab_auth_key_too_short");
        }
        return value;
    }

    /**
     * In "single" mode, returns the one configured file. Any other mode treats the bundle
     * directory as a queue: the first unused ".cbor" file in name order is returned, along with
     * the count of unused files left after it.
     */
    static SelectedCredential selectEdgeCredential(File coreDir, ShalCoreDebugProfile profile) throws IOException {
        if (profile == null) {
            throw new IllegalStateException("shalcore_profile_missing");
        }
        if ("single".equals(profile.credentialMode())) {
            File credential = new File(coreDir, profile.edgeCredentialFile());
            requireEdgeCredentialFile(credential);
            return SelectedCredential.single(credential, safeCredentialHash(credential));
        }

        File bundleDir = new File(coreDir, profile.credentialBundleDir());
        if (!bundleDir.exists() || !bundleDir.isDirectory()) {
            throw new IllegalStateException("edge_credential_bundle_empty");
        }
        // Only names made of letters, digits, dot, underscore or hyphen and ending in ".cbor"
        // count; other files in the directory are ignored.
        File[] candidates = bundleDir.listFiles((dir, name) -> name != null && name.matches("[A-Za-z0-9._-]+\\.cbor"));
        if (candidates == null || candidates.length == 0) {
            throw new IllegalStateException("edge_credential_bundle_empty");
        }
        // Sorting by name makes the selection repeatable; listFiles itself returns no defined
        // order.
        Arrays.sort(candidates, Comparator.comparing(File::getName));
        // An unreadable or oversized state file reads as empty, which makes every candidate count
        // as unused again.
        Set<String> used = readUsedCredentialNames(new File(coreDir, CREDENTIAL_STATE_FILE_NAME));
        int remainingBefore = 0;
        for (File candidate : candidates) {
            if (!used.contains(candidate.getName())) {
                remainingBefore++;
            }
        }
        // Only the first unused candidate is checked. If it is empty or oversized, this throws
        // rather than moving on to the next file.
        for (File candidate : candidates) {
            if (!used.contains(candidate.getName())) {
                requireEdgeCredentialFile(candidate);
                String hash = safeCredentialHash(candidate);
                // For example, five files with two used gives remainingBefore 3, and the selected
                // file leaves remainingAfter 2.
                int remainingAfter = remainingBefore - 1;
                return SelectedCredential.bundle(candidate, hash, Math.max(0, remainingAfter));
            }
        }
        throw new IllegalStateException("edge_credential_bundle_exhausted");
    }

    /**
     * Rewrites the whole state file with the credential's name as a key under "used". Reusing a
     * name overwrites its entry, so duplicates do not inflate the count.
     */
    static void markCredentialUsed(File coreDir, SelectedCredential credential) throws Exception {
        if (credential == null || !credential.fromBundle) {
            return;
        }
        File stateFile = new File(coreDir, CREDENTIAL_STATE_FILE_NAME);
        JSONObject state = readCredentialState(stateFile);
        JSONObject used = state.optJSONObject("used");
        if (used == null) {
            used = new JSONObject();
            state.put("used", used);
        }
        JSONObject entry = new JSONObject();
        entry.put("credential_hash", credential.safeHash);
        entry.put("used_at_ms", System.currentTimeMillis());
        used.put(credential.safeName, entry);
        // current_index is simply the number of used entries after this write.
        state.put("current_index", used.length());
        state.put("last_result", "process_started");
        // Overwrites the file rather than appending, so the state always remains a single JSON
        // object.
        try (FileWriter writer = new FileWriter(stateFile, false)) {
            writer.write(state.toString());
            writer.flush();
        }
    }

    /**
     * Writes one sanitized label and a newline, replacing the previous phase. Failures are only
     * logged as a warning, so callers never see them.
     */
    static void writeStagePhase(Context context, String phase) {
        if (context == null) {
            return;
        }
        try {
            prepareCoreDir(context);
            String safePhase = safePhaseLabel(phase);
            try (FileWriter writer = new FileWriter(getStagePhaseFile(context), false)) {
                writer.write(safePhase);
                writer.write("\n");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to write shal-core stage phase", e);
        }
    }

    /**
     * Every character outside [A-Za-z0-9_.-] becomes '_', and output stops at 64 characters. For
     * example, " stage 2/ok " trims to "stage 2/ok" and becomes "stage_2_ok".
     */
    private static String safePhaseLabel(String phase) {
        if (phase == null) {
            return "unknown";
        }
        String trimmed = phase.trim();
        if (trimmed.isEmpty()) {
            return "unknown";
        }
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9')
                || ch == '_'
                || ch == '-'
                || ch == '.') {
                safe.append(ch);
            } else {
                safe.append('_');
            }
            if (safe.length() >= 64) {
                break;
            }
        }
        return safe.length() > 0 ? safe.toString() : "unknown";
    }

    /**
     * Checks run in order and each throws its own tag: missing, not a regular file, empty, then
     * over 900 bytes.
     */
    static void requireEdgeCredentialFile(File credential) {
        if (credential == null || !credential.exists()) {
            throw new IllegalStateException("edge_credential_missing");
        }
        if (!credential.isFile()) {
            throw new IllegalStateException("edge_credential_invalid");
        }
        if (credential.length() <= 0L) {
            throw new IllegalStateException("edge_credential_empty");
        }
        if (credential.length() > MAX_EDGE_CREDENTIAL_BYTES) {
            throw new IllegalStateException("edge_credential_oversized");
        }
    }

    /**
     * Keeps only keys that match the same ".cbor" name pattern used when listing candidates, so
     * stray keys cannot mark files as used.
     */
    private static Set<String> readUsedCredentialNames(File stateFile) {
        Set<String> names = new HashSet<>();
        JSONObject state = readCredentialState(stateFile);
        JSONObject used = state.optJSONObject("used");
        if (used == null) {
            return names;
        }
        Iterator<String> keys = used.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key != null && key.matches("[A-Za-z0-9._-]+\\.cbor")) {
                names.add(key);
            }
        }
        return names;
    }

    /**
     * Returns an empty object for a missing, empty, oversized (over 64 KiB) or unparsable file, so
     * the callers need no null checks.
     */
    private static JSONObject readCredentialState(File stateFile) {
        try {
            if (stateFile == null || !stateFile.exists() || stateFile.length() <= 0L) {
                return new JSONObject();
            }
            if (stateFile.length() > 64 * 1024) {
                return new JSONObject();
            }
            String raw = new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Reads the whole file and keeps the first 6 bytes of its SHA-256 digest as 12 lowercase hex
     * characters, for example "3fa0c1…" with six byte pairs. Read errors are rethrown, while any
     * other failure yields "redacted".
     */
    private static String safeCredentialHash(File credential) throws IOException {
        try {
            byte[] bytes = Files.readAllBytes(credential.toPath());
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < Math.min(6, digest.length); i++) {
                out.append(String.format(Locale.US, "%02x", digest[i]));
            }
            return out.toString();
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            return "redacted";
        }
    }

    /**
     * Returns "missing" or "oversized" without reading the file; otherwise the result is the same
     * 12-character hash used for credentials.
     */
    private static String safeRelayPermitHash(File permit) throws IOException {
        if (permit == null || !permit.exists() || !permit.isFile() || permit.length() <= 0L) {
            return "missing";
        }
        if (permit.length() > MAX_RELAY_PERMIT_BYTES) {
            return "oversized";
        }
        return safeCredentialHash(permit);
    }

    /**
     * Same 6-byte prefix as the file hash, computed over the UTF-8 string. An empty or null value
     * gives "none".
     */
    private static String safeShortHash(String value) {
        if (value == null || value.isEmpty()) {
            return "none";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < Math.min(6, digest.length); i++) {
                out.append(String.format(Locale.US, "%02x", digest[i]));
            }
            return out.toString();
        } catch (Exception ignored) {
            return "redacted";
        }
    }

    /**
     * Snapshot of a chosen credential. Its name and size are read when it is built and are not
     * updated if the file changes later.
     */
    static final class SelectedCredential {
        final File file;
        final String safeName;
        final String safeHash;
        final long sizeBytes;
        final boolean fromBundle;
        final int remainingAfterSelect;
        final boolean prefetchNeeded;

        private SelectedCredential(File file, String safeHash, boolean fromBundle, int remainingAfterSelect) {
            this.file = file;
            this.safeName = file.getName();
            this.safeHash = safeHash;
            this.sizeBytes = file.length();
            this.fromBundle = fromBundle;
            this.remainingAfterSelect = remainingAfterSelect;
            // Set when two or fewer unused bundle files would remain. Single mode always passes 0,
            // so it is always set there.
            this.prefetchNeeded = remainingAfterSelect <= 2;
        }

        static SelectedCredential single(File file, String safeHash) {
            return new SelectedCredential(file, safeHash, false, 0);
        }

        static SelectedCredential bundle(File file, String safeHash, int remainingAfterSelect) {
            return new SelectedCredential(file, safeHash, true, remainingAfterSelect);
        }
    }

    /**
     * Pairs the chosen executable with a source label written to the log.
     */
    static final class ExecutableArtifact {
        final File file;
        final String source;

        ExecutableArtifact(File file, String source) {
            this.file = file;
            this.source = source;
        }
    }

    private static final class AndroidNetworkSnapshot {
        final String underlayClass;
        final String handle;

        AndroidNetworkSnapshot(String underlayClass, String handle) {
            // Empty values are normalised here, so the environment never receives an empty network
            // class or handle.
            this.underlayClass = underlayClass == null || underlayClass.isEmpty() ? "unknown" : underlayClass;
            this.handle = handle == null || handle.isEmpty() ? null : handle;
        }
    }

    /**
     * Local socket server that receives native socket descriptors from the core process
     * and protects them through the VpnService, replying '1' on success and '0' otherwise.
     */
    private static final class ProtectFdBridge implements AutoCloseable {
        private final VpnService vpnService;
        private final File log;
        private final String socketName;
        private final LocalServerSocket serverSocket;
        private final Thread thread;
        private volatile boolean closed;

        /**
         * Binds the abstract local socket, then starts the accept thread. Binding fails with an
         * IOException if the name is already in use.
         */
        static ProtectFdBridge start(VpnService vpnService, File log) throws IOException {
            // The name is made unique per start from the uptime counter, in hex, and reaches the
            // core through an environment variable.
            String socketName = "shalcore-protect-fd-" + Long.toHexString(SystemClock.elapsedRealtime());
            LocalServerSocket serverSocket = new LocalServerSocket(socketName);
            ProtectFdBridge bridge = new ProtectFdBridge(vpnService, log, socketName, serverSocket);
            bridge.thread.start();
            return bridge;
        }

        private ProtectFdBridge(VpnService vpnService, File log, String socketName, LocalServerSocket serverSocket) {
            this.vpnService = vpnService;
            this.log = log;
            this.socketName = socketName;
            this.serverSocket = serverSocket;
            this.thread = new Thread(this::run, "shalpin-protect-fd-bridge");
            this.thread.setDaemon(true);
        }

        String socketName() {
            return socketName;
        }

        /**
         * Serves one client at a time until close. After close, the server socket throws, and
         * because closed is already true the loop exits without logging that error.
         */
        private void run() {
            while (!closed) {
                try (LocalSocket client = serverSocket.accept()) {
                    handle(client);
                } catch (IOException e) {
                    // Accept errors while the bridge is still open are logged, and the loop keeps
                    // waiting for the next client.
                    if (!closed) {
                        appendBridgeLog("android_protect_fd_bridge_accept_error="
                            + safeFailureReason(e) + " payload_logging=false\n");
                    }
                }
            }
        }

        /**
         * Each request carries one marker byte with a socket descriptor attached. The reply is a
         * single '1' or '0', and one redacted log line records the descriptor number, whether
         * protect was called, and the error class.
         */
        private void handle(LocalSocket client) {
            boolean success = false;
            int fdValue = -1;
            boolean attempted = false;
            String errorClass = "none";
            FileDescriptor[] received = null;
            try {
                // The 2-second timeout keeps a silent client from blocking the single accept loop.
                client.setSoTimeout(2000);
                // Android returns ancillary descriptors together with the data read that carried
                // them, so the marker byte must be read before asking for them.
                int marker = client.getInputStream().read();
                received = client.getAncillaryFileDescriptors();
                // The socket name is no secret, so only a peer of the app's own uid, as the core
                // is, gets its sockets protected.
                if (client.getPeerCredentials().getUid() != android.os.Process.myUid()) {
                    errorClass = "peer_uid_mismatch";
                } else if (marker < 0) {
                    errorClass = "empty_request";
                } else if (received == null || received.length == 0 || received[0] == null) {
                    errorClass = "missing_fd";
                } else {
                    // Protect is called on a duplicate of the first descriptor, which is always
                    // closed afterwards. Any further descriptors are ignored apart from being
                    // closed below.
                    ParcelFileDescriptor duplicated = ParcelFileDescriptor.dup(received[0]);
                    try {
                        fdValue = duplicated.getFd();
                        attempted = true;
                        success = vpnService.protect(fdValue);
                    } finally {
                        try {
                            duplicated.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } catch (Exception e) {
                errorClass = safeFailureReason(e);
            } finally {
                // Each received descriptor is this process's own copy of the core's socket. Like
                // the duplicate, it is closed once the request is handled.
                if (received != null) {
                    for (FileDescriptor descriptor : received) {
                        try {
                            Os.close(descriptor);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // The reply is written after the descriptors are closed. A write failure is ignored,
            // since the client may already have gone.
            try {
                OutputStream output = client.getOutputStream();
                output.write(success ? '1' : '0');
                output.flush();
            } catch (IOException ignored) {
            }
            appendBridgeLog("android_protect_fd_bridge_request"
                + " fd=" + fdValue
                + " protect_called=" + attempted
                + " protect_result=" + (success ? "success" : "fail")
                + " called_before_connect=true"
                + " error_class=" + errorClass
                + " payload_logging=false\n");
        }

        private void appendBridgeLog(String line) {
            try {
                appendLog(log, line);
            } catch (Exception ignored) {
            }
        }

        /**
         * Setting the flag first lets run() tell its own shutdown apart from a real accept error.
         */
        @Override
        public void close() {
            closed = true;
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Resolves the three candidate paths for this app and applies the fixed preference order.
     */
    private static ExecutableArtifact resolveExecutableArtifact(Context context) {
        return selectExecutableArtifact(
            getNativeRunnerExecutableFile(context),
            getLegacyNativeExecutableFile(context),
            getLegacyExecutableFile(context));
    }

    /**
     * Each candidate must exist, be a regular file and be non-empty. The app-private file outranks
     * the legacy native library.
     */
    static ExecutableArtifact selectExecutableArtifact(File nativeRunner, File legacyNative, File appPrivate) {
        if (nativeRunner != null && nativeRunner.exists() && nativeRunner.isFile() && nativeRunner.length() > 0L) {
            return new ExecutableArtifact(nativeRunner, "nativeLibraryDirRunner");
        }
        if (appPrivate != null && appPrivate.exists() && appPrivate.isFile() && appPrivate.length() > 0L) {
            return new ExecutableArtifact(appPrivate, "appPrivateFiles");
        }
        if (legacyNative != null && legacyNative.exists() && legacyNative.isFile() && legacyNative.length() > 0L) {
            return new ExecutableArtifact(legacyNative, "legacyNativeLibraryDir");
        }
        // If none qualifies, the app-private path is still returned, so the missing file is
        // reported later by whichever check uses it.
        return new ExecutableArtifact(appPrivate, "appPrivateFiles");
    }

    /**
     * Same bounds as the debug profile: it must be non-empty and at most 64 KiB.
     */
    private static void requireCoreProfile(File coreProfile) {
        if (coreProfile == null || !coreProfile.exists() || coreProfile.length() <= 0L) {
            throw new IllegalStateException("shalcore_core_profile_missing");
        }
        if (coreProfile.length() > 64 * 1024) {
            throw new IllegalStateException("shalcore_core_profile_too_large");
        }
    }

    /**
     * Static and synchronized on the class, so lines from the start path, the log thread and the
     * bridge thread never interleave. Each call checks rotation first, then opens the file in
     * append mode.
     */
    private static synchronized void appendLog(File log, String text) throws Exception {
        File parent = log.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        rotateLogIfNeeded(log);
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write(text);
            writer.flush();
        }
    }

    /**
     * Keeps one previous file. If the old ".1" cannot be deleted, nothing rotates. If the rename
     * fails, the log is truncated to a single marker line, and all errors are swallowed.
     */
    private static void rotateLogIfNeeded(File log) {
        try {
            if (log == null || !log.exists() || log.length() <= MAX_LOG_BYTES) {
                return;
            }
            // For example, "shalcore.log" rotates to "shalcore.log.1" in the same directory.
            File rotated = new File(log.getParentFile(), log.getName() + ".1");
            if (rotated.exists() && !rotated.delete()) {
                return;
            }
            if (!log.renameTo(rotated)) {
                try (FileWriter writer = new FileWriter(log, false)) {
                    writer.write("=== shal-core log truncated after size limit ===\n");
                    writer.flush();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
