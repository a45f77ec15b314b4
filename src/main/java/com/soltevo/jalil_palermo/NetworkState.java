package com.soltevo.jalil_palermo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads may run and whether downloaded files can be used right now.
 */
public class NetworkState {

    // The application context, set by AudioCacheService.onCreate.
    static Context context;

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * Queued downloads are restarted on their own only over a connection that is not metered.
     */
    public static boolean isAutoDownloadEnabled() {
        return isConnected() && !getConnectivityManager().isActiveNetworkMetered();
    }

    /**
     * Downloaded files live on external storage, so they count only while it is mounted.
     */
    public static boolean isCacheKeepEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
