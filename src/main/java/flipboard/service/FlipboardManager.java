/*
 * Holds the app-wide state: settings, the current User, a main-thread Handler, config defaults and
 * the request factory. loadContent fetches a named resource on a new thread, using the
 * "server_url" preference and NetworkManager's shared client. It reports to its listener on that
 * same thread, so callers such as UpdateRequest move back to the main thread with runOnUiThread.
 * NetworkManager.instance must exist before any load runs.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import flipboard.io.NetworkManager;
import flipboard.model.ConfigSetting;
import flipboard.toolbox.Observable;

import java.io.IOException;

/**
 * The app's core service: settings, the user, threads and content loading.
 */
public class FlipboardManager extends Observable {

    public static FlipboardManager instance;
    public final SharedPreferences sharedPreferences;
    public final User user;
    public boolean debugMode;
    public String launchSource;
    boolean paused;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ConfigSetting config = new ConfigSetting();
    final RequestFactory requestFactory = new RequestFactory();

    public FlipboardManager(Context context) {
        sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        // True only for debuggable builds. The field is public, so tests can change it later.
        debugMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // User keeps this manager and reads its sharedPreferences later, in isLoggedIn.
        user = new User(this);
    }

    public boolean isPaused() {
        return paused;
    }

    public ConfigSetting getConfigSetting() {
        return config;
    }

    public RequestFactory getRequestFactory() {
        return requestFactory;
    }

    public boolean isGiftOfFlipboardAvailable() {
        return user.isLoggedIn();
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline and finishes before this returns. From any
        // other thread it is queued to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void runInBackground(String name, Runnable runnable) {
        // Each call starts a new, unpooled thread that carries the given name.
        new Thread(runnable, name).start();
    }

    /**
     * In the background, GETs the named content from the server set as "server_url". No server,
     * no network or a 404 make it unavailable; any other failure is an error.
     */
    public void loadContent(final String name, final ContentLoadListener listener) {
        runInBackground("loadContent:" + name, new Runnable() {
            @Override
            public void run() {
                String server = sharedPreferences.getString("server_url", null);
                String url = server != null ? server + name : name;
                // With no server set, the url is only the name, and the listener gets
                // onUnavailable without any request being made.
                if (server == null || !NetworkManager.instance.isConnected()) {
                    listener.onUnavailable(url);
                    return;
                }
                try {
                    Response response = NetworkManager.instance.httpClient.newCall(new Request.Builder().url(url).build()).execute();
                    // The body is read before the status is checked, so error bodies are read too.
                    byte[] content = response.body().bytes();
                    // isSuccessful means a 2xx code. A 500 goes to onError and a 404 to
                    // onUnavailable; an IOException such as a refused connection also goes to
                    // onError.
                    if (response.isSuccessful()) {
                        listener.onLoaded(url, content, true);
                    } else if (response.code() == 404) {
                        listener.onUnavailable(url);
                    } else {
                        listener.onError(url);
                    }
                } catch (IOException e) {
                    listener.onError(url);
                }
            }
        });
    }

    public static class RequestFactory {

        /**
         * The user's session and whether the user asked for the update are not part of this code.
         */
        public UpdateRequest newUpdateRequest(User user, boolean userInitiated) {
            // Returns a new, empty request on each call; the caller adds sections and then calls
            // submit.
            return new UpdateRequest();
        }
    }
}
