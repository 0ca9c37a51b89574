/*
 * Delivers FCM messages to MobileFcmService and checks what the app shows. With the activity open,
 * a notification message shows an alert with its body. Confirming that alert redirects the page
 * only if the message also carried redirectAppLocation. A data-only redirect shows no alert, and
 * Leanplum pushes become system notifications with the heart icon.
 */
package com.lanlavik.mobile.notification

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.lanlavik.AppTest
import com.lanlavik.R
import org.json.JSONObject.quote
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PushMessageTest : AppTest() {
    /**
     * Builds the message from string pairs and hands it to a newly created service each time, then
     * settles.
     */
    private fun receive(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        Robolectric.buildService(MobileFcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundle))
        settle()
    }

    @Test
    fun pushWhileOpenShowsAnAlertThatRedirectsThePageWhenConfirmed() {
        val activity = launch()
        receive("redirectAppLocation" to "/u/inbox")
        val notified = arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "News")
        receive(*notified)
        receive(*notified, "redirectAppLocation" to "/u/inbox")
        // Only alerts built on the activity count.
        val alerts = ShadowDialog.getShownDialogs().map { it as AlertDialog }
            .filter { (it.context as ContextWrapper).baseContext == activity }
        // Two alerts, one per notification message. The data-only redirect shows none.
        assertEquals(listOf("News", "News"), alerts.map { shadowOf(it).message.toString() })
        calls.toList().let { before ->
            alerts.forEach { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            settle()
            // Confirming both alerts gives exactly one redirect call, from the alert that carried
            // redirectAppLocation.
            assertEquals(listOf("handleRedirectAppLocation(null, ${quote("/u/inbox")});"), calls - before)
        }
    }

    @Test
    fun leanplumPushIsShownWithTheHeartIcon() {
        receive("lp_messageId" to "m1", "lp_message" to "Keep going")
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(R.drawable.ic_heart_24), shown.map { it.smallIcon.resId })
    }
}
