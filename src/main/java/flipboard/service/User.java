package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class User {

    public static final Log log = Log.getLog("user");
    public final FlipboardManager flipboardManager;
    public final Section coverStories = new Section("auth/flipboard/coverstories");
    /**
     * The ids of the items the user hid, per section id.
     */
    public final Map<String, Set<String>> hiddenItemIds = new HashMap<>();
    public long lastCoverStoriesRefresh;

    public User(FlipboardManager flipboardManager) {
        this.flipboardManager = flipboardManager;
    }

    /**
     * The uid is stored under "uid" by the sign-in flow, which is not part of this code.
     */
    public boolean isLoggedIn() {
        return flipboardManager.sharedPreferences.getString("uid", null) != null;
    }

    public boolean isItemHidden(FeedItem item, String sectionId) {
        Set<String> ids = hiddenItemIds.get(sectionId);
        return ids != null && ids.contains(item.id);
    }

    public void onCoverStoriesRefreshed() {
        lastCoverStoriesRefresh = System.currentTimeMillis();
    }
}
