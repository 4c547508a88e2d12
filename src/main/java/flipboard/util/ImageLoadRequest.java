/*
 * Loads one image, given either as an Image model or a plain URL, into the regular image view of
 * an FLMediaView through Glide. The request takes its display options from an ImageLoadParams.
 * loadInto picks the URL, records the image's size on the view and wraps the Glide request in an
 * observable that starts it. When an Image fails to load, a fallback URL from the same Image is
 * tried. Success emits the view to the subscriber.
 */
package flipboard.util;

import android.os.Build;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import flipboard.gui.FLMediaView;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.rx.EmptySubscriber;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Subscriber;

public final class ImageLoadRequest extends ImageLoadParams {

    Image image;
    String url;
    boolean sizeUnknown;

    public ImageLoadRequest(ImageLoadParams params, Image image) {
        super(params.context);
        this.image = image;
        copyOptions(params);
    }

    public ImageLoadRequest(ImageLoadParams params, String url) {
        super(params.context);
        this.url = url;
        copyOptions(params);
    }

    /**
     * Copies only animate and the two placeholder fields; targetView is set by loadInto, and
     * atMost is not taken from params.
     */
    private void copyOptions(ImageLoadParams params) {
        this.animate = params.animate;
        this.placeholder = params.placeholder;
        this.placeholderResId = params.placeholderResId;
    }

    /**
     * Loads the image for this request into the given view, using the placeholder if one is set.
     *
     * @param targetView the view in which to load the image.
     */
    public final void loadInto(FLMediaView targetView) {
        this.targetView = targetView;
        final String imageUrl;
        final ImageView regularImageView = targetView.getRegularImageView();
        Observable<ImageView> observable = null;
        // Stores the original size on the view; a width or height of zero or less marks the size
        // as unknown, so the Glide request is later capped at 1024 by 1024.
        if (image != null && this.targetView != null) {
            this.targetView.imageWidth = image.original_width;
            this.targetView.imageHeight = image.original_height;
            if (image.original_width <= 0 || image.original_height <= 0) {
                sizeUnknown = true;
            }
        }
        // An Image must report a valid URL, while a plain url only has to be non-null; for an
        // Image, the URL used is its best fit for the full screen size.
        if ((image != null && image.hasValidUrl()) || url != null) {
            if (image != null) {
                int width = DisplayUtil.getScreenWidth();
                int height = DisplayUtil.getScreenHeight();
                imageUrl = image.getBestFitUrl(width, height);
            } else {
                imageUrl = url;
            }
            // The Glide request is built inside OnSubscribe, so it only starts when the observable
            // is subscribed at the end of this method.
            observable = Observable.create(new OnSubscribe<ImageView>() {
                @Override
                public void call(final Subscriber<? super ImageView> subscriber) {
                    DrawableRequestBuilder<String> requestBuilder = Glide.with(context).load(imageUrl).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public final boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            subscriber.onNext(regularImageView);
                            subscriber.onCompleted();
                            return false;
                        }

                        @Override
                        public final boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            String fallbackUrl = null;
                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                e = new IllegalArgumentException("Error loading url");
                            }

                            // The largest URL is tried unless it is the one that failed, otherwise
                            // the smallest; if the best-fit URL equals the largest, the smallest
                            // comes next. Returning true tells Glide the failure is handled, since
                            // the fallback loads into the same target.
                            if (image != null) {
                                if (!model.equals(image.getLargestAvailableUrl())) {
                                    fallbackUrl = image.getLargestAvailableUrl();
                                } else if (!model.equals(image.getSmallestAvailableUrl())) {
                                    fallbackUrl = image.getSmallestAvailableUrl();
                                }
                                if (fallbackUrl != null) {
                                    Glide.with(context).load(fallbackUrl).into(target);
                                    return true;
                                }
                            } else {
                                // Plain-URL requests have no fallback, so the error goes straight
                                // to the subscriber.
                                subscriber.onError(e);
                            }
                            return false;
                        }
                    });

                    // A placeholder drawable takes precedence over a resource id, and an id of
                    // zero or less means no placeholder.
                    if (placeholder != null) {
                        requestBuilder = requestBuilder.placeholder(placeholder);
                    } else if (placeholderResId > 0) {
                        requestBuilder = requestBuilder.placeholder(placeholderResId);
                    }

                    // Cross-fade is used only when animation is on and the API level is above 17.
                    if (animate && Build.VERSION.SDK_INT > 17) {
                        requestBuilder = requestBuilder.crossFade();
                    } else {
                        requestBuilder.dontAnimate();
                    }

                    if (sizeUnknown) {
                        requestBuilder = requestBuilder.override(1024, 1024);
                    }

                    if (atMost && FlipboardManager.instance.debugMode) {
                        new RuntimeException("AtMost is not supported for loading directly into views. See int(int, int)").printStackTrace();
                    }

                    requestBuilder.into(regularImageView);
                }
            });
        } else {
            // In debug mode a missing URL throws at once; otherwise it becomes an error observable
            // handed to the empty subscriber.
            RuntimeException e = new RuntimeException("No valid image to load");
            if (FlipboardManager.instance.debugMode) {
                throw e;
            } else {
                observable = Observable.error(e);
            }
        }
        observable.subscribe(new EmptySubscriber());
    }
}
