package ru.obtavel.android;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.json.JSONObject;

/**
 * The screen's Connect and Disconnect commands. Connect asks for VPN consent first; the state the
 * screen shows is the service's, or needs_app while consent is outstanding.
 */
public final class ObtaVelCommandController {
    private static volatile boolean consentPending;

    private ObtaVelCommandController() {
    }

    /**
     * Returns the consent Intent the screen must start for a result (and call connect again on
     * RESULT_OK) when Android has not granted the VPN yet; otherwise starts the service and
     * returns null.
     */
    public static Intent connect(Context context, String startSource) {
        Intent consent = VpnService.prepare(context);
        consentPending = consent != null;
        if (consent != null) return consent;
        context.startForegroundService(new Intent(context, ObtaVelService.class)
            .setAction(ObtaVelService.ACTION_CONNECT)
            .putExtra(ObtaVelService.EXTRA_START_SOURCE, startSource));
        return null;
    }

    public static void disconnect(Context context) {
        consentPending = false;
        context.startService(new Intent(context, ObtaVelService.class).setAction(ObtaVelService.ACTION_DISCONNECT));
    }

    public static String effectiveState() {
        return consentPending ? "needs_app" : ObtaVelService.state();
    }

    public static JSONObject diagnosticsSnapshot(Context context) {
        JSONObject out = new JSONObject();
        try {
            out.put("effective_state", effectiveState());
            out.put("last_error", consentPending ? "vpn_permission_required" : ObtaVelService.lastError());
        } catch (Exception ignored) {
        }
        return out;
    }
}
