/*
 * Formats a millisecond count, given as decimal text, as zero-padded minutes and seconds.
 */
package app.garvito.planecontroller.util;

import java.util.Locale;

public class TransformUtil {
    /**
     * Milliseconds, as text, to "mm:ss". Example: "83500" gives "01:23".
     */
    public static String ms2sec(String ms) {
        // Integer division drops the remainder, so "999" gives "00:00", and minutes are not
        // wrapped into hours.
        long seconds = Long.parseLong(ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
