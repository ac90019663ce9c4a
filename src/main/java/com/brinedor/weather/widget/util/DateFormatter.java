package com.brinedor.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * The short weekday name of a Unix-seconds time, in the device's locale and time zone.
     */
    public static String getWeekDay(long unixSeconds) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(unixSeconds * 1000));
    }
}
