/*
 * The medium widget provider; all update logic comes from FlipboardWidget.
 */
package flipboard.widget;

public class FlipboardWidgetMedium extends FlipboardWidget {
}
