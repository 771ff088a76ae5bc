/*
 * Checks whether an active network is connected, and shows a short toast when the device is
 * offline.
 */
package com.taltator.flitrack.vts.extra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.taltator.mytrack.vts.R;

/**
 * Whether the device is online, and the message shown when it is not.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True only when the active network reports itself connected, so a network that is still
     * connecting gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline, and the
        // method returns false instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showOfflineMessage(Context context) {
        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
    }
}
