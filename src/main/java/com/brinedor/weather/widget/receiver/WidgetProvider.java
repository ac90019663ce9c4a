/*
 * Draws the home-screen weather widget and routes its broadcasts. onEnabled and onUpdate start the
 * half-hourly schedule; onUpdate also draws from WeatherDataStore's saved model when this instance
 * hasn't drawn, and ACTION_UPDATE_WEATHER draws from a model carried in the intent. updateWidget
 * sends one full update, then merges the background, controls and forecast rows in by partial
 * updates to all placed widgets. Clicks reach WeatherClientService as pending intents, and
 * broadcasts from the other receivers switch the controls between the main-app-active and inactive
 * forms.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataStore;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.WidgetPrefs;
import com.brinedor.weather.widget.util.StyleUtil;
import com.brinedor.weather.widget.util.PrefsHelper;
import com.brinedor.weather.widget.util.DateFormatter;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set by updateWidget once it gets a model with a current-weather part, even if the config
     * check then returns early; onUpdate reads it to skip reloading the stored model.
     */
    private boolean rendered = false;

    /**
     * Holds the value last read from KEY_LASTEST_WIDGET_BACKGROUND, which updateBackground passes
     * to BitmapUtil.loadBitmap; written only there.
     */
    private String background;

    /**
     * Sends a broadcast carrying only an action to this package, so this manifest-declared provider
     * also receives it on Android 8 and newer. Failures are printed and swallowed so receiver
     * callers keep running.
     */
    public static void sendAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the system widget actions to onUpdate, onEnabled, onDisabled and the
        // rest; those actions match no case below.
        super.onReceive(context, intent);
        switch (intent.getAction()) {
            // Also broadcast by ScreenListenerReceiver on screen-on when the main app isn't
            // active.
            case "com.brinedor.weather.widget.cloud.CLICK_REFRESH":
                //点击刷新按钮
                EventTracker.logEvent("\u70b9\u51fb\u5237\u65b0\u6309\u94ae");
                refreshWidget(context);
                break;
            case "com.brinedor.weather.widget.cloud.ACTION_UPDATE_WEATHER":
                // The model arrives as the INTENT_KEY_DATA parcelable; a null or incomplete one
                // makes updateWidget return without drawing.
                updateWidget(context,
                        -1,
                        intent.getParcelableExtra("INTENT_KEY_DATA")
                );
                break;
            case "com.brinedor.weather.widget.cloud.CLICK_SKIN":
                // Re-applies whatever background the pref holds now; nothing here picks a new one.
                updateBackground(context);
                break;
            case "com.brinedor.weather.widget.cloud.REMOVE_MAINAPP":
                // 移除主天气app
                EventTracker.logEvent("\u79fb\u9664\u4e3b\u5929\u6c14app");
                // Sent by InstallationReceiver: the logo goes on iv_setting, and both iv_setting
                // and the widget body are bound to CLICK_WIDGET.
                bindLogoClick(context);
                bindGooglePlayClick(context);
                break;
            case "com.brinedor.weather.widget.cloud.INSTALLED_MAINAPP":
                // 激活主天气app
                EventTracker.logEvent("\u6fc0\u6d3b\u5929\u6c14\u4e3bapp");
                // The settings icon with CLICK_SETTING goes on iv_setting, and the body is bound
                // to CLICK_WIDGET.
                bindSettingClick(context);
                bindMainAppClick(context);
                break;
        }
    }

    /**
     * With a null or empty pref the widget keeps its current background. Otherwise the bitmap is
     * loaded, scaled by BitmapUtil with factor 2 and set on every placed instance.
     */
    private void updateBackground(Context context) {
        background = PrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (background != null && !background.equals("")) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            views.setImageViewBitmap(R.id.widget_background, BitmapUtil.scaleBitmap(BitmapUtil.loadBitmap(background), 2));

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            // A partial update to every placed instance of this widget keeps the rest of it.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
        }
    }

    /**
     * The alarm is re-armed on every system update, and schedule also sends a data request right
     * away.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        //每30分钟去更新数据
        PeriodicRefreshReceiver.schedule(context);

        if (!rendered) {
            WeatherSetModel weatherSetModel = WeatherDataStore.getInstance(context).getWeatherSetModel();
            // A null stored model leaves the widget untouched until an ACTION_UPDATE_WEATHER
            // broadcast brings data.
            if (weatherSetModel != null) {
                updateWidget(context,
                        0,
                        weatherSetModel);
            }
        }
    }

    /**
     * Runs when the first instance is placed: it logs a tracking event and starts the schedule,
     * which also asks the service for data at once.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventTracker.logEvent("\u6dfb\u52a0\u684c\u9762\u5c0f\u90e8\u4ef6");

        // 开启每30分钟更新小部件
        PeriodicRefreshReceiver.schedule(context);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed: the service is stopped and the alarm cancelled
     * before super, so no further data requests are made for a widget that is gone.
     */
    @Override
    public void onDisabled(Context context) {
        EventTracker.logEvent("\u79fb\u9664\u684c\u9762\u5c0f\u90e8\u4ef6");
        WeatherClientService.stop(context);

        //取消定时任务
        PeriodicRefreshReceiver.cancel(context);

        super.onDisabled(context);
    }

    /**
     * 刷新小部件
     *
     * @param context 上下文
     */
    private void refreshWidget(Context context) {

        // The refresh button is swapped for the progress view at once, and the schedule is
        // re-armed, which sends a data request. The button comes back after five seconds whether
        // or not data arrived.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName thisWidget = new ComponentName(context,
                WidgetProvider.class);

        //设置刷新按钮不可见
        updateViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // schedule returns early when ServiceSwitch is off; the spinner still shows and the timer
        // still hides it.
        PeriodicRefreshReceiver.schedule(context);

        // The delay runs on a new Timer thread for each click, cancelled once its task has run.
        final Timer timer = new Timer();
        // 5秒后恢复刷新按钮并隐藏加载控件
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A fresh RemoteViews with only the two visibility changes, sent as a partial
                // update, so text and images drawn in the meantime stay.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

                views.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
                timer.cancel();
            }
        };

        timer.schedule(task, 5000);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Sent right away; the timer's update 5000 ms later reverses it. Two clicks within five
        // seconds run two timers, and the first to fire shows the button again.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), updateViews);
    }

    /**
     * 更新小部件
     *
     * @param startId
     * @param data
     */
    public void updateWidget(Context context, int startId, WeatherSetModel data) {
        // Both the model and its current-weather part must be present; otherwise nothing is drawn
        // and rendered keeps its old value.
        if (null == data || data.getWeatherModel() == null) {
            return;
        }

        rendered = true;

        // A temperature unit of 0 selects the getters without the Fah suffix; any other value
        // selects the Fah ones.
        WeatherConfig config = App.getInstance().getWeatherConfig();

        if (null == config) {
            return;
        }

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        WeatherModel currentInfo = data.getWeatherModel();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        // These visibilities ride in the full update below, so every successful draw clears an
        // earlier error state.
        views.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        views.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        views.setViewVisibility(R.id.loading_error, View.GONE);

        //城市名
        views.setTextViewText(R.id.city, currentInfo.getCity());
        //天气描述
        views.setTextViewText(R.id.weather_des, currentInfo.getWeatherDesc());

        // This full update starts each draw afresh, so the rows added below don't pile up in the
        // views the system keeps. The pieces after it are partial updates merged into it.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(thisWidget, views);

        // updateBackground sends its own partial update, merged onto the full one just sent.
        updateBackground(context);

        // The widget_sp dimension, converted to whole pixels, is the text size for the temperature
        // bitmap drawn in the StyleUtil font.
        int sizeSp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        //天气icon
        views.setImageViewResource(R.id.icon_weather, getWeatherIcon(currentInfo.getWeatherIconID()));

        // The cast truncates toward zero: 21.7 gives "21°" and -3.9 gives "-3°". Locale.ENGLISH
        // keeps ASCII digits whatever the device locale.
        if (config.getTemperatureUnit() == 0) {
            views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d\u00b0", (int) currentInfo.getCurrentTemp()),
                    StyleUtil.getFont(), sizeSp, Color.WHITE));
        } else {
            views.setImageViewBitmap(R.id.temp, BitmapUtil.createTextBitmap(context,
                    String.format(Locale.ENGLISH, "%d\u00b0", (int) currentInfo.getCurrentTempFah()),
                    StyleUtil.getFont(), sizeSp, Color.WHITE));
        }

        // bindControls sends its own partial updates for the setting and body clicks and adds the
        // skin and refresh clicks to these views, which go out with the final update.
        bindControls(context, views);

        // 获取集合数据
        WeatherDailyModel forecastInfo = data.getDailyModel();

        // Without a forecast list, the max/min text and the rows already shown stay as they were.
        if (forecastInfo != null && forecastInfo.getWeathers() != null) {

            List<WeatherDailyModel.WeatherDailyInfo> days;

            // Only the first five days are used. Example: seven days give subList(0, 5); i = 0
            // fills the header and i = 1 to 4 each add one row, so at most four rows.
            if (forecastInfo.getWeathers().size() > 5) {
                days = forecastInfo.getWeathers().subList(0, 5);
            } else {
                days = forecastInfo.getWeathers();
            }

            views.removeAllViews(R.id.linearLayout);

            for (int i = 0; i < days.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo dayWeather = days.get(i);
                // Today's high and low go into the header as "max°/min°", e.g. 25.6 and 14.2 give
                // "25°/14°"; no row is added for it.
                if (i == 0) {
                    //今天数据不一样，显示最高温度和最低温度
                    if (config.getTemperatureUnit() == 0) {
                        views.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d\u00b0/%d\u00b0", (int) (dayWeather.getTempMax()), (int) dayWeather.getTempMin()));
                    } else {
                        views.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH, "%d\u00b0/%d\u00b0", (int) (dayWeather.getTempMaxFah()), (int) dayWeather.getTempMinFah()));
                    }
                } else {
                    // Each later day is inflated from R.layout.item and gets the same max/min
                    // format, its weekday from DateFormatter for its dt value, and its own icon.
                    RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.item);
                    //温度
                    if (config.getTemperatureUnit() == 0) {
                        itemView.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH, "%d\u00b0/%d\u00b0", (int) (dayWeather.getTempMax()), (int) dayWeather.getTempMin()));
                    } else {
                        itemView.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH, "%d\u00b0/%d\u00b0", (int) (dayWeather.getTempMaxFah()), (int) dayWeather.getTempMinFah()));

                    }

                    //周
                    itemView.setTextViewText(R.id.item_week, DateFormatter.getWeekDay(dayWeather.getDt()));
                    //天气icon
                    itemView.setImageViewResource(R.id.item_weather, getWeatherIcon(dayWeather.getWeatherIconID()));

                    views.addView(R.id.linearLayout, itemView);
                }
            }
        }

        // This last partial update carries the icon, temperature bitmap, header, rows and the skin
        // and refresh clicks to every placed instance.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * Ids outside 1 to 19, including 0 and negatives, fall back to R.mipmap.clear. Several ids
     * share an image: 11 to 14 and 19 give rain; 15, 17 and 18 give snow; 6 and 7 brokenclouds; 8
     * and 9 fog.
     */
    public int getWeatherIcon(int id) {
        int icon = R.mipmap.clear;
        switch (id) {
            case 1:
                icon = R.mipmap.nt_clear;
                break;
            case 2:
                icon = R.mipmap.fewclouds;
                break;
            case 3:
                icon = R.mipmap.nt_fewclouds;
                break;
            case 4:
                icon = R.mipmap.scatteredclouds;
                break;
            case 5:
                icon = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                icon = R.mipmap.brokenclouds;
                break;
            case 7:
                icon = R.mipmap.brokenclouds;
                break;
            case 8:
                icon = R.mipmap.fog;
                break;
            case 9:
                icon = R.mipmap.fog;
                break;
            case 10:
                icon = R.mipmap.hazy;
                break;
            case 11:
                icon = R.mipmap.rain;
                break;
            case 12:
                icon = R.mipmap.rain;
                break;
            case 13:
                icon = R.mipmap.rain;
                break;
            case 14:
                icon = R.mipmap.rain;
                break;
            case 15:
                icon = R.mipmap.snow;
                break;
            case 16:
                icon = R.mipmap.tstorms;
                break;
            case 17:
                icon = R.mipmap.snow;
                break;
            case 18:
                icon = R.mipmap.snow;
                break;
            case 19:
                icon = R.mipmap.rain;
                break;
        }
        return icon;
    }

    /**
     * 打开主天气app
     *
     * @param context
     */
    public void openMainApp(Context context) {

        // A missing launch intent for the package, or a failed start, is caught and printed, so
        // callers never see an error.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // NEW_TASK is needed because the given context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The logo goes on iv_setting and its click goes to WeatherClientService with CLICK_WIDGET.
     * The change reaches every instance at once as its own partial update.
     */
    public void bindLogoClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction("com.brinedor.weather.widget.cloud.CLICK_WIDGET");
            // Every pending intent in this class uses request code 0 and the same service class,
            // so the action alone tells them apart. FLAG_UPDATE_CURRENT would only replace extras,
            // and these intents carry none.
            PendingIntent pIntent = PendingIntent.getService(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.iv_setting, pIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
    }

    /**
     * The settings icon with CLICK_SETTING goes on iv_setting. Its tracking event is logged each
     * time the binding is made, not when the user clicks.
     */
    public void bindSettingClick(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        views.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        Intent intent = new Intent(context, WeatherClientService.class);
        intent.setAction("com.brinedor.weather.widget.cloud.CLICK_SETTING");
        PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_setting, pIntent);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
        EventTracker.logEvent("\u70b9\u51fb\u8bbe\u7f6e\u6309\u94ae");
    }

    /**
     * The whole body (relativeLayout) is bound to CLICK_WIDGET, as in bindMainAppClick. The two
     * differ only in the event they log at bind time and in this try block.
     */
    public void bindGooglePlayClick(Context context) {
        EventTracker.logEvent("\u70b9\u51fbwidget\u8df3\u5230googleplay");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction("com.brinedor.weather.widget.cloud.CLICK_WIDGET");
            PendingIntent pIntent = PendingIntent.getService(
                    context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.relativeLayout, pIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
    }

    public void bindMainAppClick(Context context) {
        EventTracker.logEvent("\u70b9\u51fbwidget\u8fdb\u5165\u4e3b\u5929\u6c14app");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        Intent intent = new Intent(context, WeatherClientService.class);
        intent.setAction("com.brinedor.weather.widget.cloud.CLICK_WIDGET");
        PendingIntent pIntent = PendingIntent.getService(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.relativeLayout, pIntent);

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
    }

    /**
     * WidgetPrefs.isMainAppActive is read twice to pick the form of each control. The first two
     * binds push their own partial updates right away. The skin and refresh clicks are only set on
     * the given views and reach the widget with the caller's final update.
     */
    private void bindControls(Context context, RemoteViews views) {
        // 设置或者logo图标
        if (!WidgetPrefs.isMainAppActive(context)) {
            bindLogoClick(context);
        } else {
            bindSettingClick(context);
        }
        // 跳转到googleplay或主天气app
        if (!WidgetPrefs.isMainAppActive(context)) {
            bindGooglePlayClick(context);
        } else {
            bindMainAppClick(context);
        }

        // 背景切换
        Intent intentSkin = new Intent(context, WeatherClientService.class);
        intentSkin.setAction("com.brinedor.weather.widget.cloud.CLICK_SKIN");
        PendingIntent skinPendingIntent = PendingIntent.getService(context, 0, intentSkin,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_skin, skinPendingIntent);

        // 刷新
        Intent intentRefresh = new Intent(context, WeatherClientService.class);
        intentRefresh.setAction("com.brinedor.weather.widget.cloud.CLICK_REFRESH");
        PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, intentRefresh,
                PendingIntent.FLAG_UPDATE_CURRENT);//与上面的intent不同
        views.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);
    }


}
