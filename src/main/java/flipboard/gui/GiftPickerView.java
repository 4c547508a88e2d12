/*
 * A vertical list with the close button at index 0, then one button per persona tile. Every click
 * goes to the Callback given at construction. setPersonas can be called again: it replaces the
 * tiles and keeps the close button.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import flipboard.app.R;
import flipboard.model.GiftOfFlipboardPersonaTile;

import java.util.List;

/**
 * A close button, then one tile per persona showing its title.
 */
public class GiftPickerView extends LinearLayout {

    public interface Callback {
        void closeClicked();

        void itemSelected(GiftOfFlipboardPersonaTile tile);
    }

    final Callback callback;
    /**
     * The last tile clicked, or null before any click.
     */
    public GiftOfFlipboardPersonaTile selectedPersona;

    public GiftPickerView(Context context, final Callback callback) {
        super(context);
        this.callback = callback;
        setOrientation(VERTICAL);
        Button close = new Button(context);
        close.setText(R.string.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.closeClicked();
            }
        });
        addView(close);
    }

    public void setPersonas(List<GiftOfFlipboardPersonaTile> personas) {
        // Removes every child after index 0, which are the old tiles. With only the close button
        // present the count is 0 and nothing is removed. A null list throws at the loop below.
        removeViews(1, getChildCount() - 1);
        for (final GiftOfFlipboardPersonaTile persona : personas) {
            Button tile = new Button(getContext());
            tile.setText(persona.title);
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is set before the callback runs, so the callback can already read
                    // selectedPersona.
                    selectedPersona = persona;
                    callback.itemSelected(persona);
                }
            });
            addView(tile);
        }
    }
}
