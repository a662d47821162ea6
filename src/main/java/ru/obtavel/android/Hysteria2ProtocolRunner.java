/*
 * Launches a Hysteria2 client binary from the app's native library directory as a child process.
 * start checks the binary and validates the config to learn the local SOCKS endpoint. It then
 * starts the process with merged output, pipes each masked output line into a size-capped log file
 * on a daemon thread, waits 1.4 s, and fails if the process has already exited. The process and
 * the log thread are static, so every instance shares them. validateConfig always throws here, so
 * start ends with that exception whenever prepare passes and no process is running.
 */
package ru.obtavel.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.List;

public final class Hysteria2ProtocolRunner implements ProtocolRunner {
    private static final String TAG = "Hysteria2ProtocolRunner";
    private static final String PERF_TAG = "obtavel_perf";
    private static final String BINARY_NAME = "libhysteria2.so";
    private static final String CONFIG_NAME = "hysteria2-client.yaml";
    private static final long MAX_LOG_BYTES = 1_000_000L;
    /**
     * Shared by all instances; stop clears it and isRunning reads it.
     */
    private static Process hysteriaProcess;
    private static Thread logThread;

    private final Context appContext;
    private ProtocolRunnerConfig activeConfig = ProtocolRunnerConfig.hysteria2Test();
    private String resolvedLocalSocksHost = "127.0.0.1";
    /**
     * Replaced by the endpoint that validateConfig returns on each start, so the default port is
     * reported until then.
     */
    private int resolvedLocalSocksPort = ProtocolRunnerConfig.HYSTERIA2_SOCKS_PORT;

    public Hysteria2ProtocolRunner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static File getCoreDir(Context context) {
        return new File(context.getFilesDir(), "hysteria2-core");
    }

    public static File getBinaryFile(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // prepare requires this file to exist, be non-empty and be executable before start goes
        // on.
        return new File(applicationInfo.nativeLibraryDir, BINARY_NAME);
    }

    public static File getConfigFile(Context context) {
        return new File(context.getFilesDir(), CONFIG_NAME);
    }

    public static File getLogFile(Context context) {
        return new File(getCoreDir(context), "hysteria2.log");
    }

