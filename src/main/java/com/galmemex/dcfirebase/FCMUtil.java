/*
 * Stores the device push token in the app's private shared-preferences file, named from the
 * package name plus "_preferences", and reads it back. Both methods log the token through the
 * native logger.
 */
package com.galmemex.dcfirebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmemex.dcnative.DCNatives;

public class FCMUtil {
    private static final String FCM_TOKEN = "fcm_token";

    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Returns null when no token has been saved yet.
        String token = prefs.getString(FCM_TOKEN, null);
        DCNatives.dcLog("FCMUtil", "retrieving device token: " + token);
        return token;
    }

    public static void saveToken(Context context, String token) {
        DCNatives.dcLog("FCMUtil", "storing device token: " + token);
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but a getToken call right after sees the new
        // value in memory.
        prefs.edit().putString(FCM_TOKEN, token).apply();
    }
}
