package ru.obtavel.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved vless:// links, one per device, and which device is selected and which is active.
 */
public final class XrayConfigStorage {
    private static final String PREFS = "obtavel_xray_config";
    private static final String KEY_SELECTED_DEVICE_ID = "selected_device_id";
    private static final String KEY_ACTIVE_DEVICE_ID = "active_device_id";
    private static final String KEY_LINK_PREFIX = "link_device_";
    private static final String KEY_BLOCKED_PREFIX = "blocked_device_";
    /** The device an imported link is kept for while no device is selected. */
    private static final int IMPORTED_DEVICE_ID = 1;

    private XrayConfigStorage() {
    }

    /** 0 when no device is selected. */
    public static int getSelectedDeviceId(Context context) {
        return prefs(context).getInt(KEY_SELECTED_DEVICE_ID, 0);
    }

    /** 0 when no device is active. */
    public static int getActiveDeviceId(Context context) {
        return prefs(context).getInt(KEY_ACTIVE_DEVICE_ID, 0);
    }

    public static boolean isSelectedDeviceLocallyBlocked(Context context) {
        return prefs(context).getBoolean(KEY_BLOCKED_PREFIX + getSelectedDeviceId(context), false);
    }

    /** Null when the device has no saved link. */
    public static String getSavedLinkForDevice(Context context, int deviceId) {
        return deviceId > 0 ? prefs(context).getString(KEY_LINK_PREFIX + deviceId, null) : null;
    }

    public static String getActiveSavedLink(Context context) {
        return getSavedLinkForDevice(context, getActiveDeviceId(context));
    }

    /**
     * Saves a vless:// link for the selected device (device 1 while none is selected) and makes
     * that device selected and active. A link parseVlessUri refuses is not saved.
     */
    public static int importLink(Context context, String link) {
        String trimmed = link == null ? "" : link.trim();
        XrayConfigBuilder.parseVlessUri(trimmed);
        int deviceId = getSelectedDeviceId(context) > 0 ? getSelectedDeviceId(context) : IMPORTED_DEVICE_ID;
        prefs(context).edit()
            .putString(KEY_LINK_PREFIX + deviceId, trimmed)
            .putInt(KEY_SELECTED_DEVICE_ID, deviceId)
            .putInt(KEY_ACTIVE_DEVICE_ID, deviceId)
            .apply();
        return deviceId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
