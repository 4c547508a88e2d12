/*
 * At process start, publishes the application instance and then builds the NetworkManager and
 * FlipboardManager singletons. FlipboardManager.loadContent reads NetworkManager.instance.
 */
package flipboard.app;

import android.app.Application;

import flipboard.io.NetworkManager;
import flipboard.service.FlipboardManager;

/**
 * The app's start: creates the network and core services.
 */
public class FlipboardApplication extends Application {

    public static FlipboardApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NetworkManager.instance = new NetworkManager(this);
        FlipboardManager.instance = new FlipboardManager(this);
    }
}
