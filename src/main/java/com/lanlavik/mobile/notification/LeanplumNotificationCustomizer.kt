/*
 * Sets the app's heart drawable as the small icon on Leanplum push notifications, whichever
 * builder type Leanplum passes in; the payload and style arguments are not read.
 */
package com.lanlavik.mobile.notification

import android.app.Notification
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.lanlavik.R
import com.leanplum.LeanplumPushNotificationCustomizer

object LeanplumNotificationCustomizer : LeanplumPushNotificationCustomizer {
    override fun customize(builder: NotificationCompat.Builder, notificationPayload: Bundle) {
        builder.setSmallIcon(R.drawable.ic_heart_24)
    }

    /**
     * Framework-builder variant, which Leanplum calls instead of the compat overload above.
     */
    override fun customize(
        builder: Notification.Builder,
        notificationPayload: Bundle,
        notificationStyle: Notification.Style
    ) {
        builder.setSmallIcon(R.drawable.ic_heart_24)
    }
}
