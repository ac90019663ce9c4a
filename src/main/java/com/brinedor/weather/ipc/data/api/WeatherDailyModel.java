/*
 * Holds the forecast as a list of day entries, each with a Unix-seconds time, an icon id, and a
 * maximum and minimum in °C. Being Serializable, the whole model travels inside WeatherSetModel's
 * parcel. The Fahrenheit getters convert on each call through WeatherModel.toFah.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * The forecast, one entry a day, starting today.
 */
public class WeatherDailyModel implements Serializable {

    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One day: dt in Unix seconds, temperatures in °C.
     */
    public static class WeatherDailyInfo implements Serializable {

        private final long dt;
        private final int weatherIconID;
        private final double tempMax;
        private final double tempMin;

        public WeatherDailyInfo(long dt, int weatherIconID, double tempMax, double tempMin) {
            this.dt = dt;
            this.weatherIconID = weatherIconID;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * For a maximum of 20 °C this returns 20 * 9 / 5 + 32 = 68.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFah(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFah(tempMin);
        }
    }
}