    @Override
    public synchronized String start(ProtocolRunnerConfig config) throws Exception {
        activeConfig = config != null ? config : ProtocolRunnerConfig.hysteria2Test();
        long startedAt = SystemClock.elapsedRealtime();
        // prepare runs before the running check, so a missing or non-executable binary makes start
        // fail even when a process is already up.
        prepare(appContext);
        if (isRunning()) {
            return "Hysteria2 already running.";
        }
        File binary = getBinaryFile(appContext);
        File configFile = getConfigFile(appContext);
        File coreDir = getCoreDir(appContext);
        File logFile = getLogFile(appContext);
        SocksEndpoint endpoint = validateConfig(configFile);
        resolvedLocalSocksHost = endpoint.host;
        resolvedLocalSocksPort = endpoint.port;
        // Rotating before the banner keeps the new run's header in the fresh file when the old log
        // was over the limit.
        rotateLogIfNeeded(logFile);
        appendLog(logFile, "\n=== starting hysteria2 android runner ===\n");
        appendLog(logFile, "binary=" + binary.getAbsolutePath() + "\n");
        appendLog(logFile, "config=" + configFile.getAbsolutePath() + "\n");
        ProcessBuilder builder = new ProcessBuilder(binary.getAbsolutePath(), "client", "-c", configFile.getAbsolutePath());
        builder.directory(coreDir);
        // Stdout and stderr are merged so the single reader thread drains both; an undrained
        // output pipe can otherwise block the child.
        builder.redirectErrorStream(true);
        long processStartedAt = SystemClock.elapsedRealtime();
        Log.d(PERF_TAG, "hysteria2_process_start_start");
        hysteriaProcess = builder.start();
        Log.d(PERF_TAG, "hysteria2_process_start_end duration_ms=" + (SystemClock.elapsedRealtime() - processStartedAt));
        logThread = new Thread(() -> {
            // Reads until the process closes its output. Each line is masked before it reaches the
            // file, and a read failure logs only the exception's class name.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(hysteriaProcess.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLog(logFile, DiagnosticsSanitizer.mask(line) + "\n");
                }
            } catch (Exception e) {
                try {
                    appendLog(logFile, "log thread error: " + e.getClass().getSimpleName() + "\n");
                } catch (Exception ignored) {
                }
            }
        }, "obtavel-hysteria2-log");
        logThread.setDaemon(true);
        logThread.start();
        long readyStartedAt = SystemClock.elapsedRealtime();
        Log.d(PERF_TAG, "hysteria2_ready_wait_start sleep_ms=1400");
        try {
            // Fixed readiness wait. An interrupt cuts it short and is not re-raised, so the
            // liveness check then runs sooner.
            Thread.sleep(1400);
        } catch (InterruptedException ignored) {
        }
        Log.d(PERF_TAG, "hysteria2_ready_wait_end duration_ms="
                + (SystemClock.elapsedRealtime() - readyStartedAt) + " alive=" + hysteriaProcess.isAlive());
        if (!hysteriaProcess.isAlive()) {
            // Safe to call here only because the process is known to have exited; on a live
            // process exitValue throws.
            int exitCode = hysteriaProcess.exitValue();
            throw new IllegalStateException("Hysteria2 exited early with code " + exitCode + ". Log: " + logFile.getAbsolutePath());
        }
        Log.d(PERF_TAG, "hysteria2_start_end duration_ms=" + (SystemClock.elapsedRealtime() - startedAt));
        return "Hysteria2 started. Log: " + logFile.getName();
    }

    @Override
    public synchronized String stop() {
        try {
            // destroy requests termination without waiting. The field is cleared right away, so
            // isRunning is false even while the child may still be shutting down.
            if (hysteriaProcess != null) {
                hysteriaProcess.destroy();
                hysteriaProcess = null;
            }
            // If this write fails, the message names only the exception class, and the process
            // reference has already been cleared.
            appendLog(getLogFile(appContext), "=== hysteria2 stopped ===\n");
            return "Hysteria2 stopped.";
        } catch (Exception e) {
            return "Error stopping Hysteria2: " + e.getClass().getSimpleName();
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return hysteriaProcess != null && hysteriaProcess.isAlive();
    }

    @Override
    public String localSocksHost() {
        return resolvedLocalSocksHost;
    }

    @Override
    public int localSocksPort() {
        return resolvedLocalSocksPort;
    }

    @Override
    public String protocolName() {
        return "hysteria2";
    }

    @Override
    public String safeStatus() {
        return "disabled_release_build";
    }

    private static void prepare(Context context) throws Exception {
        File coreDir = getCoreDir(context);
        // exists is checked first because mkdirs returns false for a directory that is already
        // there.
        if (!coreDir.exists() && !coreDir.mkdirs()) {
            throw new IllegalStateException("Cannot create Hysteria2 core dir: " + coreDir.getAbsolutePath());
        }
        File binary = getBinaryFile(context);
        if (!binary.exists() || binary.length() <= 0) {
            throw new IllegalStateException("Hysteria2 native runner missing: " + binary.getAbsolutePath());
        }
        if (!binary.canExecute()) {
            throw new IllegalStateException("Hysteria2 runner is not executable: " + binary.getAbsolutePath());
        }
    }

    private static SocksEndpoint validateConfig(File configFile) throws Exception {
        throw new IllegalStateException("Hysteria2 test runner is disabled in release builds");
    }

    private static SocksEndpoint findSocksEndpoint(List<String> lines) {
        boolean inSocks = false;
        int socksIndent = -1;
        for (String rawLine : lines) {
            String line = stripYamlComment(rawLine);
            if (line.trim().isEmpty()) {
                continue;
            }
            int indent = countLeadingSpaces(line);
            String trimmed = line.trim();
            if (trimmed.matches("socks5\\s*:.*")) {
                inSocks = true;
                socksIndent = indent;
                continue;
            }
            // A line at or left of the socks5 key's indent closes the block. A listen: line there
            // is the exception and still counts, so a listen key at the same level as socks5 is
            // accepted.
            if (inSocks && indent <= socksIndent && !trimmed.startsWith("listen:")) {
                inSocks = false;
            }
            if (inSocks && trimmed.startsWith("listen:")) {
                String listen = unquote(trimmed.substring("listen:".length()).trim());
                SocksEndpoint endpoint = parseEndpoint(listen);
                if (endpoint != null) {
                    return endpoint;
                }
            }
        }
        return null;
    }

    private static SocksEndpoint parseEndpoint(String listen) {
        if (listen == null || listen.trim().isEmpty()) {
            return null;
        }
        String value = listen.trim();
        // Splitting at the last colon lets bracketed IPv6 work: [::1]:1080 gives host [::1] and
        // port 1080. A leading or trailing colon, as in :1080 or host:, gives null, as does a port
        // outside 1 to 65535.
        int separator = value.lastIndexOf(':');
        if (separator <= 0 || separator >= value.length() - 1) {
            return null;
        }
        String host = value.substring(0, separator).trim();
        String portText = value.substring(separator + 1).trim();
        try {
            int port = Integer.parseInt(portText);
            return port > 0 && port <= 65535 ? new SocksEndpoint(host, port) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String stripYamlComment(String line) {
        if (line == null) {
            return "";
        }
        boolean inSingle = false;
        boolean inDouble = false;
        // Quote state toggles on each quote character that is not inside the other kind of quote.
        // So listen: "a#b" # note keeps the quoted hash and cuts at the second one.
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\'' && !inDouble) {
                inSingle = !inSingle;
            }
            if (ch == '"' && !inSingle) {
                inDouble = !inDouble;
            }
            if (ch == '#' && !inSingle && !inDouble) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static int countLeadingSpaces(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private static String unquote(String value) {
        if (value == null || value.length() < 2) {
            return value;
        }
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        // Quotes are removed only as a matching pair, so 'x and 'x" come back unchanged.
        if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Static synchronized, so the reader thread and the writes from start and stop share the class
     * lock and lines written through here do not interleave. Each write checks rotation first,
     * then reopens the file in append mode.
     */
    private static synchronized void appendLog(File logFile, String text) throws Exception {
        File parent = logFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        rotateLogIfNeeded(logFile);
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(text);
            writer.flush();
        }
    }

    private static void rotateLogIfNeeded(File logFile) {
        // Any exception is swallowed, so a rotation problem does not stop the append that follows.
        try {
            // Rotation happens only past 1,000,000 bytes. A 1,000,001-byte log is renamed to
            // hysteria2.log.1 after any older backup is deleted, and the next append starts a new
            // file.
            if (logFile == null || !logFile.exists() || logFile.length() <= MAX_LOG_BYTES) {
                return;
            }
            File backup = new File(logFile.getParentFile(), logFile.getName() + ".1");
            // Truncate in place when the old backup is gone but the log cannot be renamed.
            if ((!backup.exists() || backup.delete()) && !logFile.renameTo(backup)) {
                try (FileWriter writer = new FileWriter(logFile, false)) {
                    writer.write("=== hysteria2 log truncated after size limit ===\n");
                    writer.flush();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static final class SocksEndpoint {
        final String host;
        final int port;

        SocksEndpoint(String host, int port) {
            this.host = "localhost".equals(host) ? "127.0.0.1" : host;
            this.port = port;
        }
    }

    public static boolean isDebugTestEnabled(Context context) {
        return false;
    }
}
