package ru.obtavel.android;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

class MainActivity$7 extends WebChromeClient {
    final MainActivity activity;

    MainActivity$7(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // The handler always runs through runOnUiThread, which runs it at once when already on the
        // UI thread.
        this.activity.runOnUiThread(() -> this.activity.handleVoiceLabWebPermissionRequest(request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Compares references, so cancelling an older request does not clear a newer pending one.
        if (this.activity.voiceLabPendingWebPermissionRequest == request) {
            this.activity.voiceLabPendingWebPermissionRequest = null;
        }
    }
}
