/*
 * An event is built in steps: create fixes the action and category, set adds data by key, and
 * submit writes one line.
 */
package flipboard.toolbox.usage;

import java.util.EnumMap;
import java.util.Map;

import flipboard.util.Log;

/**
 * A usage event. Submitting logs it under the "usage" tag: uploading is not part of this code.
 */
public final class UsageEvent {

    public enum EventAction { enter, exit, tap }

    public enum EventCategory { general, widget }

    public enum CommonEventData { type, gift_picker, nav_from, method, target_id, success, section_id, item_id, item_partner_id, url }

    static final Log log = Log.getLog("usage");
    final EventAction action;
    final EventCategory category;
    /**
     * EnumMap keeps keys in CommonEventData declaration order, so the log reads {type=gift_picker,
     * nav_from=home} whatever order set was called in.
     */
    final Map<CommonEventData, Object> data = new EnumMap<>(CommonEventData.class);

    private UsageEvent(EventAction action, EventCategory category) {
        this.action = action;
        this.category = category;
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action, category);
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public UsageEvent set(CommonEventData key, Object value) {
        data.put(key, value);
        return this;
    }

    public void submit() {
        // There are always three args, so Log applies the format, for example "enter general
        // {type=gift_picker, nav_from=home}".
        log.info("%s %s %s", action, category, data);
    }
}
