package com.rennono.LoveBirdSounds;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * @param ms a time in milliseconds.
     * @return "m:ss", or "h:mm:ss" from one hour on. Example: 75000 gives "1:15".
     */
    public static String formatTime(int ms) {
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
