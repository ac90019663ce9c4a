package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Records what the user does with the widget; here the event goes to the log.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
