package com.valritia.song2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The manifest's receiver of connectivity changes. The network counts as available until a change
 * says otherwise.
 */
public class NetworkStatus extends BroadcastReceiver {
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        available = info != null && info.isConnected();
    }
}
