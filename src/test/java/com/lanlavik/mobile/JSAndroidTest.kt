/*
 * Exercises the page-facing bridge methods of MobileActivity: Google sign-in through getAuthCode,
 * login state through setStrings and getStrings, share and link intents, notification status, the
 * health permission, rating, logging, crash and timezone upload. Each test calls bridge methods
 * and runs queued work with settle. It then compares the JS strings in calls, a callback name with
 * null on success or a quoted error, with what Robolectric recorded about started activities,
 * dialogs and logs.
 */
package com.lanlavik.mobile

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.BODY_SENSORS
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.NotificationManager
import android.content.Intent
import android.os.AsyncTask
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.play.core.review.ReviewManager
import com.lanlavik.AppTest
import com.lanlavik.R
import com.lanlavik.common.persistence.notification.InboxMessageRepository
import com.leanplum.Leanplum
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class JSAndroidTest : AppTest() {
    /** Plays the page's getAuthCode and Google's chooser; an email of null cancels. */
    private fun chooseAccount(a: MobileActivity, cb: String, email: String?) {
        bridge(a).getAuthCode(cb)
        settle()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN to 1000, started.intent.action to started.requestCode)
        val data = Intent().putExtra("email", email).putExtra("serverAuthCode", "code-$email")
        shadowOf(a).receiveResult(started.intent, if (email != null) RESULT_OK else RESULT_CANCELED, data)
        settle()
    }

    @Test
    fun getAuthCodeSignsInWithGoogleAndCallsThePageBack() {
        signIn("i4-auth@x.org")
        val a = launch()
        chooseAccount(a, "cb.a", "i4-auth2@x.org")
        // Choosing a Google account through getAuthCode leaves no app user logged in, even though
        // one was signed in before.
        assertFalse(MobileLoginInteractor.isLoggedIn())
        assertEquals("i4-auth2@x.org", GoogleSignIn.getLastSignedInAccount(a)!!.email)
        // Callback arguments are a null error, the server auth code and the email.
        assertTrue(calls.contains("cb.a(null, \"code-i4-auth2@x.org\", \"i4-auth2@x.org\");"))
        chooseAccount(a, "cb.c", null)
        assertNull(GoogleSignIn.getLastSignedInAccount(a))
        // A cancelled chooser also clears the Google account, and the page gets the
        // AUTH_USER_CANCELLED code.
        assertEquals("cb.c('AUTH_USER_CANCELLED');", calls.last())

        val b = launch()
        // A cancelled sign-in result with no getAuthCode pending shows the failed-login alert
        // instead.
        shadowOf(b).callOnActivityResult(1000, RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.failed_login_description),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun setStringsLogsInAndOutAndGetStringsReadsBack() {
        val a = launch()
        chooseAccount(a, "cb.a", "i4-strings@x.org")
        // An inbox message is stored first, so the logout below can be seen to clear it.
        Leanplum.deliverInboxMessage("i4-m", "Hi", "", Date(), null)
        settle()
        assertTrue(InboxMessageRepository.getAllNotifications()!!.any { it.notificationId == "i4-m" })

        bridge(a).setStrings("USER_ID,LANLAVIK_COOKIE,USER_NAME", "7,c7,ada", "cb.s")
        // Two keys but one value is rejected with both counts in the message, and nothing is
        // stored. That is why getStrings still reads 7 and ada.
        bridge(a).setStrings("USER_ID,USER_NAME", "8", "cb.m")
        bridge(a).getStrings("USER_ID,USER_NAME", "cb.g")
        settle()
        assertEquals(listOf("cb.s(null);", "cb.m('Mismatched lengths: 2 1');", "cb.g(null, \"7,ada\");"),
            calls.takeLast(3))
        assertEquals(LoginState.LoggedIn, MobileLoginInteractor.loginState.value)
        assertTrue(ShadowLog.getLogsForTag("Leanplum").any { it.msg == "User id: 7" })
        // Logging in through USER_ID also sets the Leanplum user id and asks for
        // ACTIVITY_RECOGNITION.
        assertArrayEquals(arrayOf(ACTIVITY_RECOGNITION), shadowOf(a).lastRequestedPermission.requestedPermissions)

        // An empty USER_ID logs out, signs Google out and empties the inbox.
        bridge(a).setStrings("USER_ID", "", "cb.o")
        settle()
        assertEquals(LoginState.LoggedOut, MobileLoginInteractor.loginState.value)
        assertNull(GoogleSignIn.getLastSignedInAccount(a))
        assertTrue(InboxMessageRepository.getAllNotifications()!!.isEmpty())
    }

    @Test
    fun shareAndLinksOpenTheirScreensAndCallBack() {
        val a = launch()
        val js = bridge(a)
        js.shareLanlavik("https://x.org/p", "Mine", false, 1, "cb.1")
        js.shareWithFriends("https://x.org/f", "Join", "cb.2")
        js.openLink("https://x.org/l", "cb.3")
        js.openNotificationSettings()
        settle()
        val s = shadowOf(a) // the last started comes first
        // Popped newest first: the settings screen, then the link, then the two share choosers.
        val settings = s.nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals(a.packageName, settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
        assertEquals("https://x.org/l", s.nextStartedActivity.dataString)
        for (text in listOf("Join https://x.org/f", "Mine https://x.org/p")) {
            val chooser = s.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The shared text joins the title and URL with one space.
            assertEquals(text, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
        assertEquals(listOf("cb.1(null);", "cb.2(null);", "cb.3(null);"), calls.takeLast(3))
        // From here, starting an activity that nothing resolves throws, which openLink reports to
        // its callback.
        shadowOf(app).checkActivities(true)
        js.openLink("nohandler:x", "cb.4")
        settle()
        assertEquals("cb.4('Activity not found');", calls.last())
    }

    @Test
    fun answersStatusPermissionsRatingDebugAndCrash() {
        val a = launch()
        val js = bridge(a)
        js.requestNotificationsAuthStatus("cb.on")
        shadowOf(a.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // The same call answers authorized while notifications are enabled and denied once they
        // are disabled.
        js.requestNotificationsAuthStatus("cb.off")
        js.requestAuthHealthData("cb.h")
        // Counting flows before and after keeps the check independent of earlier launches.
        val rated = ReviewManager.getLaunchedFlowCount()
        js.openNativeRating()
        js.log("page says hi")
        settle()
        assertEquals(listOf("cb.on(null, { isEnabled: true, status: \"authorized\" });",
            "cb.off(null, { isEnabled: false, status: \"denied\" });", "cb.h(null);"), calls.takeLast(3))
        assertArrayEquals(arrayOf(BODY_SENSORS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals(rated + 1, ReviewManager.getLaunchedFlowCount())
        assertTrue(ShadowLog.getLogsForTag("Webapp").any { it.msg == "page says hi" })
        // The variant under test reports not being a debug build.
        assertFalse(js.isDebugVariant())
        assertThrows(RuntimeException::class.java) { js.forceNativeCrash() }
    }

    @Test
    fun theTimezoneIsSavedOnStartOnceWhileUnchanged() {
        signIn("timezone@i3.test")
        // The settings update path of the signed-in user's id.
        val path = "${MobileLoginInteractor.getCurrentLogin()!!.userId}/settings/update"
        val before = server.received(path).size
        repeat(2) {
            launch()
            // Waits up to 10 s for an empty task. It runs only after all work already queued on
            // AsyncTask's serial executor, because that executor runs its tasks one at a time in
            // order.
            CompletableFuture.runAsync({}, AsyncTask.SERIAL_EXECUTOR).get(10, TimeUnit.SECONDS)
        }
        // Two launches with an unchanged timezone send exactly one update, holding the default
        // timezone id.
        assertEquals(listOf(JSONObject(mapOf("timezone" to TimeZone.getDefault().id)).toString()),
            server.received(path).drop(before))
    }
}
