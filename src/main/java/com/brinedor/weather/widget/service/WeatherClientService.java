/*
 * Runs the widget's background work as a started service, one action per command. A weather
 * request asks the main app's content provider, keeps the answer in WeatherDataStore and App, and
 * broadcasts it. A skin click first writes the next background file. Refresh, skin and alarm
 * actions are passed on to WidgetProvider, and taps open the main app or its store page. A screen
 * on/off receiver is live for as long as the instance exists.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.util.WidgetPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches the weather from the main weather app and handles the widget's clicks and alarm.
 */
public class WeatherClientService extends Service {

    /**
     * Package of the main weather app. It forms both the provider authority in requestWeather and
     * the store link.
     */
    private static final String MAIN_APP = "com.brinedor.temperature.weather";

    /**
     * Index i belongs to the file skin<i>.png written by nextSkin, so this order sets the skin
     * cycle.
     */
    private static final int[] SKINS = {R.raw.skin0, R.raw.skin1, R.raw.skin2};

    /**
     * Screen on and off broadcasts only reach receivers registered at run time, so this one hears
     * them only between onCreate and onDestroy.
     */
    private final ScreenListenerReceiver screenListener = new ScreenListenerReceiver();

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListener, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A missing intent or an unlisted action does nothing.
        if (action != null) {
            switch (action) {
                case "com.brinedor.weather.widget.cloudservice.REQUEST_WEATHER_DAT":
                    requestWeather();
                    break;
                case "com.brinedor.weather.widget.cloud.CLICK_SKIN":
                    nextSkin();
                    // The skin file and its saved path are written before the widget is told, so a
                    // redraw from this action finds the new path.
                    WidgetProvider.sendAction(this, action);
                    break;
                case "com.brinedor.weather.widget.cloud.CLICK_REFRESH":
                case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                    WidgetProvider.sendAction(this, action);
                    break;
                case "com.brinedor.weather.widget.cloud.CLICK_WIDGET":
                    if (WidgetPrefs.isMainAppActive(this)) {
                        new WidgetProvider().openMainApp(this);
                    } else {
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a service, not from an activity.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MAIN_APP))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    break;
                case "com.brinedor.weather.widget.cloud.CLICK_SETTING":
                    new WidgetProvider().openMainApp(this);
                    break;
            }
        }
        // If the process is killed, the system does not recreate the service by itself. The next
        // start command does.
        return START_NOT_STICKY;
    }

    /**
     * Asks the main weather app for its weather and settings, keeps them, and pushes the weather
     * to the widget. Without the main app, or without weather, nothing is pushed.
     */
    private void requestWeather() {
        Bundle answer;
        try {
            // With no provider for this authority, call throws IllegalArgumentException, and the
            // request ends with nothing stored or sent.
            answer = getContentResolver().call(Uri.parse("content://" + MAIN_APP + ".ipc"), "getWeather", null, null);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (answer == null) {
            return;
        }
        // The bundle must unparcel this app's own WeatherSetModel and WeatherConfig classes, which
        // the default class loader may not find.
        answer.setClassLoader(getClassLoader());
        WeatherSetModel data = answer.getParcelable("INTENT_KEY_DATA");
        WeatherConfig config = (WeatherConfig) answer.getSerializable("INTENT_KEY_CONFIG");
        // The config is kept even when the answer holds no weather.
        if (config != null) {
            App.getInstance().setWeatherConfig(config);
        }
        if (data == null) {
            return;
        }
        // The set is stored before the broadcast, so anything reading the store afterwards gets
        // the same set.
        WeatherDataStore.getInstance(this).setWeatherSetModel(data);
        sendBroadcast(new Intent("com.brinedor.weather.widget.cloud.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", data));
    }

    /**
     * Writes the skin after the last one saved to a file and saves its path for the widget.
     */
    private void nextSkin() {
        String last = PrefsHelper.getString(this, "KEY_LASTEST_WIDGET_BACKGROUND", "");
        int next = 0;
        // A saved path ending in skin0.png gives 1, and skin2.png wraps to 0. The empty default or
        // any other name matches nothing and gives 0.
        for (int i = 0; i < SKINS.length; i++) {
            if (last.endsWith("skin" + i + ".png")) {
                next = (i + 1) % SKINS.length;
            }
        }
        File file = new File(getFilesDir(), "skin" + next + ".png");
        try (InputStream in = getResources().openRawResource(SKINS[next]);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning before the put keeps the saved path on the previous skin when the copy
            // fails.
            return;
        }
        PrefsHelper.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getPath());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
