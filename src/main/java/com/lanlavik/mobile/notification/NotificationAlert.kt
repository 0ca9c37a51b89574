package com.lanlavik.mobile.notification

import android.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import com.lanlavik.R
import com.lanlavik.mobile.JSAndroid
import com.lanlavik.mobile.MobileActivity

/**
 * Shows a message that has a notification part as a dialog. When its data has a redirect app
 * location, confirming hands it to the page.
 */
fun showNotificationAlert(activity: MobileActivity, jsAndroid: JSAndroid, remoteMessage: RemoteMessage) {
    val notification = remoteMessage.notification ?: return
    val redirect = remoteMessage.data[NOTIFICATION_PAYLOAD_REDIRECT]
    AlertDialog.Builder(activity)
        .setIcon(R.drawable.heart_icon)
        .setTitle(notification.title)
        .setMessage(notification.body)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            redirect?.let { jsAndroid.handleRedirectAppLocation(it) }
        }
        .create()
        .show()
}
