/*
 * Answers two connectivity questions from the capabilities of the active network: whether it can
 * reach the internet and whether it runs over Wi-Fi. Both checks return false instead of throwing
 * when the context, manager, network or capabilities are missing.
 */
package com.bellaren.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

/**
 * Utility class for network-related checks.
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * Checks if the device has an active internet connection.
     * Uses modern NetworkCapabilities API for accurate detection.
     * 
     * @param context Application context
     * @return true if network is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null, assuming offline");
            return false;
        }

        ConnectivityManager connectivityManager = 
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivityManager == null) {
            Log.w(TAG, "ConnectivityManager is null, assuming offline");
            return false;
        }

        // Only the default active network is inspected; any other connected network is ignored.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            Log.d(TAG, "📡 NETWORK STATUS: OFFLINE (no active network)");
            return false;
        }

        NetworkCapabilities capabilities = 
            connectivityManager.getNetworkCapabilities(network);
        
        if (capabilities == null) {
            Log.d(TAG, "📡 NETWORK STATUS: OFFLINE (no network capabilities)");
            return false;
        }

        boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        
        // Both flags are required: INTERNET only says the network claims internet access, while
        // VALIDATED means the system's connectivity check passed, so a network such as one behind
        // a captive portal counts as offline.
        boolean isOnline = hasInternet && isValidated;
        Log.d(TAG, "📡 NETWORK STATUS: " + (isOnline ? "ONLINE" : "OFFLINE") + 
            " (hasInternet: " + hasInternet + ", validated: " + isValidated + ")");
        
        return isOnline;
    }

    /**
     * Checks if the device is connected to Wi-Fi.
     * 
     * @param context Application context
     * @return true if connected to Wi-Fi, false otherwise
     */
    public static boolean isWiFiConnected(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = 
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (connectivityManager == null) {
            return false;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = 
            connectivityManager.getNetworkCapabilities(network);
        
        if (capabilities == null) {
            return false;
        }

        // Only the transport is checked, so a Wi-Fi network with no working internet still returns
        // true.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
