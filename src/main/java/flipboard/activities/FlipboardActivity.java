/*
 * Puts a GiftPickerFragment in the content area on first creation. It also exposes one ToastHelper
 * per activity instance, which fragments can fetch through getToastHelper. The helper is an inner
 * class, so each toast it shows uses this activity as its context.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher activity: shows the gift picker, with the "nav_from" extra it was started with.
 */
public class FlipboardActivity extends FragmentActivity {

    final ToastHelper toastHelper = new ToastHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a restore the fragment manager brings back the saved
        // fragment itself, and adding here too would stack a second picker.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, GiftPickerFragment.newInstance(getIntent().getStringExtra("nav_from")))
                    .commit();
        }
    }

    public ToastHelper getToastHelper() {
        return toastHelper;
    }

    public class ToastHelper {

        /**
         * Shows a toast with the icon beside the message.
         */
        public void showMessage(int iconRes, String message) {
            Toast toast = Toast.makeText(FlipboardActivity.this, message, Toast.LENGTH_SHORT);
            // This TextView replaces the toast's default view, so the message has to be set on it
            // again here. The text passed to makeText alone would not show.
            TextView view = new TextView(FlipboardActivity.this);
            view.setText(message);
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.DKGRAY);
            // The icon goes on the left, and the zeros leave the top, right and bottom empty.
            view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            toast.setView(view);
            toast.show();
        }
    }
}
