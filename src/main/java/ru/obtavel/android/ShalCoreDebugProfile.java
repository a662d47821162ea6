/*
 * Parses a JSON debug profile into an immutable set of connection settings for a local SOCKS front
 * end and a remote edge. The first bad value rejects the whole profile with an
 * IllegalArgumentException carrying a short reason code. parse first scans every key for
 * credential-like names, then reads the top-level values with their defaults. It then lets one
 * path entry override the edge endpoint and some auth settings: either a single "path" object, or
 * the winner chosen from a "paths" array by the selection rules. Last it runs validate and builds
 * the object. Each selection candidate becomes a PathOverride carrying a Health record, debug ids
 * can mark it failed, quarantined or cooling down, and a score plus tie rules pick one;
 * safeSummary renders the stored values for logs with ids, hosts and the client id masked or
 * hashed.
 */
package ru.obtavel.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShalCoreDebugProfile {
    /**
     * Default file and directory names are bare relative names, and each passes its own pattern
     * check in validate (the core profile name ends in .json, the credential name in .cbor, the
     * bundle dir has no dot segment), so a profile that omits these keys still passes its
     * file-name checks.
     */
    public static final String DEFAULT_CORE_PROFILE_FILE = "shal-atp-profile.json";
    public static final String DEFAULT_SECURE_CA_PEM_FILE = "node4-shaltransport-public.pem";
    public static final String DEFAULT_AUTH_KEY_FILE = "shalcore-lab-auth.key";
    public static final String DEFAULT_EDGE_CREDENTIAL_FILE = "edge-credential-v0.cbor";
    public static final String DEFAULT_EDGE_CREDENTIAL_BUNDLE_DIR = "credentials";
    /**
     * Credential modes accepted by validate; single is used when credential_mode is absent.
     */
    public static final String CREDENTIAL_MODE_SINGLE = "single";
    public static final String CREDENTIAL_MODE_BUNDLE = "bundle";
    /**
     * Transport names: validate accepts exactly these five and lab_tcp is the default. Only quic
     * allows the lab_hmac and edge_credential_v0 auth modes when enabled, and only secure_socks
     * allows the two Android socket flags, which must also use auth none when enabled.
     */
    public static final String TRANSPORT_QUIC = "quic";
    public static final String TRANSPORT_LAB_TCP = "lab_tcp";
    public static final String TRANSPORT_SECURE_SOCKS = "secure_socks";
    public static final String TRANSPORT_CRONET_H2_BIDI_LAB = "cronet_h2_bidi_lab";
    public static final String TRANSPORT_CRONET_H3_QUIC_LAB = "cronet_h3_quic";
    /**
     * TLS profile names; go is the default and the utls value is the only other one accepted.
     */
    public static final String TLS_PROFILE_GO = "go";
    public static final String TLS_PROFILE_UTLS_CHROME_AUTO_LAB = "utls_chrome_auto_lab";
    /**
     * Outer profile names; raw is the default.
     */
    public static final String OUTER_PROFILE_RAW = "raw";
    public static final String OUTER_PROFILE_H2_LIKE_LAB = "h2_like_lab";
    /**
     * Auth modes; none is the default, and a path entry replaces the top-level mode only when it
     * sets a non-empty auth_mode.
     */
    public static final String AUTH_NONE = "none";
    public static final String AUTH_LAB_HMAC = "lab_hmac";
    public static final String AUTH_EDGE_CREDENTIAL_V0 = "edge_credential_v0";
    /**
     * Auth key sources; not-implemented is the default, and an enabled lab_hmac profile must use
     * app_private_file.
     */
    public static final String AUTH_KEY_SOURCE_NOT_IMPLEMENTED = "not-implemented";
    public static final String AUTH_KEY_SOURCE_ENV = "env";
    public static final String AUTH_KEY_SOURCE_TEST_ONLY = "test-only";
    public static final String AUTH_KEY_SOURCE_APP_PRIVATE_FILE = "app_private_file";
    /**
     * Proof modes; v0 is the default, and a path entry may replace it with a non-empty proof_mode.
     */
    public static final String PROOF_MODE_V0 = "v0";
    public static final String PROOF_MODE_TLS_EXPORTER_V0 = "tls_exporter_v0";
    /**
     * Special secure_ca_pem_file value that is accepted under secure_socks without passing the
     * .pem name check.
     */
    public static final String SECURE_CA_SYSTEM_ROOTS = "system";
    /**
     * Underlay kinds a path entry may declare; readPathOverride rejects anything else, and
     * selection treats direct specially in tie breaks and in the reported reason.
     */
    public static final String UNDERLAY_DIRECT = "direct";
    public static final String UNDERLAY_UDP_RELAY = "udp_relay";
    /**
     * Relay permit modes: off is the default and the only value a direct path accepts, while
     * required is allowed only on udp_relay paths and then needs a permit file.
     */
    public static final String RELAY_PERMIT_MODE_OFF = "off";
    public static final String RELAY_PERMIT_MODE_REQUIRED = "required";

    /**
     * When true, validate also runs the edge host, dial host, port and auth pairing checks; when
     * false those checks are skipped.
     */
    private final boolean enabled;
    /**
     * Needed, on an enabled profile, for the edge_credential_v0 auth mode.
     */
    private final boolean debugOverride;
    /**
     * Empty unless a path entry was applied; underlay follows the same rule.
     */
    private final String pathId;
    private final String underlay;
    private final String transport;
    private final String tlsProfile;
    private final String outerProfile;
    /**
     * Host used in edgeAddress and, through it, as the fallback authority; edgeDialHost is the
     * host joined with the port in edgeDialAddress and falls back to this host when none is given.
     */
    private final String edgeHost;
    private final String edgeDialHost;
    private final int edgePort;
    /**
     * Either empty or a trimmed path starting with a slash, with no scheme separator, query,
     * fragment or whitespace, at most 256 characters; a non-empty value switches edgeAddress to
     * the https form.
     */
    private final String edgeConnectPath;
    /**
     * Lowercased, with localhost and blank input folded to the loopback literal by normalizeHost
     * before validate requires it to be local.
     */
    private final String socksHost;
    private final int socksPort;
    private final String authMode;
    private final String clientId;
    private final String authKeySource;
    private final String authKeyFile;
    private final String edgeCredentialFile;
    private final String credentialMode;
    private final String credentialBundleDir;
    private final String authEdgeAuthority;
    private final String proofMode;
    private final String coreProfileFile;
    private final String secureCaPemFile;
    /**
     * Trimmed and lowercased when read, but not checked by validate.
     */
    private final String routeId;
    /**
     * Set from path_selection (forced or auto_debug) when the paths array was used, otherwise
     * empty; the reason is single_path for a lone path object or the string chosen by
     * selectPathOverride.
     */
    private final String pathSelectionMode;
    private final String pathSelectionReason;
    /**
     * The relay permit fields and relayOpenBeforeQuic come only from a udp_relay path entry;
     * without one they stay empty, off and false.
     */
    private final String relayPermitFile;
    private final String relayProbePermitFile;
    private final String relayPermitMode;
    private final boolean relayOpenBeforeQuic;
    /**
     * 0 means unset; any other value must lie in 512 through 1460.
     */
    private final int outerTcpMaxSeg;
    /**
     * Both Android socket flags are accepted only with the secure_socks transport.
     */
    private final boolean androidProtectNativeSocket;
    private final boolean androidBindActiveNetwork;

    private ShalCoreDebugProfile(
            boolean enabled,
            boolean debugOverride,
            String pathId,
            String underlay,
            String transport,
            String tlsProfile,
            String outerProfile,
            String edgeHost,
            String edgeDialHost,
            int edgePort,
            String edgeConnectPath,
            String socksHost,
            int socksPort,
            String authMode,
            String clientId,
            String authKeySource,
            String authKeyFile,
            String edgeCredentialFile,
            String credentialMode,
            String credentialBundleDir,
            String authEdgeAuthority,
            String proofMode,
            String coreProfileFile,
            String secureCaPemFile,
            String routeId,
            String pathSelectionMode,
            String pathSelectionReason,
            String relayPermitFile,
            String relayProbePermitFile,
            String relayPermitMode,
            boolean relayOpenBeforeQuic,
            int outerTcpMaxSeg,
            boolean androidProtectNativeSocket,
            boolean androidBindActiveNetwork
    ) {
        // Values are stored as given; every check happens in parse before this constructor runs.
        this.enabled = enabled;
        this.debugOverride = debugOverride;
        this.pathId = pathId;
        this.underlay = underlay;
        this.transport = transport;
        this.tlsProfile = tlsProfile;
        this.outerProfile = outerProfile;
        this.edgeHost = edgeHost;
        this.edgeDialHost = edgeDialHost;
        this.edgePort = edgePort;
        this.edgeConnectPath = edgeConnectPath;
        this.socksHost = socksHost;
        this.socksPort = socksPort;
        this.authMode = authMode;
        this.clientId = clientId;
        this.authKeySource = authKeySource;
        this.authKeyFile = authKeyFile;
        this.edgeCredentialFile = edgeCredentialFile;
        this.credentialMode = credentialMode;
        this.credentialBundleDir = credentialBundleDir;
        this.authEdgeAuthority = authEdgeAuthority;
        this.proofMode = proofMode;
        this.coreProfileFile = coreProfileFile;
        this.secureCaPemFile = secureCaPemFile;
        this.routeId = routeId;
        this.pathSelectionMode = pathSelectionMode;
        this.pathSelectionReason = pathSelectionReason;
        this.relayPermitFile = relayPermitFile;
        this.relayProbePermitFile = relayProbePermitFile;
        this.relayPermitMode = relayPermitMode;
        this.relayOpenBeforeQuic = relayOpenBeforeQuic;
        this.outerTcpMaxSeg = outerTcpMaxSeg;
        this.androidProtectNativeSocket = androidProtectNativeSocket;
        this.androidBindActiveNetwork = androidBindActiveNetwork;
    }

    /**
     * Builds a profile from JSON text, throwing IllegalArgumentException with a reason code for
     * empty input, malformed JSON, credential-like keys or any failed check. Missing keys take the
     * defaults given in each opt call, and enum-like strings are trimmed and lowercased so that
     * Quic and quic read the same.
     */
    public static ShalCoreDebugProfile parse(String json) {
        // Null, empty or whitespace-only text is refused before any JSON parsing.
        if (json == null || json.trim().isEmpty()) {
            throw new IllegalArgumentException("shalcore_profile_empty");
        }

        try {
            JSONObject root = new JSONObject(json);
            // The credential scan runs before any field is read, so a forbidden key anywhere in
            // the tree, including inside paths or health objects, fails the whole profile even
            // where that field would otherwise be ignored.
            rejectCredentialMaterial(root);
            boolean enabled = root.optBoolean("enabled", false);
            boolean debugOverride = root.optBoolean("debug_override", false);
            String transport = normalize(root.optString("transport", TRANSPORT_LAB_TCP));
            String tlsProfile = normalize(root.optString("tls_profile", TLS_PROFILE_GO));
            String outerProfile = normalize(root.optString("outer_profile", OUTER_PROFILE_RAW));
            // Hosts are only trimmed here, not lowercased; their characters are checked later in
            // validate, and only when enabled.
            String edgeHost = root.optString("edge_host", "").trim();
            String edgeDialHost = root.optString("edge_dial_host", "").trim();
            int edgePort = root.optInt("edge_port", 0);
            // normalizeConnectPath throws at once on a bad path, so this check applies whether or
            // not the profile is enabled.
            String edgeConnectPath = normalizeConnectPath(root.optString("edge_connect_path", ""));
            String socksHost = normalizeHost(root.optString("socks_host", "127.0.0.1"));
            // The SOCKS host defaults to loopback and the port to the shared runner constant.
            int socksPort = root.optInt("socks_port", ProtocolRunnerConfig.SHALCORE_SOCKS_PORT);
            String authMode = normalize(root.optString("auth_mode", AUTH_NONE));
            String clientId = root.optString("client_id", "").trim();
            String authKeySource = normalize(root.optString("auth_key_source", AUTH_KEY_SOURCE_NOT_IMPLEMENTED));
            String authKeyFile = root.optString("auth_key_file", DEFAULT_AUTH_KEY_FILE).trim();
            String edgeCredentialFile = root.optString("credential_file", DEFAULT_EDGE_CREDENTIAL_FILE).trim();
            String credentialMode = normalize(root.optString("credential_mode", CREDENTIAL_MODE_SINGLE));
            String credentialBundleDir = root.optString("credential_bundle_dir", DEFAULT_EDGE_CREDENTIAL_BUNDLE_DIR).trim();
            String authEdgeAuthority = root.optString("auth_edge_authority", "").trim();
            String proofMode = normalize(root.optString("proof_mode", PROOF_MODE_V0));
            String coreProfileFile = root.optString("core_profile_file", DEFAULT_CORE_PROFILE_FILE).trim();
            String secureCaPemFile = root.optString("secure_ca_pem_file", DEFAULT_SECURE_CA_PEM_FILE).trim();
            int outerTcpMaxSeg = root.optInt("outer_tcp_maxseg", 0);
            boolean androidProtectNativeSocket = root.optBoolean("android_protect_native_socket", false);
            boolean androidBindActiveNetwork = root.optBoolean("android_bind_active_network", false);
            String routeId = normalize(root.optString("route_id", ""));
            // A paths array with at least one entry takes priority over a single path object;
            // supplying both is an error, and an empty paths array falls through to the
            // single-path branch.
            PathOverride pathOverride = null;
            String pathOverrideSelectionMode = "";
            String pathOverrideSelectionReason = "";
            JSONArray pathCandidates = root.optJSONArray("paths");
            if (pathCandidates != null && pathCandidates.length() > 0) {
                if (root.optJSONObject("path") != null) {
                    throw new IllegalArgumentException("path_selection_invalid");
                }
                // The array form needs a path_selection object; readPathSelection throws when it
                // is absent.
                PathSelection selection = readPathSelection(root.optJSONObject("path_selection"));
                pathOverride = selectPathOverride(pathCandidates, selection);
                pathOverrideSelectionMode = selection.mode;
                pathOverrideSelectionReason = pathOverride.selectionReason;
            } else {
                // readPathOverride returns null for a missing path object, which leaves every
                // top-level value in place.
                pathOverride = readPathOverride(root.optJSONObject("path"));
                if (pathOverride != null) {
                    pathOverrideSelectionReason = "single_path";
                }
            }
            String pathId = "";
            String underlay = "";
            String relayPermitFile = "";
            String relayProbePermitFile = "";
            String relayPermitMode = RELAY_PERMIT_MODE_OFF;
            boolean relayOpenBeforeQuic = false;
            // Applying a path: edge host and port always come from the path endpoint, and
            // authEdgeAuthority is always replaced (a direct path defaults it to its endpoint).
            // Transport, auth mode and proof mode change only when the path sets them non-empty. A
            // top-level edge_dial_host is kept; otherwise the path host also becomes the dial
            // host.
            if (pathOverride != null) {
                pathId = pathOverride.pathId;
                underlay = pathOverride.underlay;
                relayPermitFile = pathOverride.relayPermitFile;
                relayProbePermitFile = pathOverride.relayProbePermitFile;
                relayPermitMode = pathOverride.relayPermitMode;
                relayOpenBeforeQuic = pathOverride.relayOpenBeforeQuic;
                if (!pathOverride.transport.isEmpty()) {
                    transport = pathOverride.transport;
                }
                edgeHost = pathOverride.networkHost;
                if (edgeDialHost.isEmpty()) {
                    edgeDialHost = pathOverride.networkHost;
                }
                edgePort = pathOverride.networkPort;
                if (!pathOverride.authMode.isEmpty()) {
                    authMode = pathOverride.authMode;
                }
                if (!pathOverride.proofMode.isEmpty()) {
                    proofMode = pathOverride.proofMode;
                }
                authEdgeAuthority = pathOverride.authEdgeAuthority;
            }
            // With neither a path nor an explicit dial host, the dial host mirrors the edge host,
            // so both can still be empty, and only an enabled profile fails on that.
            if (edgeDialHost.isEmpty()) {
                edgeDialHost = edgeHost;
            }

            // validate sees the values after the path override, so a path can change which
            // transport and auth pairing is checked; routeId, the selection fields and the relay
            // fields are not passed and are checked only where they were read.
            validate(
                    enabled,
                    debugOverride,
                    transport,
                    tlsProfile,
                    outerProfile,
                    edgeHost,
                    edgeDialHost,
                    edgePort,
                    socksHost,
                    socksPort,
                    authMode,
                    clientId,
                    authKeySource,
                    authKeyFile,
                    edgeCredentialFile,
                    credentialMode,
                    credentialBundleDir,
                    authEdgeAuthority,
                    proofMode,
                    coreProfileFile,
                    secureCaPemFile,
                    outerTcpMaxSeg,
                    androidProtectNativeSocket,
                    androidBindActiveNetwork
            );
            return new ShalCoreDebugProfile(
                    enabled,
                    debugOverride,
                    pathId,
                    underlay,
                    transport,
                    tlsProfile,
                    outerProfile,
                    edgeHost,
                    edgeDialHost,
                    edgePort,
                    edgeConnectPath,
                    socksHost,
                    socksPort,
                    authMode,
                    clientId,
                    authKeySource,
                    authKeyFile,
                    edgeCredentialFile,
                    credentialMode,
                    credentialBundleDir,
                    authEdgeAuthority,
                    proofMode,
                    coreProfileFile,
                    secureCaPemFile,
                    routeId,
                    pathOverrideSelectionMode,
                    pathOverrideSelectionReason,
                    relayPermitFile,
                    relayProbePermitFile,
                    relayPermitMode,
                    relayOpenBeforeQuic,
                    outerTcpMaxSeg,
                    androidProtectNativeSocket,
                    androidBindActiveNetwork
            );
        } catch (JSONException e) {
            // Only JSONException is wrapped here; IllegalArgumentException thrown by the helpers
            // passes through with its own reason code.
            throw new IllegalArgumentException("shalcore_profile_invalid_json", e);
        }
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean debugOverride() {
        return debugOverride;
    }

    public String pathId() {
        return pathId;
    }

    public String underlay() {
        return underlay;
    }

    public String transport() {
        return transport;
    }

    public String tlsProfile() {
        return tlsProfile;
    }

    public String outerProfile() {
        return outerProfile;
    }

    public String edgeHost() {
        return edgeHost;
    }

    public String edgeDialHost() {
        return edgeDialHost;
    }

    public int edgePort() {
        return edgePort;
    }

    public String edgeConnectPath() {
        // Returns empty rather than null.
        return edgeConnectPath != null ? edgeConnectPath : "";
    }

    /**
     * Plain host:port when no connect path is set; otherwise the https scheme, then host:port,
     * then the path. For example, host h, port 443 and path /c give the https form ending in
     * h:443/c.
     */
    public String edgeAddress() {
        String address = edgeHost + ":" + edgePort;
        if (edgeConnectPath == null || edgeConnectPath.isEmpty()) {
            return address;
        }
        return "https://" + address + edgeConnectPath;
    }

    public String edgeDialAddress() {
        // Uses the dial host and never the connect path, so the result is always plain host:port.
        return edgeDialHost + ":" + edgePort;
    }

    public String socksHost() {
        return socksHost;
    }

    public int socksPort() {
        return socksPort;
    }

    public String socksAddress() {
        return socksHost + ":" + socksPort;
    }

    public String authMode() {
        return authMode;
    }

    public String clientId() {
        return clientId;
    }

    public String authKeySource() {
        return authKeySource;
    }

    public String authKeyFile() {
        return authKeyFile;
    }

    public String edgeCredentialFile() {
        return edgeCredentialFile;
    }

    public String credentialMode() {
        return credentialMode;
    }

    public String credentialBundleDir() {
        return credentialBundleDir;
    }

    public String authEdgeAuthority() {
        return authEdgeAuthority;
    }

    /**
     * Prefers the explicit authority; when it is empty, falls back to edgeAddress, which is the
     * https form if a connect path is set.
     */
    public String effectiveAuthEdgeAuthority() {
        if (authEdgeAuthority != null && !authEdgeAuthority.isEmpty()) {
            return authEdgeAuthority;
        }
        return edgeAddress();
    }

    public String proofMode() {
        return proofMode;
    }

    public String coreProfileFile() {
        return coreProfileFile;
    }

    public String secureCaPemFile() {
        return secureCaPemFile;
    }

    public String routeId() {
        return routeId;
    }

    public String pathSelectionMode() {
        return pathSelectionMode;
    }

    public String pathSelectionReason() {
        return pathSelectionReason;
    }

    public String relayPermitFile() {
        return relayPermitFile;
    }

    public String relayProbePermitFile() {
        return relayProbePermitFile;
    }

    public String relayPermitMode() {
        return relayPermitMode;
    }

    public boolean relayOpenBeforeQuic() {
        return relayOpenBeforeQuic;
    }

    public int outerTcpMaxSeg() {
        return outerTcpMaxSeg;
    }

    public boolean androidProtectNativeSocket() {
        return androidProtectNativeSocket;
    }

    public boolean androidBindActiveNetwork() {
        return androidBindActiveNetwork;
    }

    /**
     * Builds one log line. Ids and permit file names go through safeID or safeFileName, and the
     * edge host has characters outside letters, digits, dot, colon, underscore and dash replaced.
     * The dial host is shown only as ip, domain or unset, and the client id only through
     * clientIdHash. Transport, profile, auth and file fields are printed as stored, without
     * masking.
     */
    public String safeSummary() {
        return "enabled=" + enabled
                + " debug_override=" + debugOverride
                + " path_id=" + safeID(pathId)
                + " underlay=" + safeID(underlay)
                + " path_selection_mode=" + safeID(pathSelectionMode)
                + " selection_reason=" + safeID(pathSelectionReason)
                + " relay_permit_mode=" + safeID(relayPermitMode)
                + " relay_open_before_quic=" + relayOpenBeforeQuic
                + " relay_permit_file=" + safeFileName(relayPermitFile)
                + " relay_probe_permit_file=" + safeFileName(relayProbePermitFile)
                + " transport=" + transport
                + " tls_profile=" + tlsProfile
                + " outer_profile=" + outerProfile
                + " outer_tcp_maxseg=" + outerTcpMaxSeg
                + " android_protect_native_socket=" + androidProtectNativeSocket
                + " android_bind_active_network=" + androidBindActiveNetwork
                + " edge=" + safeEndpoint(edgeHost, edgePort)
                + " edge_dial_class=" + safeEndpointClass(edgeDialHost)
                + " socks=" + socksAddress()
                + " auth_mode=" + authMode
                + " auth_key_source=" + authKeySource
                + " auth_key_file=" + authKeyFile
                + " credential_file=" + edgeCredentialFile
                + " credential_mode=" + credentialMode
                + " credential_bundle_dir=" + credentialBundleDir
                + " auth_edge_authority=" + safeAuthority(effectiveAuthEdgeAuthority())
                + " proof_mode=" + proofMode
                + " core_profile_file=" + coreProfileFile
                + " secure_ca_pem_file=" + secureCaPemFile
                + " client_id_hash=" + clientIdHash();
    }

    /**
     * Returns none for an empty id. Otherwise it returns the first four bytes of the SHA-256 of
     * the UTF-8 id as eight lowercase hex digits, so log lines can be matched by client id without
     * printing it. Any failure yields redacted.
     */
    public String clientIdHash() {
        if (clientId == null || clientId.isEmpty()) {
            return "none";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(clientId.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // A SHA-256 digest is 32 bytes, so the Math.min bound always lets the loop run four
            // times.
            for (int i = 0; i < Math.min(4, hash.length); i++) {
                // For a byte, %02x prints the unsigned value, so byte -1 becomes ff rather than a
                // sign-extended string.
                builder.append(String.format(Locale.US, "%02x", hash[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            return "redacted";
        }
    }

    /**
     * Runs its checks in a fixed order, and the first failure throws its own reason code. The
     * value-set, file-name, SOCKS, segment-size and Android flag checks always apply; the host,
     * port and auth pairing checks apply only to enabled profiles.
     */
    private static void validate(
            boolean enabled,
            boolean debugOverride,
            String transport,
            String tlsProfile,
            String outerProfile,
            String edgeHost,
            String edgeDialHost,
            int edgePort,
            String socksHost,
            int socksPort,
            String authMode,
            String clientId,
            String authKeySource,
            String authKeyFile,
            String edgeCredentialFile,
            String credentialMode,
            String credentialBundleDir,
            String authEdgeAuthority,
            String proofMode,
            String coreProfileFile,
            String secureCaPemFile,
            int outerTcpMaxSeg,
            boolean androidProtectNativeSocket,
            boolean androidBindActiveNetwork
    ) {
        // Transport must be one of the five known names.
        if (!TRANSPORT_LAB_TCP.equals(transport)
                && !TRANSPORT_QUIC.equals(transport)
                && !TRANSPORT_SECURE_SOCKS.equals(transport)
                && !TRANSPORT_CRONET_H2_BIDI_LAB.equals(transport)
                && !TRANSPORT_CRONET_H3_QUIC_LAB.equals(transport)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_transport");
        }
        if (!TLS_PROFILE_GO.equals(tlsProfile) && !TLS_PROFILE_UTLS_CHROME_AUTO_LAB.equals(tlsProfile)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_tls_profile");
        }
        if (!OUTER_PROFILE_RAW.equals(outerProfile) && !OUTER_PROFILE_H2_LIKE_LAB.equals(outerProfile)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_outer_profile");
        }
        if (!AUTH_NONE.equals(authMode) && !AUTH_LAB_HMAC.equals(authMode) && !AUTH_EDGE_CREDENTIAL_V0.equals(authMode)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_auth_mode");
        }
        if (!AUTH_KEY_SOURCE_NOT_IMPLEMENTED.equals(authKeySource)
                && !AUTH_KEY_SOURCE_ENV.equals(authKeySource)
                && !AUTH_KEY_SOURCE_TEST_ONLY.equals(authKeySource)
                && !AUTH_KEY_SOURCE_APP_PRIVATE_FILE.equals(authKeySource)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_auth_key_source");
        }
        // Name checks run even when the auth mode or credential mode would not use the file.
        if (!isSafeRelativeAuthKeyFileName(authKeyFile)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_auth_key_file");
        }
        if (!isSafeRelativeCredentialFileName(edgeCredentialFile)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_edge_credential_file");
        }
        if (!CREDENTIAL_MODE_SINGLE.equals(credentialMode) && !CREDENTIAL_MODE_BUNDLE.equals(credentialMode)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_credential_mode");
        }
        if (!isSafeRelativeDirName(credentialBundleDir)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_credential_bundle_dir");
        }
        // An empty authority is allowed here; effectiveAuthEdgeAuthority then falls back to the
        // edge address.
        if (authEdgeAuthority != null && !authEdgeAuthority.isEmpty() && !isSafeAuthority(authEdgeAuthority)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_auth_edge_authority");
        }
        if (!PROOF_MODE_V0.equals(proofMode) && !PROOF_MODE_TLS_EXPORTER_V0.equals(proofMode)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_proof_mode");
        }
        // parse has already folded localhost to the loopback literal, so in practice only that
        // literal reaches this check.
        if (!isLocalHost(socksHost)) {
            throw new IllegalArgumentException("shalcore_profile_socks_must_be_local");
        }
        if (!isValidPort(socksPort)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_socks_port");
        }
        // The core profile name is checked for every transport except secure_socks, while the CA
        // PEM name is checked only for secure_socks; whichever is not checked is kept as read.
        if (!TRANSPORT_SECURE_SOCKS.equals(transport) && !isSafeRelativeJsonFileName(coreProfileFile)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_core_profile_file");
        }
        if (TRANSPORT_SECURE_SOCKS.equals(transport)
                && !SECURE_CA_SYSTEM_ROOTS.equals(secureCaPemFile)
                && !isSafeRelativePemFileName(secureCaPemFile)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_secure_ca_pem_file");
        }
        // For example, 0 passes as unset and 1400 passes, while 500 and 1500 fail.
        if (outerTcpMaxSeg != 0 && (outerTcpMaxSeg < 512 || outerTcpMaxSeg > 1460)) {
            throw new IllegalArgumentException("shalcore_profile_invalid_outer_tcp_maxseg");
        }
        if (androidProtectNativeSocket && !TRANSPORT_SECURE_SOCKS.equals(transport)) {
            throw new IllegalArgumentException("shalcore_profile_android_protect_requires_secure_socks");
        }
        if (androidBindActiveNetwork && !TRANSPORT_SECURE_SOCKS.equals(transport)) {
            throw new IllegalArgumentException("shalcore_profile_android_bind_requires_secure_socks");
        }
        // The checks below apply only when the profile is enabled.
        if (enabled) {
            if (edgeHost == null || edgeHost.trim().isEmpty()) {
                throw new IllegalArgumentException("shalcore_profile_missing_edge_host");
            }
            if (edgeDialHost == null || edgeDialHost.trim().isEmpty()) {
                throw new IllegalArgumentException("shalcore_profile_missing_edge_dial_host");
            }
            // Only characters are checked for the dial host; colons are accepted and no port is
            // expected in it.
            if (!isSafeAuthorityHost(edgeDialHost)) {
                throw new IllegalArgumentException("shalcore_profile_invalid_edge_dial_host");
            }
            if (!isValidPort(edgePort)) {
                throw new IllegalArgumentException("shalcore_profile_invalid_edge_port");
            }
            // lab_hmac needs quic, a non-blank client id and keys from app_private_file.
            if (AUTH_LAB_HMAC.equals(authMode)) {
                if (!TRANSPORT_QUIC.equals(transport)) {
                    throw new IllegalArgumentException("shalcore_profile_lab_hmac_requires_quic");
                }
                if (clientId == null || clientId.trim().isEmpty()) {
                    throw new IllegalArgumentException("shalcore_profile_lab_hmac_missing_client_id");
                }
                if (!AUTH_KEY_SOURCE_APP_PRIVATE_FILE.equals(authKeySource)) {
                    throw new IllegalArgumentException("shalcore_profile_lab_hmac_requires_private_key_file");
                }
            }
            // edge_credential_v0 needs quic and debug_override.
            if (AUTH_EDGE_CREDENTIAL_V0.equals(authMode)) {
                if (!TRANSPORT_QUIC.equals(transport)) {
                    throw new IllegalArgumentException("shalcore_profile_edge_credential_requires_quic");
                }
                if (!debugOverride) {
                    throw new IllegalArgumentException("shalcore_profile_edge_credential_requires_debug_override");
                }
            }
            // secure_socks must run with auth none.
            if (TRANSPORT_SECURE_SOCKS.equals(transport) && !AUTH_NONE.equals(authMode)) {
                throw new IllegalArgumentException("shalcore_profile_secure_socks_requires_auth_none");
            }
        }
    }

    /**
     * Walks every key of the object and recurses into nested objects and arrays, throwing when a
     * key normalizes to a forbidden name. Only key names are examined, never string values.
     */
    private static void rejectCredentialMaterial(JSONObject object) throws JSONException {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (isCredentialKey(normalize(key))) {
                throw new IllegalArgumentException("shalcore_profile_must_not_contain_auth_material");
            }
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                rejectCredentialMaterial((JSONObject) value);
            } else if (value instanceof JSONArray) {
                rejectCredentialMaterial((JSONArray) value);
            }
        }
    }

    /**
     * Arrays carry no keys, so this only descends into the containers they hold.
     */
    private static void rejectCredentialMaterial(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                rejectCredentialMaterial((JSONObject) value);
            } else if (value instanceof JSONArray) {
                rejectCredentialMaterial((JSONArray) value);
            }
        }
    }

    /**
     * Matches exactly after trimming and lowercasing, so auth_key and AUTH_KEY are refused but
     * auth_key_file and auth_key_source are not; this lets the profile name key files without
     * holding key material.
     */
    private static boolean isCredentialKey(String key) {
        return "auth_key".equals(key)
                || "shared_key".equals(key)
                || "hmac_key".equals(key)
                || "credential".equals(key)
                || "credentials".equals(key)
                || "token".equals(key)
                || "proof".equals(key)
                || "signature".equals(key)
                || "secret".equals(key)
                || "private_key".equals(key);
    }

    private static boolean isLocalHost(String host) {
        return "127.0.0.1".equals(host) || "localhost".equals(host);
    }

    /**
     * Accepts 1 through 65535; 0 and negatives fail.
     */
    private static boolean isValidPort(int value) {
        return value > 0 && value <= 65535;
    }

    /**
     * These patterns allow only letters, digits, dot, underscore and dash, so no slash can appear
     * and the name stays a single path element: a.json passes, dir/a.json fails.
     */
    private static boolean isSafeRelativeJsonFileName(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]+\\.json");
    }

    private static boolean isSafeRelativePemFileName(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]+\\.pem");
    }

    /**
     * Any extension after the last dot is accepted, so lab.key passes while a name with no dot
     * fails.
     */
    private static boolean isSafeRelativeAuthKeyFileName(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]+\\.[A-Za-z0-9_-]+");
    }

    private static boolean isSafeRelativeCredentialFileName(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]+\\.cbor");
    }

    /**
     * Permit files share the .cbor rule used for credential files.
     */
    private static boolean isSafeRelativePermitFileName(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]+\\.cbor");
    }

    private static boolean isSafeRelativeDirName(String value) {
        // The pattern alone would accept . and .., so both are refused explicitly.
        return value != null && value.matches("[A-Za-z0-9._-]+") && !value.equals(".") && !value.equals("..");
    }

    /**
     * Requires host:port split at the last colon. h:443 passes; :443 and h: fail on position; h:0
     * and h:70000 fail on the port range; a:b:443 passes with host a:b. Square brackets are
     * outside the allowed set.
     */
    private static boolean isSafeAuthority(String value) {
        if (value == null || !value.matches("[A-Za-z0-9._:-]+")) {
            return false;
        }
        int colon = value.lastIndexOf(':');
        if (colon <= 0 || colon == value.length() - 1) {
            return false;
        }
        try {
            // A digit string too long for int throws NumberFormatException, which is reported as
            // false.
            return isValidPort(Integer.parseInt(value.substring(colon + 1)));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isSafeAuthorityHost(String value) {
        // Unlike isSafeAuthority, no port is required here.
        return value != null && !value.trim().isEmpty() && value.matches("[A-Za-z0-9._:-]+");
    }

    /**
     * Lowercases the host, maps localhost and blank input to the loopback literal, and returns
     * anything else unchanged.
     */
    private static String normalizeHost(String value) {
        String host = value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
        if ("localhost".equals(host)) {
            return "127.0.0.1";
        }
        return host.isEmpty() ? "127.0.0.1" : host;
    }

    private static String normalizeConnectPath(String value) {
        String path = value != null ? value.trim() : "";
        if (path.isEmpty()) {
            return "";
        }
        // Rejects paths that do not start with a slash or that contain a scheme separator, query,
        // fragment or whitespace, and paths over 256 characters; the kept value is trimmed but
        // keeps its case.
        if (!path.startsWith("/")
                || path.contains("://")
                || path.contains("?")
                || path.contains("#")
                || path.matches(".*\\s+.*")
                || path.length() > 256) {
            throw new IllegalArgumentException("shalcore_profile_invalid_edge_connect_path");
        }
        return path;
    }

    /**
     * Shared by every enum-like field and by credential key matching: null becomes empty, and
     * anything else is trimmed and lowercased with Locale.ROOT so the result does not depend on
     * the device locale.
     */
    private static String normalize(String value) {
        return value != null ? value.trim().toLowerCase(Locale.ROOT) : "";
    }

    private static String safeEndpoint(String host, int port) {
        // A blank host prints as unset, and the port is printed even when it is 0.
        String safeHost = host != null && !host.trim().isEmpty() ? host.trim() : "unset";
        safeHost = safeHost.replaceAll("[^A-Za-z0-9._:-]", "_");
        return safeHost + ":" + port;
    }

    private static String safeEndpointClass(String host) {
        if (host == null || host.trim().isEmpty()) {
            return "unset";
        }
        String value = host.trim();
        // Only digits and dots, or any value containing a colon, count as ip; a name with letters
        // and no colon counts as domain.
        if (value.matches("[0-9.]+") || value.contains(":")) {
            return "ip";
        }
        return "domain";
    }

    /**
     * Same masking as safeEndpoint but for a whole authority string, which may be the https edge
     * address; its slashes become underscores.
     */
    private static String safeAuthority(String value) {
        String safe = value != null && !value.trim().isEmpty() ? value.trim() : "unset";
        return safe.replaceAll("[^A-Za-z0-9._:-]", "_");
    }

    private static String safeID(String value) {
        // Blank gives none; characters outside the id set, colon included, become underscores.
        return value != null && !value.trim().isEmpty() ? value.trim().replaceAll("[^A-Za-z0-9._-]", "_") : "none";
    }

    private static String safeFileName(String value) {
        // Same rule as safeID, applied to file names.
        return value != null && !value.trim().isEmpty() ? value.trim().replaceAll("[^A-Za-z0-9._-]", "_") : "none";
    }

    /**
     * Health record for one path. Each status field holds a status normalized by readHealth
     * (unknown, ok, degraded, bad or quarantined) or is empty, and the two flags mark quarantine
     * and cooldown for unusableReason.
     */
    private static final class Health {
        String generalHttps = "";
        String dns = "";
        String youtube = "";
        String telegramVoice = "";
        String googleCdn = "";
        String udpRealtime = "";
        boolean quarantined = false;
        boolean cooldownActive = false;
        String lastFailureReason = "";

        /**
         * Field-by-field copy so that applyDebugHealth can change a candidate's health without
         * touching the instance it was read with.
         */
        Health copy() {
            Health copy = new Health();
            copy.generalHttps = generalHttps;
            copy.dns = dns;
            copy.youtube = youtube;
            copy.telegramVoice = telegramVoice;
            copy.googleCdn = googleCdn;
            copy.udpRealtime = udpRealtime;
            copy.quarantined = quarantined;
            copy.cooldownActive = cooldownActive;
            copy.lastFailureReason = lastFailureReason;
            return copy;
        }

        /**
         * Scores from 3 down to 0 by the worst status. Any bad returns 0 at once, degraded caps
         * the score at 1, and unknown or empty caps it at 2, while ok and quarantined leave it
         * unchanged. For example, ok, degraded and four empty fields give 1, and six ok give 3.
         * The two flags are not scored; unusableReason handles them.
         */
        int score() {
            int score = 3;
            String[] statuses = new String[] { generalHttps, dns, youtube, telegramVoice, googleCdn, udpRealtime };
            for (String status : statuses) {
                if ("bad".equals(status)) {
                    // The score never drops below 1 before this point, so this always returns 0.
                    return Math.min(score, 0);
                }
                if ("degraded".equals(status)) {
                    score = Math.min(score, 1);
                } else if ("unknown".equals(status) || status == null || status.isEmpty()) {
                    score = Math.min(score, 2);
                }
            }
            return score;
        }
    }

    /**
     * Parsed path_selection settings. Ids are trimmed and empty when absent, and an empty debug id
     * matches no path because readPathOverride refuses empty path ids.
     */
    private static final class PathSelection {
        final String mode;
        final String forcedPathId;
        final boolean allowRelay;
        final boolean preferDirectWhenEqual;
        final String debugMarkFailedPathId;
        final String debugQuarantinePathId;
        final String debugCooldownPathId;

        PathSelection(
                String mode,
                String forcedPathId,
                boolean allowRelay,
                boolean preferDirectWhenEqual,
                String debugMarkFailedPathId,
                String debugQuarantinePathId,
                String debugCooldownPathId
        ) {
            this.mode = mode;
            this.forcedPathId = forcedPathId;
            this.allowRelay = allowRelay;
            this.preferDirectWhenEqual = preferDirectWhenEqual;
            this.debugMarkFailedPathId = debugMarkFailedPathId;
            this.debugQuarantinePathId = debugQuarantinePathId;
            this.debugCooldownPathId = debugCooldownPathId;
        }
    }

    /**
     * One parsed path entry. An empty transport, authMode or proofMode means parse keeps the
     * top-level value.
     */
    private static final class PathOverride {
        final String pathId;
        final String underlay;
        final String transport;
        final String networkHost;
        final int networkPort;
        final String authEdgeAuthority;
        final String authMode;
        final String proofMode;
        final Health health;
        final String selectionReason;
        final String relayPermitFile;
        final String relayProbePermitFile;
        final String relayPermitMode;
        final boolean relayOpenBeforeQuic;

        PathOverride(
                String pathId,
                String underlay,
                String transport,
                String networkHost,
                int networkPort,
                String authEdgeAuthority,
                String authMode,
                String proofMode,
                Health health,
                String selectionReason,
                String relayPermitFile,
                String relayProbePermitFile,
                String relayPermitMode,
                boolean relayOpenBeforeQuic
        ) {
            this.pathId = pathId;
            this.underlay = underlay;
            this.transport = transport;
            this.networkHost = networkHost;
            this.networkPort = networkPort;
            this.authEdgeAuthority = authEdgeAuthority;
            this.authMode = authMode;
            this.proofMode = proofMode;
            // Null inputs get neutral defaults: a fresh Health, empty strings, and off as the
            // permit mode.
            this.health = health != null ? health : new Health();
            this.selectionReason = selectionReason != null ? selectionReason : "";
            this.relayPermitFile = relayPermitFile != null ? relayPermitFile : "";
            this.relayProbePermitFile = relayProbePermitFile != null ? relayProbePermitFile : "";
            this.relayPermitMode = relayPermitMode == null || relayPermitMode.isEmpty() ? RELAY_PERMIT_MODE_OFF : relayPermitMode;
            this.relayOpenBeforeQuic = relayOpenBeforeQuic;
        }

        /**
         * Both with methods return a new instance and leave the receiver unchanged, so each
         * selection step produces its own rewritten candidate.
         */
        PathOverride withHealth(Health health) {
            return new PathOverride(pathId, underlay, transport, networkHost, networkPort, authEdgeAuthority, authMode, proofMode, health, selectionReason, relayPermitFile, relayProbePermitFile, relayPermitMode, relayOpenBeforeQuic);
        }

        PathOverride withSelectionReason(String reason) {
            return new PathOverride(pathId, underlay, transport, networkHost, networkPort, authEdgeAuthority, authMode, proofMode, health, reason, relayPermitFile, relayProbePermitFile, relayPermitMode, relayOpenBeforeQuic);
        }
    }

    /**
     * Host and port as split by parseEndpoint; the host may still contain colons.
     */
    private static final class Endpoint {
        final String host;
        final int port;

        Endpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Parses and scores candidates in array order. In forced mode it returns the first entry whose
     * id matches, after ensureUsable; later entries are never parsed, and no match throws. In
     * auto_debug mode unusable entries are skipped and the highest Health score wins. On equal
     * scores the earlier entry stays, unless prefer_direct_when_equal lets a direct entry replace
     * a non-direct one.
     */
    private static PathOverride selectPathOverride(JSONArray pathCandidates, PathSelection selection) throws JSONException {
        if (pathCandidates == null || pathCandidates.length() == 0) {
            throw new IllegalArgumentException("path_selection_no_candidates");
        }
        PathOverride best = null;
        int bestScore = -1;
        boolean sawBetterRejected = false;
        // Every entry up to the returned one is fully parsed, so a malformed entry fails the
        // profile even when it would not be picked.
        for (int i = 0; i < pathCandidates.length(); i++) {
            JSONObject object = pathCandidates.optJSONObject(i);
            if (object == null) {
                throw new IllegalArgumentException("pathspec_invalid");
            }
            PathOverride candidate = readPathOverride(object);
            candidate = applyDebugHealth(candidate, selection);
            if ("forced".equals(selection.mode)) {
                if (candidate.pathId.equals(selection.forcedPathId)) {
                    ensureUsable(candidate, selection);
                    return candidate.withSelectionReason("forced_path_id");
                }
                continue;
            }

            // A rejected direct entry is remembered so that the reason can show direct was passed
            // over.
            String rejectedReason = unusableReason(candidate, selection);
            if (!rejectedReason.isEmpty()) {
                if (UNDERLAY_DIRECT.equals(candidate.underlay)) {
                    sawBetterRejected = true;
                }
                continue;
            }

            int score = candidate.health.score();
            // A usable direct entry that scores below the current best is also recorded as passed
            // over.
            if (UNDERLAY_DIRECT.equals(candidate.underlay) && best != null && score < bestScore) {
                sawBetterRejected = true;
            }
            // Example: with allow_relay on, relay R with empty health scores 2, then direct D,
            // marked failed by debug_mark_failed_path_id, scores 0. R stays best, D scores lower
            // and sets the flag, and the reason is debug_direct_unusable_or_worse. With D listed
            // first, D is best at 0, R replaces it at 2, the flag stays unset, and the reason is
            // health_score.
            if (best == null
                    || score > bestScore
                    || (score == bestScore
                    && selection.preferDirectWhenEqual
                    && UNDERLAY_DIRECT.equals(candidate.underlay)
                    && !UNDERLAY_DIRECT.equals(best.underlay))) {
                best = candidate;
                bestScore = score;
            }
        }

        // Reaching this point in forced mode means no entry had the forced id.
        if ("forced".equals(selection.mode)) {
            throw new IllegalArgumentException("path_selection_no_candidates");
        }
        if (best == null) {
            throw new IllegalArgumentException("path_selection_no_candidates");
        }
        // The reason depends only on the winner's underlay and the flag, so a direct winner
        // reports direct_preferred_equal_health whatever decided it.
        String reason = UNDERLAY_DIRECT.equals(best.underlay)
                ? "direct_preferred_equal_health"
                : (sawBetterRejected ? "debug_direct_unusable_or_worse" : "health_score");
        return best.withSelectionReason(reason);
    }

    /**
     * Applies the debug ids to a copy of the candidate's health. One path can match several ids,
     * in which case lastFailureReason keeps the last one applied: cooldown over quarantine over
     * mark failed. Marking a path failed sets general HTTPS to bad, which scores 0 but does not by
     * itself make the path unusable.
     */
    private static PathOverride applyDebugHealth(PathOverride candidate, PathSelection selection) {
        Health health = candidate.health.copy();
        if (candidate.pathId.equals(selection.debugMarkFailedPathId)) {
            health.generalHttps = "bad";
            health.lastFailureReason = "debug_mark_failed";
        }
        if (candidate.pathId.equals(selection.debugQuarantinePathId)) {
            health.quarantined = true;
            health.lastFailureReason = "debug_quarantine";
        }
        if (candidate.pathId.equals(selection.debugCooldownPathId)) {
            health.cooldownActive = true;
            health.lastFailureReason = "debug_cooldown";
        }
        return candidate.withHealth(health);
    }

    /**
     * Used only for a forced path: a relay-disabled reason is thrown as is, while quarantine or
     * cooldown is reported as path_selection_no_candidates.
     */
    private static void ensureUsable(PathOverride candidate, PathSelection selection) {
        String reason = unusableReason(candidate, selection);
        if (reason.isEmpty()) {
            return;
        }
        if ("path_selection_relay_disabled".equals(reason)) {
            throw new IllegalArgumentException(reason);
        }
        throw new IllegalArgumentException("path_selection_no_candidates");
    }

    /**
     * Returns the first blocking reason, or empty when the path is usable. The order is: a
     * non-direct underlay while allow_relay is off, then quarantine by flag or by any status field
     * equal to quarantined, then cooldown.
     */
    private static String unusableReason(PathOverride candidate, PathSelection selection) {
        if (!selection.allowRelay && !UNDERLAY_DIRECT.equals(candidate.underlay)) {
            return "path_selection_relay_disabled";
        }
        if (candidate.health.quarantined
                || "quarantined".equals(candidate.health.generalHttps)
                || "quarantined".equals(candidate.health.dns)
                || "quarantined".equals(candidate.health.youtube)
                || "quarantined".equals(candidate.health.telegramVoice)
                || "quarantined".equals(candidate.health.googleCdn)
                || "quarantined".equals(candidate.health.udpRealtime)) {
            return "path_quarantined";
        }
        if (candidate.health.cooldownActive) {
            return "path_cooldown";
        }
        return "";
    }

    /**
     * Reads and checks one path entry, returning null only when the object is absent. A direct
     * path takes its endpoint from edge_endpoint and may default its auth authority to it. A
     * udp_relay path takes relay_endpoint and needs both a valid relay_target and an explicit auth
     * authority. Relay permit files are read only for udp_relay.
     */
    private static PathOverride readPathOverride(JSONObject path) throws JSONException {
        if (path == null) {
            return null;
        }
        String pathId = path.optString("path_id", "").trim();
        String underlay = normalize(path.optString("underlay", ""));
        // The id uses the same character set as isSafeIdentifier, so forced and debug ids can
        // match it.
        if (pathId.isEmpty() || !pathId.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException("pathspec_invalid");
        }
        if (!UNDERLAY_DIRECT.equals(underlay) && !UNDERLAY_UDP_RELAY.equals(underlay)) {
            throw new IllegalArgumentException("pathspec_invalid");
        }
        String authAuthority = path.optString("auth_edge_authority", "").trim();
        String relayEndpoint;
        if (UNDERLAY_DIRECT.equals(underlay)) {
            relayEndpoint = path.optString("edge_endpoint", "").trim();
            // A direct path's endpoint doubles as its authority, so a missing edge_endpoint fails
            // below as an authority error before parseEndpoint runs.
            if (authAuthority.isEmpty()) {
                authAuthority = relayEndpoint;
            }
        } else {
            relayEndpoint = path.optString("relay_endpoint", "").trim();
            String relayTarget = path.optString("relay_target", "").trim();
            // Both relay fields must be present, and relay_target must be a valid host:port.
            if (relayEndpoint.isEmpty() || relayTarget.isEmpty() || !isSafeAuthority(relayTarget)) {
                throw new IllegalArgumentException("pathspec_relay_missing");
            }
            if (authAuthority.isEmpty()) {
                throw new IllegalArgumentException("pathspec_auth_authority_missing");
            }
        }
        // Checks the final authority, whether it was given or defaulted.
        if (authAuthority.isEmpty() || !isSafeAuthority(authAuthority)) {
            throw new IllegalArgumentException("pathspec_auth_authority_missing");
        }
        // The permit mode is read for every underlay, so a direct path that sets it to required is
        // refused below.
        String relayPermitMode = normalize(path.optString("relay_permit_mode", RELAY_PERMIT_MODE_OFF));
        if (!RELAY_PERMIT_MODE_OFF.equals(relayPermitMode)
                && !RELAY_PERMIT_MODE_REQUIRED.equals(relayPermitMode)) {
            throw new IllegalArgumentException("relay_permit_invalid");
        }
        String relayPermitFile = "";
        String relayProbePermitFile = "";
        boolean relayOpenBeforeQuic = false;
        if (UNDERLAY_UDP_RELAY.equals(underlay)) {
            relayPermitFile = path.optString("relay_permit_file", "").trim();
            relayProbePermitFile = path.optString("relay_probe_permit_file", "").trim();
            relayOpenBeforeQuic = path.optBoolean("relay_open_before_quic", false);
            if (!relayPermitFile.isEmpty() && !isSafeRelativePermitFileName(relayPermitFile)) {
                throw new IllegalArgumentException("relay_permit_invalid");
            }
            if (!relayProbePermitFile.isEmpty() && !isSafeRelativePermitFileName(relayProbePermitFile)) {
                throw new IllegalArgumentException("relay_permit_invalid");
            }
            // Required mode needs a permit file; the probe permit file stays optional.
            if (RELAY_PERMIT_MODE_REQUIRED.equals(relayPermitMode) && relayPermitFile.isEmpty()) {
                throw new IllegalArgumentException("relay_permit_missing");
            }
        } else if (!RELAY_PERMIT_MODE_OFF.equals(relayPermitMode)) {
            throw new IllegalArgumentException("relay_permit_invalid");
        }
        // A bad endpoint reports pathspec_relay_missing on relay paths and pathspec_invalid on
        // direct ones.
        Endpoint endpoint = parseEndpoint(relayEndpoint, UNDERLAY_UDP_RELAY.equals(underlay) ? "pathspec_relay_missing" : "pathspec_invalid");
        return new PathOverride(
                pathId,
                underlay,
                normalize(path.optString("transport", "")),
                endpoint.host,
                endpoint.port,
                authAuthority,
                normalize(path.optString("auth_mode", "")),
                normalize(path.optString("proof_mode", "")),
                readHealth(path.optJSONObject("health")),
                "",
                relayPermitFile,
                relayProbePermitFile,
                relayPermitMode,
                relayOpenBeforeQuic
        );
    }

    /**
     * Reads path_selection. Absence, an unknown mode, any id with characters outside the
     * identifier set, or forced mode without forced_path_id all throw path_selection_invalid.
     * allow_relay defaults to false and prefer_direct_when_equal to true.
     */
    private static PathSelection readPathSelection(JSONObject selection) throws JSONException {
        if (selection == null) {
            throw new IllegalArgumentException("path_selection_invalid");
        }
        String mode = normalize(selection.optString("mode", ""));
        if (!"forced".equals(mode) && !"auto_debug".equals(mode)) {
            throw new IllegalArgumentException("path_selection_invalid");
        }
        String forcedPathId = selection.optString("forced_path_id", "").trim();
        String markFailed = selection.optString("debug_mark_failed_path_id", "").trim();
        String quarantine = selection.optString("debug_quarantine_path_id", "").trim();
        String cooldown = selection.optString("debug_cooldown_path_id", "").trim();
        String[] ids = new String[] { forcedPathId, markFailed, quarantine, cooldown };
        for (String id : ids) {
            if (!id.isEmpty() && !isSafeIdentifier(id)) {
                throw new IllegalArgumentException("path_selection_invalid");
            }
        }
        if ("forced".equals(mode) && forcedPathId.isEmpty()) {
            throw new IllegalArgumentException("path_selection_invalid");
        }
        return new PathSelection(
                mode,
                forcedPathId,
                selection.optBoolean("allow_relay", false),
                selection.optBoolean("prefer_direct_when_equal", true),
                markFailed,
                quarantine,
                cooldown
        );
    }

    /**
     * A missing health object gives an all-empty record, which scores 2. Each status is normalized
     * and must be empty or a known status.
     */
    private static Health readHealth(JSONObject health) {
        if (health == null) {
            return new Health();
        }
        Health result = new Health();
        result.generalHttps = normalize(health.optString("general_https", ""));
        result.dns = normalize(health.optString("dns", ""));
        result.youtube = normalize(health.optString("youtube", ""));
        result.telegramVoice = normalize(health.optString("telegram_voice", ""));
        result.googleCdn = normalize(health.optString("google_cdn", ""));
        result.udpRealtime = normalize(health.optString("udp_realtime", ""));
        String[] statuses = new String[] {
                result.generalHttps,
                result.dns,
                result.youtube,
                result.telegramVoice,
                result.googleCdn,
                result.udpRealtime
        };
        for (String status : statuses) {
            if (!status.isEmpty() && !isValidHealthStatus(status)) {
                throw new IllegalArgumentException("path_selection_invalid");
            }
        }
        // Any positive value in either cooldown field marks the path as cooling down; the value is
        // not compared with the current time here.
        result.cooldownActive = health.optLong("cooldown_until", 0L) > 0
                || health.optLong("cooldown_until_unix", 0L) > 0;
        // Any non-blank quarantine_reason quarantines the path, whatever its status fields say.
        result.quarantined = !health.optString("quarantine_reason", "").trim().isEmpty();
        result.lastFailureReason = health.optString("last_failure_reason", "").trim();
        return result;
    }

    private static boolean isValidHealthStatus(String value) {
        return "unknown".equals(value)
                || "ok".equals(value)
                || "degraded".equals(value)
                || "bad".equals(value)
                || "quarantined".equals(value);
    }

    /**
     * Same character set as the path id pattern in readPathOverride.
     */
    private static boolean isSafeIdentifier(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Splits at the last colon with the same rules as isSafeAuthority, but throws the caller's
     * reason instead of returning false; for example, r:9000 gives host r and port 9000.
     */
    private static Endpoint parseEndpoint(String value, String errorReason) {
        if (value == null || !value.matches("[A-Za-z0-9._:-]+")) {
            throw new IllegalArgumentException(errorReason);
        }
        int colon = value.lastIndexOf(':');
        if (colon <= 0 || colon == value.length() - 1) {
            throw new IllegalArgumentException(errorReason);
        }
        try {
            int port = Integer.parseInt(value.substring(colon + 1));
            if (!isValidPort(port)) {
                throw new IllegalArgumentException(errorReason);
            }
            return new Endpoint(value.substring(0, colon), port);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(errorReason);
        }
    }
}
