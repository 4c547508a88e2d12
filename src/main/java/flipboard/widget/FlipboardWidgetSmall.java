/*
 * The small widget provider; all update logic comes from FlipboardWidget.
 */
package flipboard.widget;

public class FlipboardWidgetSmall extends FlipboardWidget {
}
