/*
 * Exposes the running Application through a static reference set in onCreate, and holds the main
 * app's latest WeatherConfig. getInstance returns null until onCreate runs, and getWeatherConfig
 * returns null until a config arrives.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {

    private static App instance;

    private WeatherConfig weatherConfig;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }
}
