/*
 * Holds the persona list, matching a JSON object with a "personas" array.
 */
package flipboard.model;

import java.util.List;

public class GiftOfFlipboardPersonas {

    public List<GiftOfFlipboardPersonaTile> personas;
}
