package com.leanplum;

import android.app.Notification;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * Stand-in for Leanplum's push customizer (a marketing service not available here): the app's
 * chance to change a Leanplum push's notification before it is shown.
 */
public interface LeanplumPushNotificationCustomizer {
  void customize(NotificationCompat.Builder builder, Bundle notificationPayload);

  void customize(Notification.Builder builder, Bundle notificationPayload,
                 Notification.Style notificationStyle);
}
