/*
 * Loads, shrinks and draws bitmaps for the widget. createTextBitmap renders a string into a bitmap
 * sized exactly to it.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapUtil {

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Divides width and height by factor.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int factor) {
        // Integer division rounds down: a 100 x 64 bitmap with factor 3 becomes 33 x 21, and a
        // factor of 0 throws ArithmeticException.
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / factor, bitmap.getHeight() / factor, true);
    }

    /**
     * Draws text in the typeface, size (px) and colour onto a bitmap just big enough for it.
     */
    public static Bitmap createTextBitmap(Context context, String text, Typeface typeface, int sizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(sizePx);
        paint.setColor(color);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = (int) Math.ceil(paint.measureText(text));
        int height = metrics.bottom - metrics.top;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // top is negative, so putting the baseline at -top places the highest glyph part at row 0.
        // The height from top to bottom leaves room for descenders.
        new Canvas(bitmap).drawText(text, 0, -metrics.top, paint);
        return bitmap;
    }
}
