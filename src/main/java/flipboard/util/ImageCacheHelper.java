/*
 * Gives image downloads one shared HTTP client and attaches an on-disk cache to it later from a
 * background task. The first call to getDownloadClient stores the client and returns it before any
 * cache exists. The task then picks a directory from the "cache_location" setting, deletes the
 * other location's directory and sizes the cache from "cache_size". It attaches the cache under
 * lock and calls notifyAll.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.FileUtil;

import java.io.File;

public final class ImageCacheHelper {

    /**
     * Guards cache and the client's cache setting; notifyAll on it signals that the cache has been
     * attached.
     */
    static final Object lock = new Object();
    static OkHttpClient client;

    static Cache cache;

    public static ImageLoadParams newLoadParams(Context context) {
        return new ImageLoadParams(context);
    }

    public static OkHttpClient getDownloadClient() {
        // The client is assigned before the background task runs, so the task and later callers
        // share one instance and only the first call starts the task.
        if (client == null) {
            client = NetworkManager.instance.httpClient.clone();
            // Picks the cache directory, removes the unused one and attaches a size-limited cache.
            FlipboardManager.instance.runInBackground("Load:getImageDownloadClient", new Runnable() {
                @Override
                public void run() {
                    File cacheDir = null;
                    Context context = FlipboardApplication.instance;
                    SharedPreferences prefs = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
                    String location = prefs.getString("cache_location", "external");
                    try {
                        cacheDir = getCacheDir(context, location);
                    } catch (NullPointerException e) {
                        FlipboardUtil.reportException(e, FlipboardUtil.ErrorSeverity.INFO, null);
                    }

                    // Missing or unreadable external storage falls back to internal, and the
                    // unused location's directory is deleted so only one cache stays on disk.
                    if (cacheDir == null || location.equals("internal")) {
                        location = "internal";
                        cacheDir = getCacheDir(context, location);
                        File obsoleteCacheDir = getCacheDir(context, "external");
                        FileUtil.delete(obsoleteCacheDir);
                    } else {
                        File obsoleteCacheDir = getCacheDir(context, "internal");
                        FileUtil.delete(obsoleteCacheDir);
                    }

                    String sizeString = FlipboardManager.instance.sharedPreferences.getString("cache_size", "128MB");
                    // The last two characters of the setting are cut off before parsing, so
                    // "128MB" gives 128, which becomes 128 * 1024 * 1024 = 134217728 bytes; values
                    // under 32 are raised to 32.
                    String num = sizeString.substring(0, sizeString.length() - 2);
                    long cacheSizeMB = Long.valueOf(num);
                    long cacheSizeBytes = Math.max(32, cacheSizeMB) * 1024 * 1024;

                    synchronized (lock) {
                        cache = new Cache(cacheDir, cacheSizeBytes);
                        client.setCache(cache);
                        lock.notifyAll();
                    }
                }
            });
        }
        return client;
    }

    /**
     * Returns a readable external directory for "external", the private app directory for
     * "internal", and null for an unreadable external directory or any other name.
     */
    static File getCacheDir(Context context, String location) {
        File cacheDir = null;
        if (location.equals("external")) {
            cacheDir = context.getExternalFilesDir("image-download-cache");
            if (cacheDir == null || ! cacheDir.canRead()) {
                cacheDir = null;
            }
        }
        if (cacheDir == null && location.equals("internal")) {
            cacheDir = context.getDir("image-download-cache", Context.MODE_PRIVATE);
        }
        return cacheDir;
    }
}
