package flipboard.service;

import flipboard.model.FeedItem;

public final class ItemUtil {

    /**
     * An item is valid when it has an id and a type.
     */
    public static boolean isValid(FeedItem item) {
        return item != null && item.id != null && item.type != null;
    }
}
