/*
 * Feed item data. isGroup and isAlbum compare the literal against type, so a null type is neither
 * and does not throw.
 */
package flipboard.model;

import java.util.List;

public class FeedItem {

    public String id;
    public String type;
    public String title;
    /**
     * Child items; WidgetItem takes the first child's image for an album.
     */
    public List<FeedItem> items;
    public Image image;
    public boolean hideOnCover;
    public int nsfw;
    public String partnerID;
    public String sourceURL;

    public boolean isGroup() {
        return "group".equals(type);
    }

    public boolean isAlbum() {
        return "album".equals(type);
    }

    public Image getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
