/*
 * Handles Firebase Cloud Messaging callbacks, running the app's own handling first and then
 * passing each token or message to Leanplum's handler. A new token is stored, then synced to the
 * server, before Leanplum sees it.
 */
package com.lanlavik.mobile.notification

import com.lanlavik.mobile.MobileApiClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.leanplum.Leanplum
import com.leanplum.LeanplumFirebaseServiceHandler

import io.reactivex.rxjava3.subjects.PublishSubject

const val NOTIFICATION_PAYLOAD_REDIRECT = "redirectAppLocation"

/**
 * PublishSubject keeps no history, so subscribers only get messages received after they subscribe.
 */
val fcmMessageStream = PublishSubject.create<RemoteMessage>()

class MobileFcmService : FirebaseMessagingService() {
    private val leanplumFirebaseServiceHandler = LeanplumFirebaseServiceHandler()

    override fun onNewToken(token: String) {
        MobileApiClient.updateFirebaseToken(token, this)
        MobileApiClient.syncFirebaseTokenToServer()
        leanplumFirebaseServiceHandler.onNewToken(token, this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Emits on the service's callback thread; subscribers must switch threads themselves if
        // they need to.
        fcmMessageStream.onNext(remoteMessage)
        Leanplum.forceContentUpdate()
        leanplumFirebaseServiceHandler.onMessageReceived(remoteMessage, this)
    }
}
