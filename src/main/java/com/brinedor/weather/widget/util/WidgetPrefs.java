package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class WidgetPrefs {

    /**
     * Whether the main weather app is installed and enabled.
     */
    public static boolean isMainAppActive(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.brinedor.temperature.weather", 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the periodic alarm may request weather; on unless turned off.
     */
    public static boolean isRefreshEnabled(Context context) {
        return PrefsHelper.getBoolean(context, "KEY_REFRESH_ENABLED", true);
    }
}
