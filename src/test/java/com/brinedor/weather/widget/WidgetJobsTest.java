/*
 * Drives the widget, its provider, WeatherClientService and the system's alarm, package and screen
 * events under Robolectric, and checks what the widget shows and starts. runStartedServices feeds
 * every started intent to the one service instance kept in the service field, so its screen
 * receiver stays live until a test destroys it. WeatherDataStore is emptied before each test
 * because it outlives test instances. Views are read back from the shadow AppWidgetManager, either
 * as last applied or rebuilt.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.stubs.MainWeatherApp;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.StyleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    /**
     * Must equal the request action that onStartCommand switches on.
     */
    static final String REQUEST_WEATHER = "com.brinedor.weather.widget.cloudservice.REQUEST_WEATHER_DAT";
    /**
     * A fixed forecast start in Unix seconds, so weekday names do not depend on when the tests
     * run.
     */
    static final long THURSDAY_NOON = 1767268800L;

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<WeatherClientService> service;

    @Before
    public void clearStore() {
        // The store is a static singleton, so weather from an earlier test would otherwise still
        // be drawn.
        WeatherDataStore.getInstance(context).setWeatherSetModel(null);
    }

    static WeatherSetModel weather(int days) {
        List<WeatherDailyModel.WeatherDailyInfo> daily = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // Day i starts i days after THURSDAY_NOON, with max 20 + i and min 10 + i. Day 1, for
            // example, is 21/11.
            daily.add(new WeatherDailyModel.WeatherDailyInfo(THURSDAY_NOON + i * 86400L, 15, 20 + i, 10 + i));
        }
        return new WeatherSetModel(new WeatherModel("Lisbon", "Light rain", 11, 18.6), new WeatherDailyModel(daily));
    }

    int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the widget started, as the system would, in one service instance. */
    void runStartedServices() {
        // Idling first delivers broadcasts sent before this call, and these may themselves start
        // services.
        idle();
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            if (service == null) {
                // Created once and reused, so the screen receiver registered in onCreate stays
                // registered across calls.
                service = Robolectric.buildService(WeatherClientService.class).create();
            }
            service.withIntent(started).startCommand(0, 1);
            // Idling after each command lets its broadcasts reach the widget. Any service they
            // start is taken by the next pass of the loop.
            idle();
        }
    }

    /** The main app has two days of weather, and a placed widget shows it. */
    int widgetShowingWeather() {
        MainWeatherApp.install(context, weather(2), new WeatherConfig(0));
        int id = placeWidget();
        runStartedServices();
        return id;
    }

    View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(viewId);
    }

    String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    /** Shows the widget as the launcher rebuilds it from the views the system keeps. */
    void rebuild(int widgetId) {
        shadowOf(AppWidgetManager.getInstance(context)).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
    }

    static int centreColour(ImageView view) {
        // Reads the pixel at (24, 24), so the drawable must be a BitmapDrawable at least 25 pixels
        // on each side.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(24, 24);
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    void broadcastToWidget(String action) {
        // The explicit component delivers the action only to WidgetProvider.
        context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, WidgetProvider.class)));
        idle();
    }

    @Test
    public void placingFirstWidgetRequestsWeatherAndArmsAlarm() {
        placeWidget();

        assertEquals(REQUEST_WEATHER, shadowOf(context).getNextStartedService().getAction());
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm wakes the device and repeats every 30 minutes (1,800,000 ms) of elapsed time.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        // The alarm starts WeatherClientService directly with the periodic action, which
        // onStartCommand passes on to WidgetProvider.
        assertTrue(operation.isServiceIntent());
        assertEquals(WeatherClientService.class.getName(), operation.getSavedIntent().getComponent().getClassName());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, operation.getSavedIntent().getAction());
    }

    @Test
    public void requestedWeatherIsShown() {
        MainWeatherApp.install(context, weather(6), new WeatherConfig(0));
        int id = placeWidget();
        runStartedServices();

        assertEquals(View.GONE, view(id, R.id.loading_error).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.relativeLayout).getVisibility());
        assertEquals("Lisbon", text(id, R.id.city));
        assertEquals("Light rain", text(id, R.id.weather_des));
        assertEquals(Color.rgb(30, 110, 255), centreColour((ImageView) view(id, R.id.icon_weather)));
        int size = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        // 18.6 °C is drawn as 18°, so the fraction is dropped rather than rounded. The check
        // renders the same text with the same font, size and colour and compares the pixels.
        assertTrue(BitmapUtil.createTextBitmap(context, "18°", StyleUtil.getFont(), size, Color.WHITE)
                .sameAs(((BitmapDrawable) ((ImageView) view(id, R.id.temp)).getDrawable()).getBitmap()));
        // The today line uses day 0 of weather(6).
        assertEquals("20°/10°", text(id, R.id.max_min));
        ViewGroup rows = (ViewGroup) view(id, R.id.linearLayout);
        // Six days give four rows starting at day 1 (21°/11°). Today is left out, and at most four
        // days follow.
        assertEquals(4, rows.getChildCount());
        assertEquals("Fri", ((TextView) rows.getChildAt(0).findViewById(R.id.item_week)).getText().toString());
        assertEquals("21°/11°", ((TextView) rows.getChildAt(0).findViewById(R.id.item_temp)).getText().toString());
        assertEquals(Color.rgb(240, 250, 255), centreColour(rows.getChildAt(0).findViewById(R.id.item_weather)));
    }

    @Test
    public void systemUpdateRedrawsStoredWeatherAndRearmsAlarm() {
        MainWeatherApp.install(context, weather(2), new WeatherConfig(0));
        // The weather is fetched and stored before any widget exists.
        WeatherClientService.startWithAction(context, REQUEST_WEATHER);
        runStartedServices();
        placeWidget();
        // With the alarm cancelled, the second placement must re-arm it by itself.
        PeriodicRefreshReceiver.cancel(context);

        int second = placeWidget();

        // No services run after the second placement, so the city must come from the stored set.
        assertEquals("Lisbon", text(second, R.id.city));
        assertEquals(1, alarms().size());
    }

    @Test
    public void removingLastWidgetCancelsAlarmAndStopsService() {
        placeWidget();

        // ACTION_APPWIDGET_DISABLED is what the system sends when the last widget of this provider
        // goes away.
        broadcastToWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED);

        assertTrue(alarms().isEmpty());
        assertEquals(WeatherClientService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void weatherRules() {
        WidgetProvider provider = new WidgetProvider();
        // getWeatherIcon maps the main app's icon ids to drawables. Ids 0 and 20 both give the
        // clear icon.
        assertEquals(R.mipmap.nt_clear, provider.getWeatherIcon(1));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIcon(7));
        assertEquals(R.mipmap.tstorms, provider.getWeatherIcon(16));
        assertEquals(R.mipmap.snow, provider.getWeatherIcon(18));
        assertEquals(R.mipmap.rain, provider.getWeatherIcon(19));
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(0));
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(20));

        // Without the main app the request pushes nothing.
        int id = placeWidget();
        // The main app is not installed in this test, so requestWeather returns before storing
        // anything.
        runStartedServices();
        assertNull(WeatherDataStore.getInstance(context).getWeatherSetModel());

        // No weather, or no current weather, draws nothing.
        App.getInstance().setWeatherConfig(new WeatherConfig(1));
        // The first broadcast has no data extra, and the second has a null current weather.
        // Neither may replace the error view.
        broadcastToWidget("com.brinedor.weather.widget.cloud.ACTION_UPDATE_WEATHER");
        context.sendBroadcast(new Intent("com.brinedor.weather.widget.cloud.ACTION_UPDATE_WEATHER")
                .putExtra("INTENT_KEY_DATA", new WeatherSetModel(null, weather(2).getDailyModel())));
        idle();
        assertEquals(View.VISIBLE, view(id, R.id.loading_error).getVisibility());
        assertEquals(View.GONE, view(id, R.id.relativeLayout).getVisibility());

        // Any unit but 0 is °F.
        context.sendBroadcast(new Intent("com.brinedor.weather.widget.cloud.ACTION_UPDATE_WEATHER")
                .putExtra("INTENT_KEY_DATA", weather(2)));
        idle();
        // In °F, today's 20 and 10 °C become 20 * 9 / 5 + 32 = 68 and 10 * 9 / 5 + 32 = 50.
        assertEquals("68°/50°", text(id, R.id.max_min));
    }

    void tap(int widgetId, int viewId) {
        // performClick fires the pending intent set on the view, which starts the service with the
        // click action.
        view(widgetId, viewId).performClick();
        runStartedServices();
    }

    Intent openedActivity() {
        // Returns null when no activity was started since the last read.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void refreshButtonRequestsWeatherAndComesBack() throws InterruptedException {
        int id = widgetShowingWeather();
        // The next answer has a new city and no forecast, so the tap must draw the current weather
        // alone.
        MainWeatherApp.install(context, new WeatherSetModel(new WeatherModel("Porto", "Fog", 8, 12), null), new WeatherConfig(0));

        tap(id, R.id.iv_refresh);

        // Right after the tap, the spinner replaces the refresh icon even though the new city is
        // already drawn.
        assertEquals(View.INVISIBLE, view(id, R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.progress).getVisibility());
        assertEquals("Porto", text(id, R.id.city));
        // Real time passes and the main looper is not idled, so the widget must restore the
        // refresh icon by itself within 5.5 seconds.
        Thread.sleep(5500);
        rebuild(id);
        assertEquals("Porto", text(id, R.id.city));
        assertEquals(View.VISIBLE, view(id, R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(id, R.id.progress).getVisibility());
    }

    @Test
    public void skinButtonShowsNextBackgroundAndKeepsWeather() {
        int id = widgetShowingWeather();

        // Expected centre colours of skin0, skin1, skin2 and skin0 again. With no saved skin the
        // first tap gives skin0, and after skin2 the cycle wraps.
        int[] skins = {Color.rgb(30, 60, 110), Color.rgb(30, 90, 50), Color.rgb(90, 40, 90), Color.rgb(30, 60, 110)};
        for (int skin : skins) {
            tap(id, R.id.iv_skin);
            Bitmap background = ((BitmapDrawable) ((ImageView) view(id, R.id.widget_background)).getDrawable()).getBitmap();
            assertEquals(32, background.getWidth());
            assertEquals(skin, background.getPixel(8, 8));
        }
        rebuild(id);
        assertEquals("Lisbon", text(id, R.id.city));

        // A new draw keeps the skin.
        WeatherClientService.startWithAction(context, REQUEST_WEATHER);
        // A fresh request and redraw must reuse the saved skin path, so the background stays
        // skin0.
        runStartedServices();
        rebuild(id);
        assertEquals(skins[3], ((BitmapDrawable) ((ImageView) view(id, R.id.widget_background)).getDrawable()).getBitmap().getPixel(8, 8));
    }

    @Test
    public void tappingWidgetOpensMainAppOrItsStorePage() {
        int id = widgetShowingWeather();

        tap(id, R.id.relativeLayout);
        assertEquals(MainWeatherApp.PACKAGE, openedActivity().getComponent().getPackageName());

        MainWeatherApp.uninstall(context);
        tap(id, R.id.relativeLayout);
        Intent store = openedActivity();
        assertEquals("market://details?id=" + MainWeatherApp.PACKAGE, store.getDataString());
        // The flag is needed because the store page is started from the service.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void settingsIconOpensMainApp() {
        int id = widgetShowingWeather();

        rebuild(id);
        // This icon colour marks that the main app is present. It changes once the app is removed.
        assertEquals(Color.rgb(255, 120, 0), centreColour((ImageView) view(id, R.id.iv_setting)));
        tap(id, R.id.iv_setting);
        assertEquals(MainWeatherApp.PACKAGE, openedActivity().getComponent().getPackageName());
    }

    @Test
    public void periodicAlarmRequestsWeatherOnlyWithRefreshOn() {
        MainWeatherApp.install(context, weather(2), new WeatherConfig(0));
        int id = placeWidget();
        // Dropping the request queued by placement keeps the store empty, so only the alarm can
        // bring weather.
        shadowOf(context).clearStartedServices();
        SharedPreferences prefs = context.getSharedPreferences("weather_widget", Context.MODE_PRIVATE);
        // commit writes synchronously to the same file PrefsHelper reads, before the alarm fires.
        prefs.edit().putBoolean("KEY_REFRESH_ENABLED", false).commit();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // Firing the alarm sends its pending service intent. With refresh off, the error view
        // stays.
        alarmManager.fireAlarm(alarms().get(0));
        runStartedServices();
        assertEquals(View.VISIBLE, view(id, R.id.loading_error).getVisibility());

        prefs.edit().putBoolean("KEY_REFRESH_ENABLED", true).commit();
        alarmManager.fireAlarm(alarms().get(0));
        runStartedServices();
        assertEquals("Lisbon", text(id, R.id.city));
    }

    @Test
    public void screenOnRefreshesAtMostEveryTenMinutesWhileServiceRuns() {
        int id = widgetShowingWeather();
        SharedPreferences prefs = context.getSharedPreferences("weather_widget", Context.MODE_PRIVATE);
        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);

        context.sendBroadcast(screenOn);
        idle();
        assertEquals(REQUEST_WEATHER, shadowOf(context).getNextStartedService().getAction());

        // A second screen-on right away starts nothing, because screen-on refreshes are at least
        // ten minutes apart.
        context.sendBroadcast(screenOn);
        idle();
        assertNull(shadowOf(context).getNextStartedService());

        MainWeatherApp.uninstall(context);
        // The screen_on key holds the last screen-on refresh time in milliseconds. Setting it to
        // 11 minutes ago makes a refresh due again.
        prefs.edit().putLong("screen_on", System.currentTimeMillis() - 11 * 60 * 1000L).commit();
        context.sendBroadcast(screenOn);
        idle();
        // The due refresh shows the spinner at once.
        assertEquals(View.INVISIBLE, view(id, R.id.iv_refresh).getVisibility());
        shadowOf(context).clearStartedServices();

        // Destroying the service unregisters its screen receiver, so even a due refresh (time 0)
        // starts nothing.
        service.destroy();
        prefs.edit().putLong("screen_on", 0L).commit();
        context.sendBroadcast(screenOn);
        idle();
        assertNull(shadowOf(context).getNextStartedService());
    }

    /** Delivers a package broadcast as the system does: Robolectric leaves out filters with data. */
    void packageBroadcast(String action, String packageName) throws ReflectiveOperationException {
        // Calls onReceive directly on a new instance of each matching receiver, created through
        // its no-argument constructor.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(context, intent);
        }
        idle();
    }

    @Test
    public void mainAppInstallAndRemovalSwitchTheControls() throws ReflectiveOperationException {
        int id = placeWidget();
        // Clears the request made at placement, so the request checked below comes from the
        // package broadcast.
        shadowOf(context).clearStartedServices();

        MainWeatherApp.install(context, weather(2), new WeatherConfig(0));
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MainWeatherApp.PACKAGE);
        assertEquals(MainWeatherApp.PACKAGE, openedActivity().getComponent().getPackageName());
        assertEquals(REQUEST_WEATHER, shadowOf(context).getNextStartedService().getAction());
        assertEquals(Color.rgb(255, 120, 0), centreColour((ImageView) view(id, R.id.iv_setting)));

        MainWeatherApp.uninstall(context);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MainWeatherApp.PACKAGE);
        rebuild(id);
        // After removal, the rebuilt settings icon changes colour, and a tap leads to the store
        // page.
        assertEquals(Color.rgb(0, 170, 120), centreColour((ImageView) view(id, R.id.iv_setting)));
        tap(id, R.id.iv_setting);
        assertEquals("market://details?id=" + MainWeatherApp.PACKAGE, openedActivity().getDataString());

        // Another package's install changes nothing and opens no activity.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertEquals(Color.rgb(0, 170, 120), centreColour((ImageView) view(id, R.id.iv_setting)));
        assertNull(openedActivity());
    }
}
