/*
 * On each system update, asks FlipboardWidgetManager for the next item of every widget id and puts
 * that item's title into a fresh layout for the widget. The small and medium subclasses add
 * nothing, so both update the same way.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * A home-screen widget: each update shows the widget's next item.
 */
public abstract class FlipboardWidget extends AppWidgetProvider {

    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";
    public static final String EXTRA_WIDGET_METHOD_TYPE = "extra_widget_method_type";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            WidgetItem item = FlipboardWidgetManager.getInstance().nextItem(widgetId);
            // A null item sends no update, so that widget keeps what it last showed.
            if (item != null) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                // Only the title is set here; the item's media is not used by this method.
                views.setTextViewText(R.id.widget_title, item.item.getTitle());
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        }
    }
}
