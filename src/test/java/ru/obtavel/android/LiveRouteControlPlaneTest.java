/*
 * Covers the route refresh run before connecting and the signing path for route snapshots. The
 * first test calls refreshBeforeConnect without and then with a saved token. It checks that the
 * embedded bootstrap stays in use and that diagnostics record the refusal, one failure and an
 * active backoff. The second test reaches the private canonical-JSON builder by reflection and
 * signs its output with a fresh Bouncy Castle Ed25519 key. It then checks verification with the
 * last argument both false and true, against a changed message and against a short key.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveRouteControlPlaneTest {
    @Test
    public void refreshFallsBackWhenTheSignatureIsRefusedAndWithoutToken() {
        stubs.StandIns.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        LiveRouteControlPlane.RefreshResult noToken = LiveRouteControlPlane.refreshBeforeConnect(app, "connect");
        assertFalse(noToken.applied);
        assertEquals("auth_token_missing", noToken.validationResult);

        // commit writes synchronously, so the next refresh already sees the token in the "obtavel"
        // preferences.
        app.getSharedPreferences("obtavel", Context.MODE_PRIVATE).edit().putString("token", "account-token").commit();
        LiveRouteControlPlane.RefreshResult refused = LiveRouteControlPlane.refreshBeforeConnect(app, "connect");
        assertFalse(refused.applied);
        assertEquals("embedded_bootstrap", refused.source);
        assertEquals("server_snapshot_unavailable", refused.validationResult);
        JSONObject diagnostics = LiveRouteControlPlane.diagnosticsSnapshot(app);
        // A TLS or HTTP failure would be an IOException; the snapshot arrived and was refused.
        assertEquals("IllegalArgumentException", diagnostics.optString("last_error_class"));
        // The count is 1 after two calls, so the earlier call that lacked a token did not add to
        // it.
        assertEquals(1, diagnostics.optInt("refresh_failure_count"));
        assertTrue(diagnostics.optBoolean("refresh_backoff_active"));
    }

    @Test
    public void canonicalFormIsSignedAndCheckedWithEd25519() throws Exception {
        // The builder is private, so it is fetched by name and made accessible; renaming it breaks
        // this test at runtime, not at compile time.
        Method canonicalJson = LiveRouteControlPlane.class.getDeclaredMethod("canonicalJsonForSigning", Object.class);
        canonicalJson.setAccessible(true);
        // The input mixes key order, a nested object, an array with null, a boolean and a slash,
        // signature fields at two levels, and an empty key.
        JSONObject plaintext = new JSONObject("{\"b\":[2,true,null,\"x/y\"],\"a\":{\"signature\":\"s\",\"z\":1},"
                + "\"server_signature\":\"q\",\"signature_metadata\":{},\"\":0}");
        String canonical = (String) canonicalJson.invoke(null, plaintext);
        // Keys come out sorted. "signature" is removed even inside a nested object;
        // server_signature, signature_metadata and the empty key are dropped; and the slash is
        // escaped as \/, as JSONObject writes it.
        assertEquals("{\"a\":{\"z\":1},\"b\":[2,true,null,\"x\\/y\"]}", canonical);

        // The key is new on every run, so the test never depends on a fixed signature.
        Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
        byte[] message = canonical.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(message, 0, message.length);
        String signature = Base64.getEncoder().encodeToString(signer.generateSignature());
        String publicKey = Base64.getEncoder().encodeToString(key.generatePublicKey().getEncoded());

        LiveRouteControlPlane.Ed25519VerifyResult platform =
                LiveRouteControlPlane.verifyEd25519ForTest(publicKey, signature, canonical, false);
        assertTrue(platform.valid);
        assertEquals("platform_jca", platform.provider);
        assertTrue(LiveRouteControlPlane.verifyEd25519ForTest(publicKey, signature, canonical, true).valid);
        // A single trailing space makes verification fail, so the signed text must match the
        // canonical string byte for byte.
        assertFalse(LiveRouteControlPlane.verifyEd25519ForTest(publicKey, signature, canonical + " ", true).valid);
        // A 31-byte key is reported through exceptionClass rather than thrown.
        assertEquals("invalid_public_key_length", LiveRouteControlPlane.verifyEd25519ForTest(
                Base64.getEncoder().encodeToString(new byte[31]), signature, canonical, false).exceptionClass);
    }
}
