/*
 * Tests ShalCoreRunner and ShalCoreDebugProfile. One test places the shal-core binary where the
 * runner looks for it, writes the node4 profile and its CA into the core directory, starts the
 * runner, relays ping and pong through its SOCKS port, and then stops it. The others check the
 * fixed error codes for empty, oversized and invalid profiles, and the order in which bundle
 * credentials are picked and used up. setUp creates the core directory before any test writes into
 * it.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShalCoreRunnerTest {
    private static final String NODE4_PROFILE = "{\"enabled\":true,\"debug_override\":true,"
            + "\"route_id\":\"node4-native-18443\",\"transport\":\"secure_socks\",\"tls_profile\":\"go\","
            + "\"outer_profile\":\"raw\",\"edge_host\":\"node4.example\",\"edge_port\":18443,"
            + "\"socks_host\":\"127.0.0.1\",\"socks_port\":11080,\"auth_mode\":\"none\","
            + "\"secure_ca_pem_file\":\"node4-shaltransport-public.pem\"}";

    private Application app;

    @Before
    public void setUp() throws Exception {
        stubs.StandIns.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Profile, CA and credential files are written here, so the directory must exist first.
        ShalCoreRunner.getCoreDir(app).mkdirs();
    }

    @Test
    public void node4ProfileRunsTheCoreWhoseSocksPortRelays() throws Exception {
        // Where the installer puts the core: the app's nativeLibraryDir, as libshalcore_runner.so.
        File libDir = Files.createTempDirectory("native-lib").toFile();
        // Points nativeLibraryDir at a temporary directory so that the copied binary is the one
        // the runner finds.
        app.getApplicationInfo().nativeLibraryDir = libDir.getPath();
        File core = new File(libDir, "libshalcore_runner.so");
        // The built binary is read from target/native/shal-core under launch.root, which defaults
        // to the current directory.
        Files.copy(new File(System.getProperty("launch.root", "."), "target/native/shal-core").toPath(), core.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The runner executes this file, so it has to be executable.
        assertTrue(core.setExecutable(true));
        try (InputStream ca = app.getAssets().open("shalcore/node4-shaltransport-public.pem")) {
            Files.copy(ca, new File(ShalCoreRunner.getCoreDir(app), "node4-shaltransport-public.pem").toPath());
        }
        Files.write(ShalCoreRunner.getProfileFile(app).toPath(), NODE4_PROFILE.getBytes(StandardCharsets.UTF_8));

        ShalCoreRunner runner = new ShalCoreRunner(app);
        // The target accepts a single connection on an ephemeral loopback port. The finally block
        // stops the runner even when the relay fails.
        try (ServerSocket target = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            assertTrue(runner.start(null).startsWith("shal-core started."));
            assertEquals("running", runner.safeStatus());
            Proxy socks = new Proxy(Proxy.Type.SOCKS,
                    new InetSocketAddress(runner.localSocksHost(), runner.localSocksPort()));
            try (Socket client = new Socket(socks)) {
                // The JDK's SOCKS client makes the core dial the target. The ping is written
                // before accept and waits in the socket buffers.
                client.connect(new InetSocketAddress("127.0.0.1", target.getLocalPort()), 3000);
                client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
                try (Socket accepted = target.accept()) {
                    byte[] got = new byte[4];
                    // readNBytes blocks until four bytes or end of stream, so a count below 4
                    // means the relay lost data.
                    assertEquals(4, accepted.getInputStream().readNBytes(got, 0, 4));
                    assertEquals("ping", new String(got, StandardCharsets.US_ASCII));
                    OutputStream back = accepted.getOutputStream();
                    back.write("pong".getBytes(StandardCharsets.US_ASCII));
                    byte[] reply = client.getInputStream().readNBytes(4);
                    assertEquals("pong", new String(reply, StandardCharsets.US_ASCII));
                }
            }
        } finally {
            assertEquals("shal-core stopped.", runner.stop());
        }
        assertFalse(runner.isRunning());
        // Stopping resets the reported SOCKS port to 0.
        assertEquals(0, runner.localSocksPort());
    }

    @Test
    public void emptyAndOversizedProfileFilesHaveTheirOwnCodes() throws Exception {
        ShalCoreRunner runner = new ShalCoreRunner(app);
        File profile = ShalCoreRunner.getProfileFile(app);
        // An empty file fails as missing, before any parsing; a blank string given to parse fails
        // as empty instead.
        Files.write(profile.toPath(), new byte[0]);
        assertEquals("shalcore_profile_missing", assertThrows(IllegalStateException.class, () -> runner.start(null)).getMessage());
        // A file of 64 * 1024 + 1 bytes is refused as too large.
        Files.write(profile.toPath(), new byte[64 * 1024 + 1]);
        assertEquals("shalcore_profile_too_large", assertThrows(IllegalStateException.class, () -> runner.start(null)).getMessage());
        // Neither failure leaves the runner running.
        assertFalse(runner.isRunning());
    }

    @Test
    public void profileValidationRefusesBadProfilesWithFixedCodes() {
        assertEquals("shalcore_profile_empty", parseError(" "));
        assertEquals("shalcore_profile_invalid_json", parseError("{"));
        // Auth material is refused even when nested and under a capitalized key such as
        // path.Token.
        assertEquals("shalcore_profile_must_not_contain_auth_material", parseError("{\"path\":{\"Token\":\"x\"}}"));
        // A socks_host that is not loopback is refused.
        assertEquals("shalcore_profile_socks_must_be_local", parseError("{\"socks_host\":\"10.0.0.1\"}"));
        assertEquals("shalcore_profile_lab_hmac_requires_quic",
                parseError(NODE4_PROFILE.replace("\"auth_mode\":\"none\"", "\"auth_mode\":\"lab_hmac\"")));
        ShalCoreDebugProfile node4 = ShalCoreDebugProfile.parse(NODE4_PROFILE);
        // Joins edge_host and edge_port as host:port.
        assertEquals("node4.example:18443", node4.edgeDialAddress());
        assertTrue(BetaNode4ProfileProvisioner.isBetaNode4Profile(node4));
    }

    @Test
    public void bundleCredentialIsFirstUnusedByNameUntilExhausted() throws Exception {
        File coreDir = ShalCoreRunner.getCoreDir(app);
        File bundle = new File(coreDir, "credentials");
        bundle.mkdirs();
        // Two .cbor files and one other file. After picking one of the two, remaining is 1, so
        // skip.txt is not counted.
        for (String name : new String[]{"2.cbor", "10.cbor", "skip.txt"}) {
            Files.write(new File(bundle, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        ShalCoreDebugProfile profile = ShalCoreDebugProfile.parse("{\"credential_mode\":\"bundle\"}");
        ShalCoreRunner.SelectedCredential first = ShalCoreRunner.selectEdgeCredential(coreDir, profile);
        // 10.cbor comes before 2.cbor, which shows that names are compared as strings, not as
        // numbers.
        assertEquals("10.cbor", first.safeName);
        assertEquals(1, first.remainingAfterSelect);
        // A used credential is left out of later picks, so the next pick is 2.cbor.
        ShalCoreRunner.markCredentialUsed(coreDir, first);
        assertEquals("2.cbor", ShalCoreRunner.selectEdgeCredential(coreDir, profile).safeName);
        ShalCoreRunner.markCredentialUsed(coreDir, ShalCoreRunner.selectEdgeCredential(coreDir, profile));
        // Once both .cbor files are used, selection throws edge_credential_bundle_exhausted, and
        // skip.txt is still not picked.
        assertEquals("edge_credential_bundle_exhausted",
                assertThrows(IllegalStateException.class, () -> ShalCoreRunner.selectEdgeCredential(coreDir, profile)).getMessage());
    }

    /**
     * Returns the IllegalArgumentException message from parse, and fails the test if parse accepts
     * the input.
     */
    private static String parseError(String json) {
        return assertThrows(IllegalArgumentException.class, () -> ShalCoreDebugProfile.parse(json)).getMessage();
    }
}
