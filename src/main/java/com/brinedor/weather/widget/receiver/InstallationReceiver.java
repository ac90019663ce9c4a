/*
 * Reacts to package install and removal broadcasts, acting only when the package is the weather
 * app named in the code and ignoring all others. On removal it logs a tracking event and
 * broadcasts REMOVE_MAINAPP, so WidgetProvider rebinds its controls. On install it logs an event
 * and broadcasts INSTALLED_MAINAPP. Then, when WidgetPrefs reports the main app active, it
 * launches that app and restarts the half-hourly refresh through PeriodicRefreshReceiver.schedule.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.WidgetPrefs;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The package name comes from the data URI's scheme-specific part, so intents without data
        // are dropped here before it is read.
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            String pkgName = intent.getData().getSchemeSpecificPart();
            switch (action) {
                case Intent.ACTION_PACKAGE_REMOVED:
                    if ("com.brinedor.temperature.weather".equals(pkgName)) {
                        EventTracker.logEvent("\u79fb\u9664\u4e3b\u5929\u6c14app");

                        WidgetProvider.sendAction(context, "com.brinedor.weather.widget.cloud.REMOVE_MAINAPP");
                    }

                    break;
                case Intent.ACTION_PACKAGE_ADDED:
                    if ("com.brinedor.temperature.weather".equals(pkgName)) {
                        EventTracker.logEvent("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp");
                        WidgetProvider.sendAction(context, "com.brinedor.weather.widget.cloud.INSTALLED_MAINAPP");
                        // 自动打开app
                        if (WidgetPrefs.isMainAppActive(context)){
                            PackageManager manager = context.getPackageManager();
                            try {
                                // A package with no launch activity gives a null intent here; the
                                // exception from addFlags lands in the empty catch, and scheduling
                                // below still runs.
                                Intent launchIntent = manager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                // NEW_TASK is needed to start an activity from a receiver's
                                // context, which has no task of its own.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                            }

                            PeriodicRefreshReceiver.schedule(context);
                        }
                    }
                    break;
            }

        }
    }
}
