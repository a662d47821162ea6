/*
 * Checks that BetaNode4ProfileProvisioner.ensureDefault writes a debug profile for the H3 lab
 * route on SOCKS port 12081 with a non-empty core profile file. It then checks that
 * BetaRouteSelector's diagnostics name that route, give the embedded bootstrap as its source, and
 * carry a capability matrix of the current version.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BetaRouteSelectorTest {
    @Test
    public void provisionedRouteAndCapabilityMatrixAreInTheDiagnostics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no server snapshot the manifest's primary route is provisioned: the H3 lab route.
        assertTrue(BetaNode4ProfileProvisioner.ensureDefault(app));
        ShalCoreDebugProfile profile = ShalCoreRunner.loadDebugProfile(app);
        assertEquals("cronet_h3_quic", profile.transport());
        assertEquals(12081, profile.socksPort());
        // File.length() is 0 for a file that does not exist, so this fails whether the file is
        // missing or empty.
        assertTrue(new File(ShalCoreRunner.getCoreDir(app), profile.coreProfileFile()).length() > 0);

        JSONObject diagnostics = BetaRouteSelector.diagnosticsSnapshot(app);
        assertEquals("node2-cronet-h3-quic-lab", diagnostics.getString("selected_route_id"));
        assertEquals("embedded_bootstrap", diagnostics.getString("route_source"));
        assertEquals("node2-cronet-h3-quic-lab", diagnostics.getJSONObject("selected_route_capability").getString("route_id"));
        JSONObject matrix = diagnostics.getJSONObject("route_capability_matrix");
        assertEquals(RouteCapabilityMatrix.VERSION, matrix.getString("version"));
        // The matrix must hold one entry per manifest route, so a manifest route left out of the
        // matrix breaks this count.
        assertEquals(BetaRouteManifest.routes().size(), matrix.getJSONArray("routes").length());
    }
}
