/*
 * Callbacks for the three outcomes of loadContent, which calls them on its loading thread, not the
 * UI thread.
 */
package flipboard.service;

public interface ContentLoadListener {

    void onLoaded(String url, byte[] content, boolean fromNetwork);

    void onError(String url);

    void onUnavailable(String url);
}
