package com.galmemex.dcfirebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SupportSDK;
import com.galmemex.dcnative.DCActivity;
import com.galmemex.dcnative.DCDonkeySupport;
import com.galmemex.dcnative.DCNatives;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives pushes and new registration tokens. A push carries its JSON in data "json": in the
 * foreground a support reply goes to the support SDK and any other push straight to the game;
 * otherwise a notification is posted whose tap opens DCActivity with the same JSON in extra "json".
 */
public class DCFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "dc_push";

    /** "1" when notifications are allowed, "0" when not. */
    public static native void PushPermission(String value);

    public static native void PushReceived(String payload, String mode);

    @Override
    public void onNewToken(String token) {
        DCNatives.dcLog("DCFirebaseMessagingService", "onNewToken: " + token);
        FCMUtil.saveToken(this, token);
        DCDonkeySupport.setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String payload = data.get("json");
        DCNatives.dcLog("DCFirebaseMessagingService", "onMessageReceived: " + payload);
        if (payload == null) {
            return;
        }
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        if (state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            // A support reply updates the support screens and the unread count; any other push is
            // the game's.
            HashMap<String, String> support = new HashMap<>();
            support.put("message", payload);
            if (!SupportSDK.handlePushPayload(support)) {
                DCActivity.handlePush(payload, "foreground");
            }
        } else {
            showNotification(payload, data.get("title"), data.get("body"));
        }
    }

    private void showNotification(String payload, String title, String body) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.host_push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        Intent tap = new Intent(this, DCActivity.class)
                .putExtra("json", payload)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = payload.hashCode();
        PendingIntent pending = PendingIntent.getActivity(this, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.host_push_icon)
                .setContentTitle(title != null ? title : getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(body)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        manager.notify(id, notification);
    }
}
