package com.brinedor.weather.widget;

/**
 * The global switch for the widget's background work.
 */
public class ServiceSwitch {

    public static boolean isEnabled() {
        return true;
    }
}
