/*
 * Robolectric tests for image downloading. The first checks where the download client's disk cache
 * goes; the second loads an Image and then a plain url into an FLMediaView from a MockWebServer.
 * Each load is awaited by idling the main looper until the view's ImageView has a drawable.
 */
package flipboard.util;

import static flipboard.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import flipboard.TestUtil;
import flipboard.activities.ComposeActivity;
import flipboard.gui.FLMediaView;
import flipboard.io.NetworkManager;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadRequestTest {

    @Test
    public void downloadClientGetsCacheWhereSet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File external = context.getExternalFilesDir("image-download-cache");
        File internal = context.getDir("image-download-cache", Context.MODE_PRIVATE);
        // Tests "internal", then an unset location, which is expected to use external storage.
        for (String location : new String[]{"internal", null}) {
            // The client is held in a static field, so it is cleared to make each pass build a new
            // one.
            ImageCacheHelper.client = null;
            FlipboardManager.instance.sharedPreferences.edit().putString("cache_size", "16MB").putString("cache_location", location).commit();
            final OkHttpClient client = ImageCacheHelper.getDownloadClient();
            assertSame(client, ImageCacheHelper.getDownloadClient());
            assertNotSame(NetworkManager.instance.httpClient, client);
            // The cache is expected to be attached after the client is returned, hence the wait.
            waitFor(() -> client.getCache() != null);
            assertEquals(33554432, client.getCache().getMaxSize());
            assertEquals(location == null ? external : internal, client.getCache().getDirectory());
            // getDir and getExternalFilesDir both create their directories, so this expects the
            // unused location's directory to have been removed.
            assertFalse((location == null ? internal : external).exists());
        }
    }

    FLMediaView load(Activity activity, ImageLoadRequest request) throws Exception {
        final FLMediaView view = new FLMediaView(activity);
        activity.setContentView(view);
        request.loadInto(view);
        waitFor(() -> view.getRegularImageView().getDrawable() != null);
        return view;
    }

    @Test
    public void loadsBestFitUrlThenLargest() throws Exception {
        MockWebServer server = TestUtil.startServer();
        Buffer png = new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/progress_fail.png")));
        // Queued in request order: the medium url gets a 404, the large url the png, and the plain
        // url the png again.
        server.enqueue(new MockResponse().setResponseCode(404));
        // A Buffer is drained when it is served, so the first png reply gets a clone and the
        // second the original.
        server.enqueue(new MockResponse().setBody(png.clone()));
        server.enqueue(new MockResponse().setBody(png));
        // ComposeActivity only hosts the view here.
        Activity activity = Robolectric.setupActivity(ComposeActivity.class);
        Image image = new Image();
        image.original_width = 800;
        image.original_height = 600;
        image.mediumURL = server.url("/medium.png").toString();
        // Only medium and large are set; the test expects medium to be tried first and large after
        // its 404.
        image.largeURL = server.url("/large.png").toString();

        FLMediaView view = load(activity, new ImageLoadRequest(ImageCacheHelper.newLoadParams(activity), image));
        // The view's size fields are expected to take original_width and original_height.
        assertEquals(800, view.imageWidth);
        assertEquals(600, view.imageHeight);
        assertEquals("/medium.png", server.takeRequest().getPath());
        assertEquals("/large.png", server.takeRequest().getPath());

        load(activity, new ImageLoadRequest(ImageCacheHelper.newLoadParams(activity), server.url("/plain.png").toString()));
        assertEquals("/plain.png", server.takeRequest().getPath());

        // With debugMode on, an Image with no url is expected to throw instead of loading.
        FlipboardManager.instance.debugMode = true;
        final ImageLoadRequest noUrl = new ImageLoadRequest(ImageCacheHelper.newLoadParams(activity), new Image());
        assertThrows(RuntimeException.class, () -> noUrl.loadInto(new FLMediaView(activity)));
        server.shutdown();
    }
}
