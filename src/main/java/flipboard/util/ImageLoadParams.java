/*
 * Holds display options for one image load, with animation on by default; ImageLoadRequest copies
 * its options from an instance of it.
 */
package flipboard.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import flipboard.gui.FLMediaView;

public class ImageLoadParams {

    final Context context;

    FLMediaView targetView;

    Drawable placeholder;
    int placeholderResId;
    boolean atMost;
    boolean animate;

    public ImageLoadParams(Context context) {
        this.animate = true;
        this.context = context;
    }
}
