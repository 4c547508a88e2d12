/*
 * Shares one http client and reports connectivity. A receiver registered in the constructor calls
 * notifyObservers with the current isConnected value on each connectivity broadcast. isConnected
 * and isDataRestricted ask ConnectivityManager afresh on every call; neither caches a result.
 */
package flipboard.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.OkHttpClient;

import flipboard.toolbox.Observable;

/**
 * Holds the app's http client and tells its observers when connectivity changes.
 */
public class NetworkManager extends Observable {

    public static NetworkManager instance;
    public final OkHttpClient httpClient = new OkHttpClient();
    final ConnectivityManager connectivityManager;

    public NetworkManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver stays registered for the life of the given context.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The message is the boolean connection state and arg is null. Broadcasts are
                // delivered on the main thread, so observers run there.
                notifyObservers(isConnected(), null);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * @return true when Data Saver is on and the network is metered
     */
    public boolean isDataRestricted() {
        // Both must hold, so an unmetered network gives false even when background data is
        // restricted.
        return connectivityManager.isActiveNetworkMetered()
                && connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
