/*
 * Pixel size from the system Resources' display metrics, which describe the default display rather
 * than any one window.
 */
package flipboard.toolbox;

import android.content.res.Resources;

public final class DisplayUtil {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
