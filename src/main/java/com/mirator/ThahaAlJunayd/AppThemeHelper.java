package com.mirator.ThahaAlJunayd;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The app-wide theme color and title.
 */
public class AppThemeHelper {

    /** The app theme's primary color. */
    public static int getThemeColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorPrimary);
    }

    /** The app's title, in the given color unless it is -1. */
    public static CharSequence getAppTitle(Context context, int color) {
        SpannableString title = new SpannableString(context.getString(R.string.app_name));
        if (color != -1) {
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return title;
    }
}
