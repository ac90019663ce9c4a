/*
 * Shows the whole flow once under Robolectric. The main app is given current weather and four days
 * of forecast, a widget is placed, and every service the widget starts is run by hand. The
 * resulting city, description and forecast rows are then printed.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.stubs.MainWeatherApp;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

/**
 * The start: the main weather app (its stand-in) has weather, a launcher places the widget, and
 * what the widget then shows is printed. Run with: mvn -q test -Dtest=WidgetExample
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    @Test
    public void showWidget() {
        Application context = RuntimeEnvironment.getApplication();
        // Forecast times are Unix seconds, so each following day is 86400 seconds later.
        long today = System.currentTimeMillis() / 1000;
        // Unit 0 selects °C for the printed temperatures.
        MainWeatherApp.install(context, new WeatherSetModel(
                new WeatherModel("Lisbon", "Light rain", 11, 18.6),
                new WeatherDailyModel(Arrays.asList(
                        new WeatherDailyInfo(today, 11, 19.2, 12.4),
                        new WeatherDailyInfo(today + 86400, 6, 21.0, 13.1),
                        new WeatherDailyInfo(today + 2 * 86400, 2, 23.5, 14.0),
                        new WeatherDailyInfo(today + 3 * 86400, 0, 25.8, 15.2)))),
                new WeatherConfig(0));

        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));
        // Placing the widget makes WidgetProvider start WeatherClientService with the weather
        // request.
        int id = launcher.createWidget(WidgetProvider.class, R.layout.weather_widget);

        // The system runs the services the widget started.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            // Each started intent gets a fresh service instance. A command may start further
            // services, which the loop then picks up.
            Robolectric.buildService(WeatherClientService.class, started).create().startCommand(0, 1);
            // Idling the main looper delivers the broadcasts a command sent, such as the weather
            // update to the widget.
            shadowOf(Looper.getMainLooper()).idle();
        }

        View widget = launcher.getViewFor(id);
        System.out.println(text(widget, R.id.city) + ": " + text(widget, R.id.weather_des) + ", today " + text(widget, R.id.max_min));
        // Forecast rows are children of this layout, each with a weekday text and a temperature
        // text.
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + text(rows.getChildAt(i), R.id.item_week) + "  " + text(rows.getChildAt(i), R.id.item_temp));
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
