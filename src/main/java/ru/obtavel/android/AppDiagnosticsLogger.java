package ru.obtavel.android;

import android.content.Context;
import android.util.Log;

/**
 * One masked diagnostics line to the app log. Never throws; the context may be null.
 */
public final class AppDiagnosticsLogger {
    private static final String TAG = "ObtaVelDiag";

    private AppDiagnosticsLogger() {
    }

    public static void log(Context context, String message) {
        try {
            Log.i(TAG, DiagnosticsSanitizer.mask(message));
        } catch (Throwable ignored) {
            // Diagnostics must never break the caller.
        }
    }
}
