package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class StyleUtil {

    /**
     * The font the temperatures are drawn in.
     */
    public static Typeface getFont() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
