/*
 * Hands out numbered Cronet engine generations for diagnostics. Each nextGeneration call takes the
 * next value from a process-wide counter that starts at 1 and stamps it with the elapsed-realtime
 * clock. Uptime is measured from when this class was first initialized, which is captured in a
 * static field, not from the actual process start.
 */
package ru.obtavel.android;

import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

final class CronetH2LabLifecycle {
    private static final long PROCESS_STARTED_ELAPSED_MS = SystemClock.elapsedRealtime();
    private static final AtomicLong NEXT_GENERATION = new AtomicLong(1L);

    private CronetH2LabLifecycle() {
    }

    static EngineGeneration nextGeneration(String purpose) {
        long generation = NEXT_GENERATION.getAndIncrement();
        long nowElapsedMs = SystemClock.elapsedRealtime();
        String safePurpose = safeToken(purpose, "unknown");
        // For purpose " pre tun ", elapsed 5000 ms and generation 1, this gives
        // crh2-5000-1-pre_tun.
        String runId = String.format(Locale.US, "crh2-%d-%d-%s", nowElapsedMs, generation, safePurpose);
        return new EngineGeneration(
                generation,
                runId,
                safePurpose,
                nowElapsedMs,
                nowElapsedMs - PROCESS_STARTED_ELAPSED_MS
        );
    }

    static long processUptimeMs() {
        // Clamped at zero so the reported uptime is never negative.
        return Math.max(0L, SystemClock.elapsedRealtime() - PROCESS_STARTED_ELAPSED_MS);
    }

    static String safeToken(String value, String fallback) {
        // Null or blank input uses the fallback, which is filtered too. Any character other than a
        // letter, digit, dot, underscore, colon or hyphen becomes an underscore, so a/b c gives
        // a_b_c.
        String clean = value == null || value.trim().isEmpty() ? fallback : value.trim();
        return clean.replaceAll("[^A-Za-z0-9._:-]", "_");
    }

    static final class EngineGeneration {
        final long generation;
        final String runId;
        final String purpose;
        final long createdElapsedMs;
        final long processUptimeMs;

        EngineGeneration(
                long generation,
                String runId,
                String purpose,
                long createdElapsedMs,
                long processUptimeMs
        ) {
            this.generation = generation;
            this.runId = runId;
            this.purpose = purpose;
            this.createdElapsedMs = createdElapsedMs;
            this.processUptimeMs = processUptimeMs;
        }

        String safeSummary() {
            return "cronet_engine_generation=" + generation
                    + " cronet_engine_purpose=" + purpose
                    + " cronet_run_id=" + runId
                    + " engine_created_elapsed_ms=" + createdElapsedMs
                    + " app_process_uptime_ms=" + processUptimeMs;
        }
    }
}
