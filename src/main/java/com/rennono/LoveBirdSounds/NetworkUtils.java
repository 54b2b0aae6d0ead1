package com.rennono.LoveBirdSounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand, such as background tasks. The base
 * activity hands over the application context on creation.
 */
public final class NetworkUtils {
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    /**
     * Keeps the application context that the checks use.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * @return whether the active network is Wi-Fi; false with no network or before init.
     */
    public static boolean isOnWifi() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
