package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from the active network.
 */
public final class NetworkState {
    private NetworkState() {
    }

    private static NetworkInfo activeNetwork() {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * True when there is a network that a connection can be made through.
     */
    public static boolean isAvailable() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isAvailable();
    }

    /**
     * True when connected through any network.
     */
    public static boolean isOnline() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /**
     * True when connected through Wi-Fi.
     */
    public static boolean isWifiConnected() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
