/*
 * A FrameLayout holding one ImageView that fills it. The public imageWidth and imageHeight fields
 * stay zero here until a loader sets them.
 */
package flipboard.gui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FLMediaView extends FrameLayout {

    public int imageWidth;
    public int imageHeight;
    final ImageView regularImageView;

    public FLMediaView(Context context) {
        super(context);
        regularImageView = new ImageView(context);
        addView(regularImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public ImageView getRegularImageView() {
        return regularImageView;
    }
}
