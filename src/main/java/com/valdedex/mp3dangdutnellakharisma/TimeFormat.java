/*
 * Formats a millisecond play time as clock text, adding an hours field from 3600 seconds up.
 */
package com.valdedex.mp3dangdutnellakharisma;

import java.util.Locale;

public class TimeFormat {
    /**
     * 205000 gives "3:25"; an hour or more gives "1:02:03".
     */
    public static String formatMillis(int millis) {
        // Integer division drops leftover milliseconds, so 3999 shows as 0:03.
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
