/*
 * Keeps the last WeatherSetModel in one process-wide store. getInstance lazily creates a single
 * instance and ignores its context, and the service writes each fetched set here so later redraws
 * can read it.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Holds the last weather the service received from the main weather app.
 */
public class WeatherDataStore {

    private static WeatherDataStore instance;

    private WeatherSetModel weatherSetModel;

    public static synchronized WeatherDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataStore();
        }
        return instance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    public void setWeatherSetModel(WeatherSetModel weatherSetModel) {
        this.weatherSetModel = weatherSetModel;
    }
}
