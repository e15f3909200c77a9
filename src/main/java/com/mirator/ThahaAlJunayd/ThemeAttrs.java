package com.mirator.ThahaAlJunayd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and resource ids from the theme's attributes.
 */
public class ThemeAttrs {

    /** The color that the context's theme gives the attribute, or 0. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }

    /** The resource id that the context's theme gives the attribute, or 0. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return (value.type == TypedValue.TYPE_REFERENCE) ? value.data : value.resourceId;
    }

    /** The primary color of the theme (style) themeId. */
    public static int getThemeColor(Context context, int themeId) {
        TypedArray array = context.obtainStyledAttributes(themeId,
                new int[] { R.attr.colorPrimary });
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /** Black or white, whichever reads better on the color. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /** The color half way between the two. */
    public static int blendColor(int color1, int color2) {
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }
}
