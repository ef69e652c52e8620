/*
 * Reads the pixel size of the default display through the activity's window manager.
 */
package app.garvito.planecontroller.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class UIUtil {
    /**
     * @return {width, height} of the screen in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        // getMetrics fills this object in place, so it has to exist before the call.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }
}
