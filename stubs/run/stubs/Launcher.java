package stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Stand-in for Android's part: the start command. It starts the stand-in servers, then runs LauncherRun inside
 * Robolectric with the command line given, as `adb shell am start` would:
 *   [-n CLASS] [-a ACTION] [--es KEY VALUE] [--ez KEY BOOL] [--ei KEY INT] [--el KEY LONG]
 *   then steps: type TARGET TEXT | tap TARGET | wait MS | home (the app goes to the background) | tap-notification TEXT | tap-notification-action LABEL
 *   | post URL JSON | packet HEX (written into the VPN interface; what comes back is printed)
 *   and [--png FILE] (default target/launcher/screen.png), [--vpn-consented] (the user allowed the VPN before).
 * TARGET is a view's text, hint or id name. Permission and VPN-consent prompts are answered Allow.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        StandIns.ensureRunning();
        System.setProperty("launch.args", String.join("\n", args));
        Result result = new JUnitCore().run(LauncherRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("LAUNCH FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
