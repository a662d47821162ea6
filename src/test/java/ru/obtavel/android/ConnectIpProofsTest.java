package ru.obtavel.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectIpProofsTest {
    @Before
    public void standIns() {
        stubs.StandIns.ensureRunning();
    }

    @Test
    public void protectedModes() throws Exception {
        for (String mode : new String[]{"protect_fd", "controlled_dns", "real_dns", "controlled_udp"}) {
            Intent intent = new Intent("ru.shalpin.android.lab.CONNECT_IP_PROTECTED_SOCKET_PROOF")
                    .putExtra("endpoint", "https://node6.routeops.example:18446/masque/connect-ip")
                    .putExtra("token", "node6.routeops.example").putExtra("timeout_ms", 1500).putExtra("mode", mode);
            Robolectric.buildService(ConnectIpProtectedSocketProofService.class, intent).create().startCommand(0, 1);
            Thread.sleep(800);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConnectIpProtectedSocket")) System.out.println(item.msg);
    }
}
