package flipboard.service;

import flipboard.json.JsonMapper;
import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches the items of its sections: a JSON array of FeedItem at the server url plus the section's
 * remote id. Paging is not part of this code, so each request gets the whole list.
 */
public class UpdateRequest {

    final List<Section> sections = new ArrayList<>();

    public UpdateRequest addSection(Section section, String pageKey, String sinceId) {
        sections.add(section);
        return this;
    }

    /**
     * On the UI thread, sets each section's new items and tells END_UPDATE; a failure tells
     * EXCEPTION first and keeps the items.
     */
    public void submit() {
        for (final Section section : sections) {
            FlipboardManager.instance.loadContent(section.remoteId, new ContentLoadListener() {
                @Override
                public void onLoaded(String url, byte[] content, boolean fromNetwork) {
                    FeedItem[] items = JsonMapper.fromJson(content, FeedItem[].class);
                    finish(items != null ? Arrays.asList(items) : null);
                }

                @Override
                public void onError(String url) {
                    finish(null);
                }

                @Override
                public void onUnavailable(String url) {
                    finish(null);
                }

                void finish(final List<FeedItem> items) {
                    FlipboardManager.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (items != null) {
                                section.setItems(items);
                            } else {
                                section.notifyObservers(Section.Message.EXCEPTION, null);
                            }
                            section.notifyObservers(Section.Message.END_UPDATE, null);
                        }
                    });
                }
            });
        }
    }
}
