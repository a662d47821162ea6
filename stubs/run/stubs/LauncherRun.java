package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for Android's part, run by Launcher inside Robolectric: starts the activity, performs the steps, runs
 * each service the app starts through its lifecycle, answers prompts as a user tapping Allow, then prints the
 * screen, the log and the notifications and saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VpnInterface.Builder.class, VpnInterface.Fd.class, VpnInterface.Service.class})
public class LauncherRun {
    private static final long SETTLE_MS = 1500;
    private static final List<String> FRAMEWORK_TAGS = Arrays.asList("SystemFonts", "OverlayConfig", "LifecycleMonitor");

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ActivityController<? extends Activity> current;
    private boolean background;

    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("launch.args", "").split("\n")));
        args.removeIf(String::isEmpty);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        String component = "ru.obtavel.android.MainActivity";
        String png = "target/launcher/screen.png";
        boolean consented = false;
        List<String[]> steps = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            switch (arg) {
                // Unlike am start, the package before the slash is dropped: "pkg/.Foo" becomes
                // "pkg.Foo" and "pkg/com.x.Foo" becomes "com.x.Foo". The ComponentName below then
                // always takes the app's own package, so a component of another package is never
                // honoured.
                case "-n": component = args.get(++i).replace("/.", ".").replaceFirst("^[^/]*/", ""); break;
                case "-a": intent.setAction(args.get(++i)); break;
                case "--es": intent.putExtra(args.get(++i), args.get(++i)); break;
                case "--ez": intent.putExtra(args.get(++i), Boolean.parseBoolean(args.get(++i))); break;
                case "--ei": intent.putExtra(args.get(++i), Integer.parseInt(args.get(++i))); break;
                case "--el": intent.putExtra(args.get(++i), Long.parseLong(args.get(++i))); break;
                case "--png": png = args.get(++i); break;
                case "--vpn-consented": consented = true; break;
                case "type": case "post": steps.add(new String[]{arg, args.get(++i), args.get(++i)}); break;
                case "home": steps.add(new String[]{arg}); break;
                default: steps.add(new String[]{arg, args.get(++i)});
            }
        }
        intent.setComponent(new ComponentName(app, component.startsWith(".") ? "ru.obtavel.android" + component : component));
        // As the installer: the app's executables go to its native library folder.
        VpnInterface.installXray(app);
        File core = new File(app.getApplicationInfo().nativeLibraryDir, "libshalcore_runner.so");
        java.nio.file.Files.copy(new File(StandIns.root(), "target/native/shal-core").toPath(), core.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        core.setExecutable(true);
        // The system's ringtone, which the call alert plays.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app, android.provider.Settings.System.DEFAULT_RINGTONE_URI),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30_000, 0));
        // Until the user allows it (or did so before: --vpn-consented), VpnService.prepare answers the consent dialog.
        ShadowVpnService.setPrepareResult(consented ? null : new Intent().setComponent(
                new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")));
        launch(intent);
        settle(SETTLE_MS);
        for (String[] step : steps) {
            System.out.println("STEP " + String.join(" ", step));
            perform(step);
            settle(SETTLE_MS);
        }
        print(png);
    }

    private void perform(String[] step) throws Exception {
        switch (step[0]) {
            case "tap":
                View view = find(step[1]);
                if (view == null) throw new IllegalArgumentException("no view " + step[1]);
                // performClick runs the listener even on a disabled or hidden view, where a user's
                // touch would do nothing.
                view.performClick();
                break;
            case "type":
                ((EditText) find(step[1])).setText(step[2]);
                break;
            case "home":
                // Only pause and stop run here. onUserLeaveHint, which Android calls when Home is
                // pressed, does not.
                current.pause().stop();
                background = true;
                break;
            case "wait":
                settle(Long.parseLong(step[1]));
                break;
            case "tap-notification":
                // The content intent is sent as is. Unlike a tap in Android's shade, a
                // notification flagged auto-cancel stays posted afterwards.
                notification(step[1]).contentIntent.send();
                break;
            case "tap-notification-action":
                for (StatusBarNotification posted : activeNotifications()) {
                    for (Notification.Action action : posted.getNotification().actions == null
                            ? new Notification.Action[0] : posted.getNotification().actions) {
                        if (step[1].contentEquals(action.title)) action.actionIntent.send();
                    }
                }
                break;
            case "post":
                post(step[1], step[2]);
                break;
            case "packet":
                VpnInterface.writePacket(hex(step[1]));
                settle(300);
                VpnInterface.readPacket(200);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }
    }

    private void launch(Intent intent) {
        // The activity class is built straight from the component, so an -a action alone is never
        // resolved through intent filters as am start would. Without -n, the default class starts
        // whatever the action is.
        current = Robolectric.buildActivity(activityClass(intent), intent).setup();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /** Runs the main looper in step with real time while the app's threads work, and plays the system's part. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            systemPart();
            Thread.sleep(20);
        }
    }

    private void systemPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity activity = shadowOf(current.get());
        ShadowActivity.IntentForResult forResult = activity.getNextStartedActivityForResult();
        if (forResult != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) {
            String[] names = forResult.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("PROMPT permissions " + Arrays.toString(names) + ": Allow");
            shadowOf(app).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.receiveResult(forResult.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (forResult != null && forResult.intent.getComponent() != null
                && forResult.intent.getComponent().getPackageName().equals("com.android.vpndialogs")) {
            System.out.println("PROMPT VPN consent: Allow");
            ShadowVpnService.setPrepareResult(null);
            activity.receiveResult(forResult.intent, Activity.RESULT_OK, null);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Activities outside the app's namespace, such as a browser or settings screen, are
            // dropped without a word instead of being started.
            if (started.getComponent() == null || !started.getComponent().getClassName().startsWith("ru.obtavel.")) {
                continue;
            }
            if (started.getComponent().getClassName().equals(current.get().getClass().getName())) {
                // A start of the shown activity's own class always goes to onNewIntent, whatever
                // the launch mode or intent flags. Android would create a new instance of a
                // standard-mode activity.
                current.newIntent(started);
                if (background) current.restart().resume();
                background = false;
            } else {
                // The new activity replaces the current one without pausing or stopping it, and
                // nothing keeps the old one for a later return, unlike Android's back stack.
                launch(started);
            }
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), started).create();
                services.put(name, controller);
                System.out.println("SERVICE created " + name);
            }
            // Every start command gets flags 0 and start id 1, where Android gives each start of a
            // service a new, increasing id.
            controller.withIntent(started).startCommand(0, 1);
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            destroy(stopped.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(String name) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(name);
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
            System.out.println("SERVICE destroyed " + name);
        }
    }

    private View find(String target) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(current.get().getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, target);
            if (found != null) return found;
        }
        return null;
    }

    private View find(View view, String target) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (target.contentEquals(text.getText()) || (text.getHint() != null && target.contentEquals(text.getHint()))) {
                return view;
            }
        }
        if (view.getId() != View.NO_ID) {
            try {
                if (target.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (RuntimeException noName) {
                // Ids made in code have no name.
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static StatusBarNotification[] activeNotifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications();
    }

    private static Notification notification(String text) {
        for (StatusBarNotification posted : activeNotifications()) {
            Bundle extras = posted.getNotification().extras;
            if (String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)
                    || String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                return posted.getNotification();
            }
        }
        throw new IllegalArgumentException("no notification " + text);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static void post(String url, String json) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        System.out.println("POST " + url + " -> " + connection.getResponseCode());
        connection.disconnect();
    }

    private void print(String png) throws Exception {
        System.out.println("== SCREEN " + current.get().getClass().getName());
        dump(current.get().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== DIALOG");
                dump(dialog.getWindow().getDecorView());
            }
        }
        System.out.println("== NOTIFICATIONS");
        for (StatusBarNotification posted : activeNotifications()) {
            Notification notification = posted.getNotification();
            StringBuilder actions = new StringBuilder();
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) actions.append(" [").append(action.title).append(']');
            }
            System.out.println("#" + posted.getId() + " " + notification.getChannelId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
        System.out.println("== LOG");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (FRAMEWORK_TAGS.contains(item.tag)) continue;
            System.out.println(item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
        }
        File file = new File(png);
        file.getAbsoluteFile().getParentFile().mkdirs();
        View screen = current.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.save();
                // A shown dialog is always drawn centred over a fixed dim, whatever its window
                // gravity or layout parameters. Android would place it by those.
                canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
                canvas.clipRect(0, 0, decor.getWidth(), decor.getHeight());
                canvas.drawColor(Color.WHITE);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG " + file.getAbsolutePath());
    }

    private static void dump(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            if (text.length() > 0 || text.getHint() != null) {
                System.out.println(kind + ": " + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
            }
        } else if (view instanceof WebView) {
            System.out.println("webview: " + ((WebView) view).getUrl() + " chrome="
                    + shadowOf((WebView) view).getWebChromeClient().getClass().getName());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i));
        }
    }
}
