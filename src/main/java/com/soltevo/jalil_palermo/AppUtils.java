package com.soltevo.jalil_palermo;

import android.content.Context;

/**
 * The app's accent colour and its title.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /** The app's label, which stands in for a track title when there is none to share. */
    public static String getAppTitle(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
