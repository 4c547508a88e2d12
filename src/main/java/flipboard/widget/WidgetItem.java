/*
 * Pairs a feed item with the image to show for it and a refresh delay.
 */
package flipboard.widget;

import flipboard.model.FeedItem;
import flipboard.model.Image;

public class WidgetItem {

    public final FeedItem item;
    /**
     * The item's image; for an album, its first child's.
     */
    public final Image media;
    long refreshDelay;

    public WidgetItem(FeedItem item) {
        this.item = item;
        // An album needs at least one child to use the first child's image. A null or empty child
        // list falls back to the item's own image.
        FeedItem mediaItem = item.isAlbum() && item.items != null && !item.items.isEmpty() ? item.items.get(0) : item;
        media = mediaItem.getImage();
    }

    /**
     * True when the image exists and has at least one of its three urls.
     */
    public static boolean isValidMedia(Image media) {
        return media != null && media.hasValidUrl();
    }

    public void setRefreshDelay(long refreshDelay) {
        this.refreshDelay = refreshDelay;
    }
}
