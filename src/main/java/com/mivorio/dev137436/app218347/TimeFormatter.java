/*
 * Formats playback positions as clock text, truncating to whole seconds, e.g. 59999 ms gives
 * "0:59" and 3661000 ms gives "1:01:01".
 */
package com.mivorio.dev137436.app218347;

import java.util.Locale;

public class TimeFormatter {
    // milliseconds as "m:ss", or "h:mm:ss" from one hour on
    public static String format(int millis) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        int seconds = millis / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
