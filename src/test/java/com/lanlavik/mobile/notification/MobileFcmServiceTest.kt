/*
 * Checks that onNewToken stores the token in default shared preferences under KEY_FIREBASE_TOKEN
 * and sends it as the signed-in user's firebaseToken setting.
 */
package com.lanlavik.mobile.notification

import android.preference.PreferenceManager
import com.lanlavik.AppTest
import com.lanlavik.mobile.MobileLoginInteractor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MobileFcmServiceTest : AppTest() {
    @Test
    fun aNewTokenIsStoredAndUploadedAsTheFirebaseTokenSetting() {
        signIn("fcm@i3.test")
        Robolectric.buildService(MobileFcmService::class.java).create().get().onNewToken("tok-i3")
        assertEquals("tok-i3",
            PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_FIREBASE_TOKEN", null))
        val userId = MobileLoginInteractor.getCurrentLogin()!!.userId.toInt()
        assertEquals("tok-i3", server.settings(userId)["firebaseToken"])
    }
}
