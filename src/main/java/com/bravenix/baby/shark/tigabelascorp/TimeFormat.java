package com.bravenix.baby.shark.tigabelascorp;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * A time in milliseconds as "m:ss", e.g. 75000 gives "1:15".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
