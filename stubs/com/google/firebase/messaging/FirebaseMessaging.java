// Stand-in for Firebase Messaging's entry point (an AAR; there is no push backend here): the
// registration token is made once per install and kept in the app's preferences; a new token is
// also handed to the app's messaging service, as the transport does.
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.List;

/**
 * Completes the token task before getToken returns: token() runs on the calling thread and reads
 * or makes the token in preferences, while the library's task completes later, once the backend
 * answers. When reflection finds no application, the task fails with the IllegalStateException.
 */
public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    private static Context application() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) return app;
        } catch (ReflectiveOperationException e) {
            // reported below
        }
        throw new IllegalStateException("Default FirebaseApp is not initialized");
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        try {
            source.setResult(token());
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private synchronized String token() {
        Context context = application();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token != null) return token;
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        token = android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        prefs.edit().putString("token", token).apply();
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        if (!services.isEmpty()) {
            Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name))
                    .putExtra("token", token);
            context.startService(newToken);
        }
        return token;
    }
}
