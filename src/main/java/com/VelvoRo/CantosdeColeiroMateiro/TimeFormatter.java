/*
 * Formats playback times for display.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 75000 "1:15".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        // Minutes do not wrap into hours: 3600000 gives 60:00. Locale.US keeps the digits ASCII
        // whatever the device language.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
