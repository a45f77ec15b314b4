package com.soltevo.jalil_palermo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when it is not set. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static Context getThemeContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of a themed context. */
    public static int getThemeTint(Context themed) {
        return getTextColor(themed, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /** The secondary text colour of a themed context, or the fallback when it has none. */
    public static int getAccentTint(Context themed, int fallback) {
        return getTextColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
