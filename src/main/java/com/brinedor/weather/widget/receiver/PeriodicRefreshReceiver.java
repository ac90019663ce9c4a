/*
 * Keeps a repeating half-hour alarm that asks WeatherClientService to fetch weather data. schedule
 * requests data at once, then replaces any earlier alarm with an inexact repeating one on the
 * elapsed-realtime clock; cancel removes it. Both build an equal PendingIntent (request code 0,
 * same service class and action), so cancel matches what schedule set. onReceive turns the alarm
 * action into the same data request when ServiceSwitch and the refresh pref allow it.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.WidgetPrefs;
import com.brinedor.weather.widget.ServiceSwitch;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 每30分钟检查刷新一次天气
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
    public static final int MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
    public static final long MICROS_PER_SECOND = 1000 * 1000;

    public static final String PERIODIC_ALARM_ACTION = "com.brinedor.weather.widget.cloud.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // With ServiceSwitch off this receiver ignores every broadcast, before the refresh pref is
        // even read.
        if (!ServiceSwitch.isEnabled()) return;
        if (WidgetPrefs.isRefreshEnabled(context) && intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.startWithAction(context, "com.brinedor.weather.widget.cloudservice.REQUEST_WEATHER_DAT");
                        break;
                }
            }
        }
    }

    /**
     * 定时调度
     */
    public static void schedule(Context context) {
        if (!ServiceSwitch.isEnabled()) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        WeatherClientService.startWithAction(context, "com.brinedor.weather.widget.cloudservice.REQUEST_WEATHER_DAT");

        // The alarm targets the service, not this receiver, so WeatherClientService itself
        // receives PERIODIC_ALARM_ACTION.
        final PendingIntent pendingIntent = PendingIntent.getService(
                context,
                0,
                new Intent(context, WeatherClientService.class).setAction(
                        PERIODIC_ALARM_ACTION
                ),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Cancelling first means repeated calls (from onUpdate, screen-on, refresh clicks) leave a
        // single alarm, its first firing pushed to 30 minutes after the latest call.
        alarmManager.cancel(pendingIntent);

        // MILLIS_PER_HOUR / 2 = 3,600,000 / 2 = 1,800,000 ms, so both the first delay and the
        // interval are 30 minutes; WAKEUP lets it fire while the device sleeps, and the inexact
        // form lets the system batch it.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + MILLIS_PER_HOUR / 2,
                MILLIS_PER_HOUR / 2,
                pendingIntent);
    }

    /**
     * 取消定时
     */
    public static void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Matching on component, action and request code, this finds the PendingIntent that
        // schedule made; FLAG_CANCEL_CURRENT cancels that one and builds a new one, which the
        // alarm cancel below still matches.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                0,
                new Intent(context, WeatherClientService.class).setAction(
                        PERIODIC_ALARM_ACTION
                ),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
