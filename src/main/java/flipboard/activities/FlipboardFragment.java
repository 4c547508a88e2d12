/*
 * Empty base for the app's fragments, adding nothing to Fragment.
 */
package flipboard.activities;

import android.support.v4.app.Fragment;

public class FlipboardFragment extends Fragment {
}
