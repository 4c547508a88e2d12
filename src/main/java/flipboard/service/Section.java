/*
 * A server feed named by remoteId. It holds its current items and publishes each new list through
 * an Rx BehaviorSubject, and sends plain observer messages too. prepare starts an UpdateRequest
 * when the section has no items. That request later calls setItems, or notifies EXCEPTION, and
 * then END_UPDATE, on the UI thread.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.toolbox.Observable;

import java.util.List;

import rx.subjects.BehaviorSubject;

public class Section extends Observable {

    public enum Message { EXCEPTION, END_UPDATE }

    public final String remoteId;
    public List<FeedItem> items;
    /**
     * A BehaviorSubject replays the latest list to each new subscriber, so a late subscriber still
     * gets the current items.
     */
    final BehaviorSubject<List<FeedItem>> itemsSubject = BehaviorSubject.create();

    public Section(String remoteId) {
        this.remoteId = remoteId;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * @return the current items, if any, then each new list
     */
    public rx.Observable<List<FeedItem>> observeItems() {
        return itemsSubject.asObservable();
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        // The field is set before emitting, so a subscriber that reads items sees the new list.
        itemsSubject.onNext(items);
    }

    /**
     * A section with no items yet asks the server for them.
     */
    public void prepare() {
        // An empty list counts as no items and triggers a fetch. Items stay unset until a response
        // arrives, so repeated calls before then each start another request.
        if (!hasItems()) {
            FlipboardManager fm = FlipboardManager.instance;
            UpdateRequest request = fm.getRequestFactory().newUpdateRequest(fm.user, false);
            request.addSection(this, null, null);
            request.submit();
        }
    }
}
