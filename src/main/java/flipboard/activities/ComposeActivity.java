/*
 * Builds the intent that opens ComposeActivity. Each argument is stored as an extra under its own
 * fixed key: the destination as a Serializable enum and reply as a boolean.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import flipboard.util.ShareControllerFactory;

/**
 * The compose screen's start. Composing itself is not part of this code.
 */
public class ComposeActivity extends Activity {

    /**
     * navFrom goes under "nav_from", the same key FlipboardActivity reads. Null strings are stored
     * as null extras, so a reader sees null and not a missing-key default.
     */
    public static Intent getLaunchIntent(Context context, ShareControllerFactory.ShareDestination destination, String targetId,
                                         String itemId, String text, String title, String link, String navFrom, boolean reply) {
        return new Intent(context, ComposeActivity.class)
                .putExtra("destination", destination)
                .putExtra("targetId", targetId)
                .putExtra("itemId", itemId)
                .putExtra("text", text)
                .putExtra("title", title)
                .putExtra("link", link)
                .putExtra("nav_from", navFrom)
                .putExtra("reply", reply);
    }
}
