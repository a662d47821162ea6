package ru.obtavel.android;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The checks and the command line with which ShalCoreRunner starts the shal-core executable. The
 * command never carries the lab auth key: the runner passes it through the environment.
 */
final class ShalCoreLaunchPlan {
    private ShalCoreLaunchPlan() {}

    static boolean requiresEdgeCredential(ShalCoreDebugProfile profile) {
        return profile != null && ShalCoreDebugProfile.AUTH_EDGE_CREDENTIAL_V0.equals(profile.authMode());
    }

    static boolean requiresLabAuthKey(ShalCoreDebugProfile profile) {
        return profile != null && ShalCoreDebugProfile.AUTH_LAB_HMAC.equals(profile.authMode());
    }

    /**
     * secure_socks carries its settings in the debug profile and a CA file; every other transport
     * reads a core profile file.
     */
    static boolean requiresCoreProfile(ShalCoreDebugProfile profile) {
        return profile != null && !ShalCoreDebugProfile.TRANSPORT_SECURE_SOCKS.equals(profile.transport());
    }

    static void requireExecutable(File executable) {
        if (executable == null || !executable.exists() || !executable.isFile()) {
            throw new IllegalStateException("shalcore_artifact_missing");
        }
        if (executable.length() <= 0L) {
            throw new IllegalStateException("shalcore_artifact_empty");
        }
    }

    /**
     * Executable first, then "client" and its options. File names from the profile stay relative:
     * the process runs in the core directory.
     */
    static List<String> buildCommand(File executable, File coreProfile, ShalCoreDebugProfile profile, File edgeCredential) {
        List<String> command = new ArrayList<>();
        command.add(executable.getAbsolutePath());
        command.add("client");
        command.add("--socks");
        command.add(profile.socksAddress());
        command.add("--transport");
        command.add(profile.transport());
        command.add("--edge");
        command.add(profile.edgeDialAddress());
        command.add("--server-name");
        command.add(profile.edgeHost());
        if (!profile.edgeConnectPath().isEmpty()) {
            command.add("--connect-path");
            command.add(profile.edgeConnectPath());
        }
        command.add("--tls-profile");
        command.add(profile.tlsProfile());
        command.add("--outer-profile");
        command.add(profile.outerProfile());
        if (profile.outerTcpMaxSeg() > 0) {
            command.add("--outer-tcp-maxseg");
            command.add(Integer.toString(profile.outerTcpMaxSeg()));
        }
        if (requiresCoreProfile(profile)) {
            command.add("--profile");
            command.add(coreProfile.getAbsolutePath());
        } else {
            command.add("--ca");
            command.add(profile.secureCaPemFile());
        }
        command.add("--auth-mode");
        command.add(profile.authMode());
        if (requiresLabAuthKey(profile)) {
            command.add("--client-id");
            command.add(profile.clientId());
        }
        if (requiresEdgeCredential(profile) && edgeCredential != null) {
            command.add("--edge-credential");
            command.add(edgeCredential.getAbsolutePath());
            command.add("--auth-edge-authority");
            command.add(profile.effectiveAuthEdgeAuthority());
            command.add("--proof-mode");
            command.add(profile.proofMode());
        }
        if (!profile.pathId().isEmpty() && ShalCoreDebugProfile.RELAY_PERMIT_MODE_REQUIRED.equals(profile.relayPermitMode())) {
            command.add("--relay-permit");
            command.add(profile.relayPermitFile());
        }
        return command;
    }
}
