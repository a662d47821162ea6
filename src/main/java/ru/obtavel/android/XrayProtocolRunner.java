/*
 * Runs Xray as a child process for the VPN. start picks a vless link from XrayConfigStorage,
 * writes the generated config into the core directory and launches the executable on that config.
 * It then copies the process output through DiagnosticsSanitizer.mask into xray.log and returns
 * only once the SOCKS inbound accepts a TCP connection. The process handle is a static field, so
 * every instance in the process sees, stops and reports on the same process, while start, stop and
 * isRunning are synchronized on the instance.
 */
package ru.obtavel.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The default runner: the bundled xray executable (libxray.so in nativeLibraryDir) on the config
 * XrayConfigBuilder makes from the selected device's vless:// link, with its SOCKS inbound on
 * 127.0.0.1:10808.
 */
public final class XrayProtocolRunner implements ProtocolRunner {
    private static final String BINARY_NAME = "libxray.so";
    private static final String CONFIG_NAME = "xray-client.json";
    private static final long READY_TIMEOUT_MS = 5_000L;
    private static Process xrayProcess;

    private final Context appContext;
    private String localSocksHost = "127.0.0.1";
    /**
     * Defaults that hold until start copies the endpoint from its config.
     */
    private int localSocksPort = ProtocolRunnerConfig.XRAY_SOCKS_PORT;

    public XrayProtocolRunner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static File getBinaryFile(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, BINARY_NAME);
    }

    public static File getCoreDir(Context context) {
        return new File(context.getFilesDir(), "xray-core");
    }

    @Override
    public synchronized String start(ProtocolRunnerConfig config) throws Exception {
        // A null config falls back to the active xray config from ProtocolRunnerConfig.
        ProtocolRunnerConfig active = config != null ? config : ProtocolRunnerConfig.xray("active");
        // A second start while the process is alive returns without launching another.
        if (isRunning()) return "Xray already running.";
        // The selected device's vless link first, else the active saved link, as the selector does.
        String link = XrayConfigStorage.getSavedLinkForDevice(appContext, XrayConfigStorage.getSelectedDeviceId(appContext));
        if (link == null || !link.startsWith("vless://")) link = XrayConfigStorage.getActiveSavedLink(appContext);
        // The message is the bare code, so the VPN service reports xray_link_missing as the
        // failure.
        if (link == null || !link.startsWith("vless://")) throw new IllegalStateException("xray_link_missing");
        JSONObject vless = XrayConfigBuilder.parseVlessUri(link);
        File binary = getBinaryFile(appContext);
        // The executable must exist, be non-empty and be executable; the message's code prefix is
        // what the service reports.
        if (!binary.exists() || binary.length() <= 0 || !binary.canExecute()) {
            throw new IllegalStateException("xray_binary_missing: " + binary.getAbsolutePath());
        }
        File coreDir = getCoreDir(appContext);
        if (!coreDir.exists() && !coreDir.mkdirs()) throw new IllegalStateException("xray_core_dir_unavailable");
        File configFile = new File(coreDir, CONFIG_NAME);
        // The config file is overwritten on each start.
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            out.write(XrayConfigBuilder.build(vless, active.localSocksHost(), active.localSocksPort()).getBytes(StandardCharsets.UTF_8));
        }
        // Set before launching so that both the readiness probe and the getters use the endpoint
        // the config was written with.
        localSocksHost = active.localSocksHost();
        localSocksPort = active.localSocksPort();
        ProcessBuilder builder = new ProcessBuilder(binary.getAbsolutePath(), "-c", configFile.getAbsolutePath());
        builder.directory(coreDir);
        // Merges stderr into stdout so the one log thread drains both streams; an undrained pipe
        // can stall the child once it fills.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Stored before the readiness wait so that stop can kill the process on timeout.
        xrayProcess = process;
        File logFile = new File(coreDir, "xray.log");
        Thread logThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 FileWriter log = new FileWriter(logFile, false)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.write(DiagnosticsSanitizer.mask(line) + "\n");
                    log.flush();
                }
            } catch (Exception ignored) {
            }
        }, "obtavel-xray-log");
        // Daemon, so it does not keep the runtime alive; it ends when the process output closes.
        logThread.setDaemon(true);
        logThread.start();
        // Ready once the SOCKS inbound accepts a connection; an early exit fails the start.
        long deadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
        while (true) {
            // Checked before each probe, so a process that dies on a bad config fails fast;
            // exitValue is valid here because the process has ended.
            if (!process.isAlive()) {
                xrayProcess = null;
                throw new IllegalStateException("xray_exited_early code=" + process.exitValue());
            }
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(localSocksHost, localSocksPort), 250);
                break;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > deadline) {
                    // Kills the still-running process before reporting that SOCKS never became
                    // ready.
                    stop();
                    throw new IllegalStateException("xray_socks_not_ready");
                }
                // An interrupt escapes as InterruptedException and leaves the process running.
                Thread.sleep(100);
            }
        }
        return "Xray started on " + localSocksHost + ":" + localSocksPort;
    }

    @Override
    public synchronized String stop() {
        if (xrayProcess != null) {
            // destroy asks the process to end and waitFor blocks until it has; an interrupted wait
            // still clears the handle.
            xrayProcess.destroy();
            try {
                xrayProcess.waitFor();
            } catch (InterruptedException ignored) {
            }
            xrayProcess = null;
        }
        return "Xray stopped.";
    }

    @Override
    public synchronized boolean isRunning() {
        return xrayProcess != null && xrayProcess.isAlive();
    }

    @Override
    public String localSocksHost() {
        return localSocksHost;
    }

    @Override
    public int localSocksPort() {
        return localSocksPort;
    }

    @Override
    public String protocolName() {
        return "xray";
    }

    @Override
    public String safeStatus() {
        // Derived from the live process, so an exit after start shows as stopped.
        return isRunning() ? "running" : "stopped";
    }
}
