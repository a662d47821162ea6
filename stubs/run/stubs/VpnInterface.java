package stubs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the system's part of a VPN under Robolectric, where VpnService.Builder gives no
 * interface: establish() hands the app one end of a datagram socket pair (libvpninterface_standin)
 * as the interface, and the system keeps the other end, into which writePacket writes packets and
 * from which readPacket takes what the app writes back. ParcelFileDescriptor is shadowed to hold a
 * real descriptor, protect(int) is the system's yes (nothing is routed into the tunnel here), and
 * installXray places Debian's v2ray where Android installs the app's xray executable. Tests and
 * the launcher use @Config(shadows = {VpnInterface.Builder.class, VpnInterface.Fd.class,
 * VpnInterface.Service.class}).
 */
public final class VpnInterface {
    static {
        System.loadLibrary("vpninterface_standin");
    }

    private static volatile int systemEnd = -1;

    private VpnInterface() {
    }

    /** Writes one packet into the interface, as if the system routed it there. */
    public static void writePacket(byte[] packet) {
        if (write(systemEnd, packet) != packet.length) throw new IllegalStateException("no VPN interface");
    }

    /** The next packet the app wrote into the interface, or null after timeoutMs. */
    public static byte[] readPacket(int timeoutMs) {
        byte[] packet = read(systemEnd, timeoutMs);
        System.out.println("[vpn-interface] from the app: " + (packet == null ? "nothing" : packet.length + " bytes"));
        return packet;
    }

    /**
     * Links the installed v2ray as libxray.so in the app's native library folder, which the
     * installer names (Robolectric leaves it unset).
     */
    public static void installXray(Context context) throws Exception {
        ApplicationInfo info = context.getApplicationInfo();
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = new File(info.dataDir, "lib").getPath();
        File dir = new File(info.nativeLibraryDir);
        dir.mkdirs();
        File target = new File(dir, "libxray.so");
        Files.deleteIfExists(target.toPath());
        Files.createSymbolicLink(target.toPath(), new File("/usr/bin/v2ray").toPath());
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @Implementation
        protected ParcelFileDescriptor establish() {
            int[] pair = socketPair();
            if (systemEnd >= 0) close(systemEnd);
            systemEnd = pair[1];
            System.out.println("[vpn-interface] established; system end fd " + pair[1]);
            return new ParcelFileDescriptor(fileDescriptor(pair[0]));
        }

        /** The system's check that an allowed or disallowed app is installed. */
        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Fd {
        private FileDescriptor fd;
        private boolean closed;

        @Implementation
        protected void __constructor__(FileDescriptor fd, FileDescriptor commChannel) {
            this.fd = fd;
        }

        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor orig) {
            return new ParcelFileDescriptor(fileDescriptor(VpnInterface.dup(fdOf(orig))));
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Implementation
        protected int getFd() {
            return fdOf(fd);
        }

        @Implementation
        protected int detachFd() {
            closed = true;
            return fdOf(fd);
        }

        @Implementation
        protected void close() {
            if (!closed) VpnInterface.close(fdOf(fd));
            closed = true;
        }
    }

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation
        protected boolean protect(int socket) {
            return socket >= 0;
        }
    }

    static native int[] socketPair();

    static native FileDescriptor fileDescriptor(int fd);

    static native int fdOf(FileDescriptor fd);

    static native int dup(int fd);

    static native int close(int fd);

    static native int write(int fd, byte[] packet);

    static native byte[] read(int fd, int timeoutMs);
}
