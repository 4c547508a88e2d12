/*
 * Default config values, all set by field initializers; nothing in this class changes them.
 */
package flipboard.model;

public class ConfigSetting {

    public int NumberOfTimesToShowGiftOfFlipboardNotificationsBanner = 3;
    public boolean EnableGiftOfFlipboardSendFlow = true;
    public int maxNumberWidgetItems = 10;
    public boolean useHideOnCoverForWidget = true;
}
