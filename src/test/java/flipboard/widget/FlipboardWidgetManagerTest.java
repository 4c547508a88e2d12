/*
 * Robolectric tests for FlipboardWidgetManager, driven through the user's cover-stories section, a
 * MockWebServer and shadowed widget and alarm services. Items set on the section become the
 * manager's widget items, which are rendered into small and medium widgets. The stored
 * "widget_updates" preference sets the repeating alarm. Alarm, boot and connectivity broadcasts
 * decide when the manager fetches and redraws. Before each test a server is started and the cached
 * manager is cleared, so every getInstance call builds a manager against that test's state.
 */
package flipboard.widget;

import static flipboard.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import flipboard.TestUtil;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlipboardWidgetManagerTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow used to create widgets and read back the root view that each widget renders.
     */
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * The same section object the manager observes; the tests feed it items either through
     * setItems or by assigning its list directly.
     */
    Section section = FlipboardManager.instance.user.coverStories;
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer();
        // Without this reset, a manager built by an earlier test, with its items and prefs, would
        // be reused.
        FlipboardWidgetManager.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a post whose title is "title " plus the id and whose image has the given original
     * width and a largeURL; the width is what the width-filter cases vary.
     */
    static FeedItem item(String id, int width) {
        FeedItem item = new FeedItem();
        item.id = id;
        item.type = "post";
        item.title = "title " + id;
        item.image = new Image();
        item.image.original_width = width;
        item.image.largeURL = id + ".jpg";
        return item;
    }

    /**
     * Sorted so assertions check only which items were kept, not the order the manager holds them
     * in.
     */
    static List<String> ids(FlipboardWidgetManager mgr) {
        List<String> ids = new ArrayList<>();
        for (WidgetItem widgetItem : mgr.widgetItems) {
            ids.add(widgetItem.item.id);
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * The widget's root view is a TextView; an empty string means nothing has been drawn yet.
     */
    String title(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId)).getText().toString();
    }

    @Test
    public void itemsArriveAndNetworkChangesUpdate() throws Exception {
        FlipboardWidgetManager mgr = FlipboardWidgetManager.getInstance();
        assertSame(mgr, FlipboardWidgetManager.getInstance());
        int widgetId = widgets.createWidgets(FlipboardWidgetSmall.class, R.layout.widget, 1)[0];
        section.setItems(Arrays.asList(item("a", 300), item("b", 300)));
        assertEquals(Arrays.asList("a", "b"), ids(mgr));
        // Having items is not enough to draw; the widget stays blank until the connectivity
        // broadcast below is handled on the main looper.
        assertEquals("", title(widgetId));
        // Stored in seconds: 7200 becomes the 7200000 ms alarm interval checked at the end.
        mgr.prefs.edit().putInt("widget_updates", 7200).commit();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title(widgetId).startsWith("title "));
        assertEquals(7200000, alarms.getScheduledAlarms().get(0).getIntervalMs());
    }

    @Test
    public void loadWidgetItemsRulesAndRotation() {
        FeedItem group = item("group", 0);
        group.type = "group";
        group.items = Arrays.asList(item("g1", 300), item("g2", 300));
        FeedItem nsfw = item("nsfw", 300);
        nsfw.nsfw = 1;
        FeedItem hideOnCover = item("hideOnCover", 300);
        hideOnCover.hideOnCover = true;
        FeedItem wideAlbum = item("wideAlbum", 100);
        wideAlbum.type = "album";
        wideAlbum.items = Collections.singletonList(item("child", 300));
        FeedItem narrowAlbum = item("narrowAlbum", 300);
        narrowAlbum.type = "album";
        narrowAlbum.items = Collections.singletonList(item("child", 100));
        FeedItem noUrl = item("noUrl", 300);
        noUrl.image.largeURL = null;
        // Hidden ids are keyed by the section id, so "hidden" is dropped only from this section.
        FlipboardManager.instance.user.hiddenItemIds.put("auth/flipboard/coverstories", Collections.singleton("hidden"));
        // Assigned directly, with no notification, so only the explicit loadWidgetItems call reads
        // it.
        section.items = Arrays.asList(group, nsfw, hideOnCover, item("hidden", 300), item("narrow", 200),
                wideAlbum, narrowAlbum, noUrl, item(null, 300), item("wide", 201));

        FlipboardWidgetManager mgr = FlipboardWidgetManager.getInstance();
        mgr.loadWidgetItems(section);
        // Groups are replaced by their children; nsfw, hideOnCover, hidden, missing-URL and
        // null-id items are dropped. A width of 200 fails while 201 passes. An album is judged by
        // its child's width (300 kept, 100 dropped), not by its own.
        assertEquals(Arrays.asList("g1", "g2", "wide", "wideAlbum"), ids(mgr));
        // With the cap at 3, the four eligible items shrink to three and "wide" is the one left
        // out.
        FlipboardManager.instance.getConfigSetting().maxNumberWidgetItems = 3;
        mgr.loadWidgetItems(section);
        assertEquals(Arrays.asList("g1", "g2", "wideAlbum"), ids(mgr));

        // Rotation starts at index 1, then 2, then wraps to 0 for repeated calls with the same
        // argument.
        assertSame(mgr.widgetItems.get(1), mgr.nextItem(9));
        assertSame(mgr.widgetItems.get(2), mgr.nextItem(9));
        assertSame(mgr.widgetItems.get(0), mgr.nextItem(9));
    }

    @Test
    public void updateAllWidgetsCountsBothSizes() {
        FlipboardWidgetManager.getPrefs(context).edit().putInt("widget_count", 5).commit();
        FlipboardWidgetManager mgr = FlipboardWidgetManager.getInstance();
        // With no widgets the count is 0, and the stale stored count of 5 is removed, not
        // overwritten.
        assertEquals(0, mgr.updateAllWidgets());
        assertFalse(mgr.prefs.contains("widget_count"));

        int small = widgets.createWidgets(FlipboardWidgetSmall.class, R.layout.widget, 1)[0];
        int medium = widgets.createWidgets(FlipboardWidgetMedium.class, R.layout.widget, 1)[0];
        section.setItems(Arrays.asList(item("a", 300), item("b", 300)));
        // One small and one medium widget are both counted, and the count of 2 is then stored.
        assertEquals(2, mgr.updateAllWidgets());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title(small).startsWith("title "));
        assertTrue(title(medium).startsWith("title "));
        assertEquals(2, mgr.prefs.getInt("widget_count", 0));
    }

    @Test
    public void alarmUsesStoredInterval() {
        FlipboardWidgetManager mgr = FlipboardWidgetManager.getInstance();
        mgr.prefs.edit().putInt("widget_updates", 7200).commit();
        // Seconds are converted to milliseconds and the converted value is written back to prefs.
        assertEquals(7200000, mgr.getUpdateInterval());
        assertEquals(7200000, mgr.prefs.getInt("widget_updates", 0));
        mgr.prefs.edit().putInt("widget_updates", 1800).commit();
        assertEquals(1800000, mgr.getUpdateInterval());
        // A second call reads the already converted 1800000 and returns it unchanged instead of
        // multiplying again.
        assertEquals(1800000, mgr.getUpdateInterval());
        mgr.prefs.edit().putInt("widget_updates", 7200).commit();
        mgr.resetAlarm(1000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Elapsed-realtime alarm, so the schedule ignores wall-clock changes.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(7200000, alarm.getIntervalMs());
        assertEquals(FlipboardWidgetManager.AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // An interval of 0 cancels the alarm rather than scheduling one.
        mgr.prefs.edit().putInt("widget_updates", 0).commit();
        mgr.resetAlarm(1000);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmFetchesCoverStoriesWhenDue() throws Exception {
        server.enqueue(new MockResponse().setBody(new Gson().toJson(Arrays.asList(item("a", 300), item("b", 300)))));
        final int widgetId = widgets.createWidgets(FlipboardWidgetSmall.class, R.layout.widget, 1)[0];
        // Stored directly in milliseconds this time.
        FlipboardWidgetManager.getPrefs(context).edit().putInt("widget_updates", 7200000).commit();
        Intent alarm = new Intent(context, FlipboardWidgetManager.AlarmReceiver.class).setAction("widget_alarm_update");
        context.sendBroadcast(alarm);
        // The fetch runs off the main thread, so the test polls until the widget shows a title.
        waitFor(() -> title(widgetId).startsWith("title "));
        assertEquals("/auth/flipboard/coverstories", server.takeRequest().getPath());
        // After the fetch the alarm is rescheduled with the stored interval.
        assertEquals(7200000, alarms.getScheduledAlarms().get(0).getIntervalMs());

        context.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        FlipboardManager.instance.user.lastCoverStoriesRefresh = 0;
        FlipboardWidgetManager mgr = FlipboardWidgetManager.getInstance();
        // Pretends the last alarm update was 1000000 ms ago.
        mgr.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis() - 1000000).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the second alarm nor the boot broadcast produced another request; only the first
        // fetch reached the server.
        assertEquals(1, server.getRequestCount());
        // The next trigger is the remaining part of the interval: 7200000 − 1000000 = 6200000 ms
        // from now, within a 1000 ms tolerance.
        assertEquals(SystemClock.elapsedRealtime() + 6200000, alarms.getScheduledAlarms().get(0).getTriggerAtMs(), 1000);
    }

    @Test
    public void exceptionKeepsPreviousItems() {
        FlipboardWidgetManager mgr = FlipboardWidgetManager.getInstance();
        section.setItems(Collections.singletonList(item("old", 300)));
        // Assigned directly so only the notifications below decide whether the manager picks it
        // up.
        section.items = Collections.singletonList(item("new", 300));
        section.notifyObservers(Section.Message.EXCEPTION, null);
        section.notifyObservers(Section.Message.END_UPDATE, null);
        // An END_UPDATE that follows EXCEPTION leaves the previous widget items in place.
        assertEquals(Collections.singletonList("old"), ids(mgr));
        section.notifyObservers(Section.Message.END_UPDATE, null);
        // A later END_UPDATE with no exception before it loads the current section items.
        assertEquals(Collections.singletonList("new"), ids(mgr));
    }

    @Test
    public void widgetTapIsTracked() {
        Intent tap = new Intent().putExtra("launch_from", "widget").putExtra("extra_opened_from_widget", true)
                .putExtra(FlipboardWidget.EXTRA_WIDGET_TYPE, "small").putExtra(FlipboardWidget.EXTRA_WIDGET_METHOD_TYPE, "item");
        FeedItem item = item("a", 300);
        item.partnerID = "p";
        item.sourceURL = "u";
        FlipboardWidgetManager.trackWidgetTap(tap, "s", "a", item);
        // launchSource is taken from the intent's "launch_from" extra.
        assertEquals("widget", FlipboardManager.instance.launchSource);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("usage");
        // The usage log line carries widget type, method, section id, item id, partner id and
        // source URL.
        assertEquals("tap widget {type=small, method=item, section_id=s, item_id=a, item_partner_id=p, url=u}",
                logs.get(logs.size() - 1).msg);
        // The extras are cleared after tracking, leaving the intent with none.
        assertNull(tap.getExtras());
    }

    @Test
    public void getSectionFetchesWhenEmpty() throws Exception {
        server.enqueue(new MockResponse().setBody(new Gson().toJson(Collections.singletonList(item("a", 300)))));
        // getSection hands back the cover-stories section and, because it has no items, starts a
        // fetch.
        assertSame(section, FlipboardWidgetManager.getInstance().getSection());
        waitFor(section::hasItems);
        assertEquals("/auth/flipboard/coverstories", server.takeRequest().getPath());
    }
}
