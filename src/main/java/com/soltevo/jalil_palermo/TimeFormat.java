package com.soltevo.jalil_palermo;

import java.util.Locale;

/**
 * Playback times as the screens show them: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        return (hours > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
