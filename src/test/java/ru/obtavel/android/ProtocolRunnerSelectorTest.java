/*
 * Checks how ProtocolRunnerSelector derives a runner config from the imported link, and which
 * runner class create returns for each kind of config.
 */
package ru.obtavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRunnerSelectorTest {
    @Test
    public void xrayIsSelectedWithTheServerCodeOfTheImportedLinksHost() {
        Application app = RuntimeEnvironment.getApplication();
        // With no imported link, the label falls back to active.
        assertEquals("active/xray", ProtocolRunnerSelector.selectConfig(app).safeLabel());
        // The code is taken from the host's first label after lowercasing: NODE5 gives node5-kz.
        // The rest of the host does not change it.
        XrayConfigStorage.importLink(app, "vless://id@NODE5.Provider.example:443");
        ProtocolRunnerConfig config = ProtocolRunnerSelector.selectConfig(app);
        assertEquals("node5-kz/xray", config.safeLabel());
        assertEquals(10808, config.localSocksPort());
        // A new import replaces the old one, so the label follows the latest link.
        XrayConfigStorage.importLink(app, "vless://id@node4.other.example:443");
        assertEquals("node4-fi/xray", ProtocolRunnerSelector.selectConfig(app).safeLabel());
    }

    @Test
    public void createDispatchesOnTheProtocolName() {
        Application app = RuntimeEnvironment.getApplication();
        // A null config also yields the xray runner.
        assertTrue(ProtocolRunnerSelector.create(app, null) instanceof XrayProtocolRunner);
        assertTrue(ProtocolRunnerSelector.create(app, ProtocolRunnerConfig.xray("active")) instanceof XrayProtocolRunner);
        assertTrue(ProtocolRunnerSelector.create(app, ProtocolRunnerConfig.shalCoreDebug("127.0.0.1", 11080)) instanceof ShalCoreRunner);
        assertTrue(ProtocolRunnerSelector.create(app, ProtocolRunnerConfig.hysteria2Test()) instanceof Hysteria2ProtocolRunner);
        // The class depends on the config, not on the factory's name: the H3 QUIC lab config gets
        // CronetH2BidiLabRunner.
        assertTrue(ProtocolRunnerSelector.create(app, ProtocolRunnerConfig.cronetH3QuicLab()) instanceof CronetH2BidiLabRunner);
    }
}
