/*
 * Robolectric tests for the gift picker screen against a local MockWebServer. setUp points
 * "server_url" at that server and signs a user in. Each test queues the server's reply and starts
 * FlipboardActivity. It then checks the picker's buttons, the toast, the intent started, the
 * display count and the newest "usage" log line.
 */
package flipboard.activities;

import static flipboard.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import flipboard.TestUtil;
import flipboard.app.R;
import flipboard.gui.GiftPickerView;
import flipboard.model.GiftOfFlipboardPersonaTile;
import flipboard.service.FlipboardManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiftPickerFragmentTest {

    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestUtil.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    ActivityController<FlipboardActivity> open(String body) throws Exception {
        // Replies are served in queue order, so this body answers the persona load the new
        // activity starts.
        server.enqueue(new MockResponse().setBody(body));
        ActivityController<FlipboardActivity> controller = Robolectric.buildActivity(FlipboardActivity.class,
                new Intent().putExtra("nav_from", "home")).setup();
        final GiftPickerView picker = picker(controller);
        // Three children are the close button plus two tiles, so every body passed in must list
        // two personas. waitFor idles the main looper while it polls.
        waitFor(() -> picker.getChildCount() == 3);
        return controller;
    }

    static GiftPickerView picker(ActivityController<FlipboardActivity> controller) {
        // Takes the first fragment as the picker fragment and reads its picker field directly.
        return ((GiftPickerFragment) controller.get().getSupportFragmentManager().getFragments().get(0)).picker;
    }

    static String lastUsage() {
        // The newest line logged under "usage", which is UsageEvent's tag. This throws if nothing
        // was logged.
        return ShadowLog.getLogsForTag("usage").get(ShadowLog.getLogsForTag("usage").size() - 1).msg;
    }

    @Test
    public void showsOneTilePerPersona() throws Exception {
        GiftPickerView picker = picker(open("{\"personas\": [{\"title\": \"Chef\"}, {\"title\": \"Reader\"}]}"));
        assertEquals("Chef", ((Button) picker.getChildAt(1)).getText().toString());
        assertEquals("Reader", ((Button) picker.getChildAt(2)).getText().toString());
        // loadContent joins server_url's trailing "/" and the requested name, giving this path.
        assertEquals("/gift-of-flipboard-personas.json", server.takeRequest().getPath());
        assertEquals(1, FlipboardManager.instance.sharedPreferences.getInt("pref_num_times_gift_picker_displayed", 0));
        // EnumMap prints keys in CommonEventData order, which is why type comes before nav_from.
        assertEquals("enter general {type=gift_picker, nav_from=home}", lastUsage());
    }

    @Test
    public void loadFailuresToastAndFinish() throws Exception {
        // Three failures: a body that is not JSON, a 500, which takes loadContent's onError path,
        // and a 404, which takes its onUnavailable path. The expected toasts show the first two
        // share a message.
        MockResponse[] responses = {new MockResponse().setBody("not json"), new MockResponse().setResponseCode(500),
                new MockResponse().setResponseCode(404)};
        int[] messages = {R.string.compose_url_shorten_error, R.string.compose_url_shorten_error, R.string.under_construction_msg};
        for (int i = 0; i < responses.length; i++) {
            server.enqueue(responses[i]);
            // A new activity for each reply; with no extras, its nav_from is null.
            final FlipboardActivity activity = Robolectric.setupActivity(FlipboardActivity.class);
            // Polls while idling the main looper until finish() has been called.
            waitFor(activity::isFinishing);
            assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void closeFinishes() throws Exception {
        ActivityController<FlipboardActivity> controller = open("{\"personas\": [{\"title\": \"Chef\"}, {\"title\": \"Reader\"}]}");
        // Child 0 is the close button.
        picker(controller).getChildAt(0).performClick();
        assertTrue(controller.get().isFinishing());
        // The exit event is expected only once the activity is destroyed; success=0 marks a close
        // without a pick.
        controller.destroy();
        assertEquals("exit general {type=gift_picker, success=0}", lastUsage());
    }

    @Test
    public void pickStartsCompose() throws Exception {
        ActivityController<FlipboardActivity> controller = open("{\"personas\": [{\"title\": \"Chef\"}, {\"title\": \"Reader\"}]}");
        // Child 2 is the second tile, "Reader".
        picker(controller).getChildAt(2).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), started.getComponent().getClassName());
        // The picked tile travels as a Serializable extra under "personaConfig".
        assertEquals("Reader", ((GiftOfFlipboardPersonaTile) started.getSerializableExtra("personaConfig")).title);
        assertEquals("home", started.getStringExtra("nav_from"));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // method holds the picked title, and declaration order puts it before success.
        assertEquals("exit general {type=gift_picker, method=Reader, success=1}", lastUsage());
    }

    @Test
    public void bannerNeedsAllFourConditions() {
        FlipboardManager fm = FlipboardManager.instance;
        // setUp stored a uid, so the user is logged in. A count of 2 shows the banner, while 3,
        // equal to ConfigSetting's default banner count, does not.
        fm.sharedPreferences.edit().putInt("pref_num_times_gift_picker_displayed", 2).commit();
        assertTrue(GiftPickerFragment.shouldShowBanner());
        fm.sharedPreferences.edit().putInt("pref_num_times_gift_picker_displayed", 3).commit();
        assertFalse(GiftPickerFragment.shouldShowBanner());
        // The count is back under the limit, but the closed flag alone turns the banner off.
        fm.sharedPreferences.edit().putInt("pref_num_times_gift_picker_displayed", 2).putBoolean("pref_user_closed_gift_banner", true).commit();
        assertFalse(GiftPickerFragment.shouldShowBanner());
        // With the flag cleared, removing uid makes User.isLoggedIn false.
        fm.sharedPreferences.edit().putBoolean("pref_user_closed_gift_banner", false).remove("uid").commit();
        assertFalse(GiftPickerFragment.shouldShowBanner());
    }
}
