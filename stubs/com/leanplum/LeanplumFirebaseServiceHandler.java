package com.leanplum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Stand-in for Leanplum's FCM handler (a marketing service not available here). A Leanplum push
 * (its data has "lp_messageId") is shown as a notification: the app's label as title, the data's
 * "lp_message" as text, and a tap opens the app's launcher activity with the data as extras. The
 * registered customizer customizes it first. Other messages are not Leanplum's and are ignored.
 */
public class LeanplumFirebaseServiceHandler {
  private static final String TAG = "Leanplum";
  private static final String CHANNEL_ID = "leanplum";

  public void onNewToken(String token, Context context) {
    Log.i(TAG, "Push token of " + context.getPackageName() + ": " + token);
  }

  public void onMessageReceived(RemoteMessage remoteMessage, Context context) {
    Map<String, String> data = remoteMessage.getData();
    String messageId = data.get("lp_messageId");
    if (messageId == null) {
      return;
    }
    Bundle payload = new Bundle();
    for (Map.Entry<String, String> entry : data.entrySet()) {
      payload.putString(entry.getKey(), entry.getValue());
    }
    Intent open = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtras(payload);

    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL_ID, "Leanplum", NotificationManager.IMPORTANCE_DEFAULT));
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
        .setContentText(data.get("lp_message"))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, messageId.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    if (LeanplumPushService.customizer != null) {
      LeanplumPushService.customizer.customize(builder, payload);
    }
    manager.notify(messageId.hashCode(), builder.build());
  }
}
