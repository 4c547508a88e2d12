/*
 * A persona's title, Serializable so a tile can be put in an intent as an extra.
 */
package flipboard.model;

import java.io.Serializable;

public class GiftOfFlipboardPersonaTile implements Serializable {

    public String title;
}
