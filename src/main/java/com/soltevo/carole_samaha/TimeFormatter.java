package com.soltevo.carole_samaha;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the time display: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops the remainder. For example, 3725999 ms gives "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
