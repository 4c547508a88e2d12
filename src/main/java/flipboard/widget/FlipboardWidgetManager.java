/*
 * Keeps home screen widgets of both sizes supplied with stories from the signed-in user's cover
 * stories section. A lazily created singleton observes that section and rebuilds a filtered,
 * shuffled item list when it updates. Each widget id steps through that list with its own
 * position. FlipboardManager, network and section notifications trigger update broadcasts to every
 * widget. A repeating alarm, handled by AlarmReceiver, refreshes the cover stories. The widget
 * count, update interval and last alarm time live in the "widget_state" preferences.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseIntArray;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.CrashReportListener;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.UpdateRequest;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.EmptySubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.ExceptionHandler;

public final class FlipboardWidgetManager implements Observer {

    static final Log log = Log.getLog("widget");
    /**
     * Created on first use by getInstance with the application context.
     */
    static FlipboardWidgetManager instance;
    final Context context;
    final SharedPreferences prefs;
    ArrayList<WidgetItem> widgetItems;
    SparseIntArray widgetPositions;
    Section section;
    boolean sectionHasError;
    boolean needsUpdate;
    /**
     * -1 means the number of installed widgets is not known yet; it is read from "widget_count",
     * and AlarmReceiver counts the widgets while it is still -1.
     */
    int widgetCount = -1;

    public static synchronized FlipboardWidgetManager getInstance() {
        if (instance == null) {
            instance = new FlipboardWidgetManager(FlipboardApplication.instance);
        }
        return instance;
    }

    private FlipboardWidgetManager(Context context) {
        this.context = context;
        this.prefs = getPrefs(context);
        this.widgetItems = new ArrayList<>();
        this.widgetPositions = new SparseIntArray();

        // The cover stories section is observed only for a logged-in user, and its items are
        // reloaded each time it emits. Any FlipboardManager or NetworkManager notification redraws
        // every widget, and network ones also reschedule the alarm.
        widgetCount = prefs.getInt("widget_count", -1);
        User user = FlipboardManager.instance.user;
        section = user.coverStories;
        if (user.isLoggedIn()) {
            section.addObserver(this);
            if (FlipboardManager.instance.user.isLoggedIn()) {
                section.observeItems().subscribe(new EmptySubscriber() {
                    @Override
                    public void onNext(Object o) {
                        loadWidgetItems(section);
                    }
                });
            } else if (FlipboardManager.instance.debugMode) {
                ExceptionHandler.saveException(
                        new IllegalStateException("FlipboardWidgetManager tried to get section items for an anonymous user"),
                        Thread.currentThread(), new CrashReportListener()
                );
            }
        }

        FlipboardManager.instance.addObserver(new Observer() {
            @Override
            public void notify(Object sender, Object message, Object arg) {
                updateAllWidgets();
            }
        });

        NetworkManager.instance.addObserver(new Observer() {
            @Override
            public void notify(Object sender, Object message, Object arg) {
                updateAllWidgets();
                scheduleAlarm();
            }
        });
    }

    /**
     * Counts installed widgets of both sizes without sending updates, unlike updateAllWidgets.
     */
    final void refreshWidgetCount() {
        int totalCount = 0;
        Class<?>[] widgetClasses = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class};
        for (Class<?> widgetClass : widgetClasses) {
            ComponentName name = new ComponentName(context, widgetClass);
            totalCount += AppWidgetManager.getInstance(context).getAppWidgetIds(name).length;
        }
        saveWidgetCount(totalCount);
    }

    private void saveWidgetCount(int count) {
        // A negative count becomes 0, and 0 removes the stored key, so a later instance reads the
        // default -1 and counts again; prefs are written only when the count changes.
        if (count < 0) {
            count = 0;
        }
        if (widgetCount != count) {
            log.debug("widget count=%d", count);
            widgetCount = count;
            if (count == 0) {
                prefs.edit().remove("widget_count").apply();
            } else {
                prefs.edit().putInt("widget_count", count).apply();
            }
        }
    }

    static boolean isSignedIn() {
        return FlipboardManager.instance.user.isLoggedIn();
    }

    /**
     * Sends one ACTION_APPWIDGET_UPDATE broadcast per widget id to that widget's provider class,
     * then stores and returns how many were sent.
     */
    public final int updateAllWidgets() {
        int totalCount = 0;
        Class<?>[] widgetClasses = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class};
        for (Class<?> widgetClass : widgetClasses) {
            ComponentName name = new ComponentName(context, widgetClass);
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(name);
            for (int widgetId : appWidgetIds) {
                log.debug("update widget %s, %d", widgetClass.getName(), widgetId);
                Intent i = new Intent(context, widgetClass);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(i);
                totalCount++;
            }
        }
        saveWidgetCount(totalCount);
        return totalCount;
    }

    public final synchronized Section getSection() {
        // Prepares the section before handing it out; synchronized with loadWidgetItems so it
        // doesn't run while the list is being rebuilt.
        if (section != null) {
            section.prepare();
        }
        return section;
    }

    // --- Observer ---

    @Override
    public final void notify(Object sender, Object msg, Object arg) {
        // The casts rely on this observer being registered only on the cover stories section.
        Section section = (Section) sender;
        Section.Message message = (Section.Message) msg;
        log.debug("section update: %s -> %s, status=%s", section, message, sectionHasError);
        if (section == this.section) {
            // An EXCEPTION sets a flag so the next END_UPDATE keeps the current items instead of
            // reloading after a failed update; that END_UPDATE clears the flag. Other messages are
            // ignored.
            if (message == Section.Message.EXCEPTION) {
                sectionHasError = true;
            } else if (message == Section.Message.END_UPDATE) {
                if (sectionHasError) { sectionHasError = false; }
                else {
                    if (section.hasItems()) {
                        loadWidgetItems(section);
                    }
                }

                // always update widgets on each update
                updateAllWidgets();
                scheduleAlarm();
            }
        }
    }

    // Widget Items

    private static void flattenItems(List<FeedItem> out, List<FeedItem> items) {
        // Expands group items depth first into out, keeping their order, so only leaf items reach
        // the widget filters.
        for (FeedItem item : items) {
            if (item.isGroup()) {
                flattenItems(out, item.items);
            } else {
                out.add(item);
            }
        }
    }

    public final boolean hasWidgetItems() {
        return !widgetItems.isEmpty();
    }

    public final synchronized void loadWidgetItems(Section section) {
        // Rebuilds the list from scratch, keeps qualifying items until maxNumberWidgetItems is
        // reached and shuffles the result.
        widgetItems.clear();
        widgetPositions.clear();
        int maxCount = FlipboardManager.instance.getConfigSetting().maxNumberWidgetItems;
        List<FeedItem> flatItems = new ArrayList<>();
        List<FeedItem> sectionItems = section.items;
        if (sectionItems != null) {
            flattenItems(flatItems, sectionItems);

            boolean enough = false;
            // The limit is checked only after an add, so even with a limit of zero or less one
            // qualifying item is kept.
            for (int i = 0; i < flatItems.size() && !enough; i++) {
                FeedItem flatItem = flatItems.get(i);
                if (ItemUtil.isValid(flatItem)) {
                    boolean add = false;
                    WidgetItem widgetItem = new WidgetItem(flatItem);
                    // Drops items hidden on cover when the config asks for that, NSFW items and
                    // items without an image.
                    if (!(widgetItem.item.hideOnCover && FlipboardManager.instance.getConfigSetting().useHideOnCoverForWidget) &&
                            widgetItem.item.nsfw == 0 && widgetItem.item.getImage() != null) {
                        User user = FlipboardManager.instance.user;
                        // Items the user hid from the cover stories feed are left out.
                        if (user != null && user.isItemHidden(widgetItem.item, "auth/flipboard/coverstories")) {
                            add = false;
                        } else {
                            // Albums are judged by their first child's image and other items by
                            // their own; the image must be wider than 200 and the media must pass
                            // isValidMedia.
                            if (widgetItem.item.isAlbum() && widgetItem.item.items != null && !widgetItem.item.items.isEmpty()
                                    && widgetItem.media != null) {
                                add = widgetItem.item.items.get(0).getImage().original_width > 200 && WidgetItem.isValidMedia(widgetItem.media);
                            } else if (widgetItem.item.getImage().original_width > 200 && widgetItem.media != null
                                    && widgetItem.item.nsfw == 0) {

                                add = WidgetItem.isValidMedia(widgetItem.media);
                            }
                        }
                    }

                    if (add) {
                        widgetItems.add(widgetItem);
                        enough = widgetItems.size() >= maxCount;
                    }
                }
            }
            Collections.shuffle(widgetItems);
        }
    }

    public final WidgetItem nextItem(int widgetId) {
        WidgetItem item = null;
        // Each widget id cycles through the shared list on its own, and an unknown id reads
        // position 0, so its first item is at index 1. With 5 items, position 4 moves to (4 + 1) %
        // 5 = 0. Returns null when no items are loaded.
        if (!widgetItems.isEmpty()) {
            int nextPos = (widgetPositions.get(widgetId) + 1) % widgetItems.size();
            widgetPositions.put(widgetId, nextPos);
            item = widgetItems.get(nextPos);
            item.setRefreshDelay(DateUtils.MINUTE_IN_MILLIS);
            log.debug("Getting NEXT Item at pos %d for widget-%d: %s", nextPos,
                    widgetId, item.item.getTitle());
        }
        return item;
    }

    public final long getUpdateInterval() {
        // A stored 3600 becomes 3600000 ms, exactly one hour, and is written back, while 1800
        // becomes 1800000 ms and stays stored as seconds. A missing value returns -1, which turns
        // the alarm off.
        int updateMillis = prefs.getInt("widget_updates", -1);
        if (updateMillis > 0 && updateMillis < DateUtils.HOUR_IN_MILLIS) {
            // values below an hour are taken as seconds; they are stored back as milliseconds only
            // when that is an hour or more, so a stored value is never taken as seconds twice
            updateMillis *= 1000;
            if (updateMillis >= DateUtils.HOUR_IN_MILLIS) {
                prefs.edit().putInt("widget_updates", updateMillis).apply();
            }
        }
        return updateMillis;
    }

    /**
     * @param delay a time in ms
     */
    public final void resetAlarm(long delay) {
        log.info("resetAlarm at %,dms, save=%s");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction("widget_alarm_update");
        // FLAG_CANCEL_CURRENT with the fixed request code 8276 replaces any earlier pending
        // intent, so only one widget alarm exists; ELAPSED_REALTIME alarms do not wake the device.
        PendingIntent pi = PendingIntent.getBroadcast(context, 8276,
                i, PendingIntent.FLAG_CANCEL_CURRENT);

        long time = getUpdateInterval();
        // An interval of zero or less cancels the alarm instead.
        if (time > 0) {
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + delay, time, pi);
        } else {
            am.cancel(pi);
        }
    }

    public final void scheduleAlarm() {
        // Used after updates, so the next alarm fires one full interval from now.
        resetAlarm(getUpdateInterval());
    }


    /** Receives broadcasts about when the widget should update. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("FlipboardWidgetManager.onReceive: %s", intent);
            final FlipboardWidgetManager mgr = FlipboardWidgetManager.getInstance();
            final String action = intent.getAction();
            // Nothing is done, and the alarm is not set again, unless at least one widget exists
            // and the interval is positive.
            long interval = mgr.getUpdateInterval();
            // After a boot the count may still be unknown; counting first makes shouldUpdate
            // reflect the widgets actually installed.
            if (mgr.widgetCount == -1) {
                mgr.refreshWidgetCount();
            }

            final boolean shouldUpdate = mgr.widgetCount > 0 && interval > 0;
            long timeUntilNextUpdate = interval;
            if (shouldUpdate && !TextUtils.isEmpty(action)) {
                boolean shouldFetch = false;
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    // at startup, if an update would have happened already, perform an update now.
                    // otherwise schedule one for the remaining time.
                    shouldFetch = true;
                    long time = System.currentTimeMillis();
                    // A missing last-update time defaults to now, which gives zero elapsed time
                    // and a full-interval wait. With a 3 h interval and a last update 1 h ago,
                    // nothing is fetched and the alarm is set for 2 h.
                    long timeSinceUpdate = time - mgr.prefs.getLong("pref_key_last_widget_alarm_update", time);
                    if (timeSinceUpdate >= interval) {
                        timeUntilNextUpdate = interval;
                    } else {
                        timeUntilNextUpdate = interval - timeSinceUpdate;
                        shouldFetch = false;
                    }
                }

                if (shouldFetch || "widget_alarm_update".equals(action)) {
                    // The time is saved before the refresh checks, so it marks this alarm run even
                    // if the refresh is skipped.
                    mgr.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply();
                    User user = FlipboardManager.instance.user;
                    long time = System.currentTimeMillis();
                    // The refresh is skipped if cover stories were refreshed within
                    // timeUntilNextUpdate, if there is no network, or if the app is paused or data
                    // is restricted.
                    if (time - user.lastCoverStoriesRefresh < timeUntilNextUpdate) {
                        User.log.info("not performing refresh cover stories: only %,d sec since last", (time - user.lastCoverStoriesRefresh) / 1000);
                    } else if (!NetworkManager.instance.isConnected()) {
                        User.log.warning("network not connected");
                    } else if (!user.flipboardManager.isPaused() && !NetworkManager.instance.isDataRestricted()) {
                        Section coverSection = user.coverStories;

                        UpdateRequest fetcher = user.flipboardManager.getRequestFactory().newUpdateRequest(user, false);
                        fetcher.addSection(coverSection, null, null);
                        fetcher.submit();

                        user.onCoverStoriesRefreshed();
                    }
                    log.debug("updating cover stories: %s", intent);
                }

                // Every non-empty action, not only boot and the alarm, re-arms the alarm with
                // timeUntilNextUpdate.
                mgr.resetAlarm(timeUntilNextUpdate);
            }
        }
    }

    public static void trackWidgetTap(Intent i, String sectionId, String itemId, FeedItem item) {
        // Marks the launch as coming from a widget and logs a tap with the widget type and method
        // from the intent; partner id and source URL are added only when an item is given.
        FlipboardManager.instance.launchSource = "widget";
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget)
                .set(UsageEvent.CommonEventData.type, i.getStringExtra(FlipboardWidget.EXTRA_WIDGET_TYPE))
                .set(UsageEvent.CommonEventData.method, i.getStringExtra(FlipboardWidget.EXTRA_WIDGET_METHOD_TYPE))
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.item_id, itemId);
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.partnerID);
            event.set(UsageEvent.CommonEventData.url, item.sourceURL);
        }
        event.submit();

        // clear the launch extras
        i.removeExtra("launch_from");
        i.removeExtra(FlipboardWidget.EXTRA_WIDGET_TYPE);
        i.removeExtra(FlipboardWidget.EXTRA_WIDGET_METHOD_TYPE);
        i.removeExtra("extra_opened_from_widget");
    }

    public static SharedPreferences getPrefs(Context context) {
        // Widget state is kept in its own private "widget_state" file.
        return context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
    }

}
