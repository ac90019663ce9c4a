/*
 * Limits screen-on refresh work to once per ten minutes, keeping the last run time in prefs under
 * "screen_on". When the main app is active it restarts the periodic schedule, which also requests
 * data at once; otherwise it broadcasts CLICK_REFRESH to WidgetProvider.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.WidgetPrefs;
import com.brinedor.weather.widget.util.PrefsHelper;

/**
 * 监听屏幕亮/灭事件的广播接收器
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";

    //两次刷新间至少的时间间隔为10分钟，毫秒值
    private static final long REFRESH_INTERVAL_MILLIS = 10 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    break;
                case Intent.ACTION_SCREEN_ON:
                    handleScreenOn(context);
                    break;
            }
        }
    }

    private void handleScreenOn(Context context) {
        long lastRefresh = PrefsHelper.getLong(context, "screen_on", 0L);
        long currentTimeMillis = System.currentTimeMillis();

        // With the default of 0 the first screen-on always passes. Example: last run at 1,000,000
        // and now 1,500,000 gives 500,000 < 600,000, so nothing happens. The stamp is written
        // before the work, so a refresh that fails still counts.
        if (currentTimeMillis - lastRefresh >= REFRESH_INTERVAL_MILLIS) {
            PrefsHelper.putLong(context, "screen_on", currentTimeMillis);

            //判断当前天气app是否激活
            if (WidgetPrefs.isMainAppActive(context)) {
                // 设置每隔30分钟开启定时
                // 设置之前需要取消
                PeriodicRefreshReceiver.schedule(context);
            } else {
                WidgetProvider.sendAction(context, "com.brinedor.weather.widget.cloud.CLICK_REFRESH");
            }
        }
    }
}
