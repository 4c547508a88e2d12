package flipboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.okhttp.mockwebserver.MockWebServer;

import flipboard.service.FlipboardManager;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class TestUtil {

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts a server on loopback, points "server_url" at it and signs a user in. */
    public static MockWebServer startServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        FlipboardManager.instance.sharedPreferences.edit().putString("server_url", server.url("/").toString()).putString("uid", "7").commit();
        return server;
    }
}
