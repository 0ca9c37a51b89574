/*
 * Covers MobileActivity's web-view integration: Garmin OAuth through the server and an app-scheme
 * callback, the settings menu, file chooser results, a new web view after a render-process crash,
 * and what survives recreation. The tests reach the web view's clients through Robolectric shadows
 * and call them as the WebView would. They then check the page URL recorded in
 * NativeCallsShadow.page, the JS calls and the logs.
 */
package com.lanlavik.mobile

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceActivity
import android.webkit.WebChromeClient.FileChooserParams
import com.lanlavik.AppTest
import com.lanlavik.NativeCallsShadow
import com.lanlavik.R
import com.lanlavik.common.persistence.notification.InboxMessageRepository
import com.leanplum.Leanplum
import java.util.Date
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class MobileActivityTest : AppTest() {
    /**
     * Runs up to 200 settle(1) steps, skipping them once done holds, and then asserts done.
     */
    private fun settleUntil(done: () -> Boolean) {
        repeat(200) { if (!done()) settle(1) }
        assertTrue(done())
    }

    @Test
    fun garminConnectAuthorisesThroughTheServerAndReloadsTheProfile() {
        signIn("i4-garmin@x.org")
        val a = launch()
        val js = bridge(a)
        server.refuse("garmin/token", 500)
        js.getGarminAuthCode()
        settle()
        // With the token request answered 500, no Garmin page is loaded and the profile stays.
        assertEquals("$origin/u/", NativeCallsShadow.page)

        js.getGarminAuthCode()
        settle()
        val garmin = Uri.parse(NativeCallsShadow.page)
        assertEquals("connect.garmin.com", garmin.host)
        val callback = garmin.getQueryParameter("oauth_callback")!!
        // The Garmin page carries an oauth_token and an oauth_callback in the app's lanlavik:
        // scheme.
        assertTrue(callback.startsWith("lanlavik:"))
        // Builds the redirect Garmin would make: the callback with the token and a verifier
        // appended.
        val back = "$callback&oauth_token=${garmin.getQueryParameter("oauth_token")}&oauth_verifier=v"
        val view = webView(a)
        // true means the client takes the URL itself instead of loading it. It then sends the
        // tokens and reloads the profile, which settleUntil waits for.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, back))
        settleUntil { NativeCallsShadow.page == "$origin/u/" }
        assertTrue(ShadowLog.getLogsForTag("CGWebViewClient").any { it.msg == "Garmin tokens sent: true" })
    }

    @Test
    fun settingsItemOpensTheSettingsScreen() {
        val a = launch()
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_settings))
        val started = shadowOf(a).nextStartedActivity
        val s = Robolectric.buildActivity(HeartSettings::class.java, started).setup().get()
        assertNotNull((s as PreferenceActivity).findPreference("origin"))
    }

    @Test
    fun fileInputGetsTheChosenFile() {
        val a = launch()
        val view = webView(a)
        val got = mutableListOf<Uri?>()
        // Minimal chooser parameters for one image, whose createIntent gives a GET_CONTENT intent.
        val params = object : FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val photo = Uri.parse("content://media/1")
        // One round answers OK with a photo and the next one cancels with no data.
        for ((code, data) in listOf(RESULT_OK to Intent().setData(photo), RESULT_CANCELED to null)) {
            // The callback keeps the single chosen Uri, or null when the page is given no array.
            assertTrue(shadowOf(view).webChromeClient.onShowFileChooser(view, { got += it?.single() }, params))
            val started = shadowOf(a).nextStartedActivityForResult
            // 1002 is the request code of the file chooser.
            assertEquals(1002, started.requestCode)
            shadowOf(a).receiveResult(started.intent, code, data)
        }
        assertEquals(listOf(photo, null), got) // a cancelled chooser answers the page too
    }

    @Test
    fun deadRenderProcessGetsANewWebViewOnTheProfilePage() {
        val a = launch()
        val old = webView(a)
        // Cleared so the assertion below sees a fresh load by the replacement web view.
        NativeCallsShadow.page = null
        // true tells the system the activity handled the crash. The old view is replaced by a new
        // one that loads the profile and has a bridge.
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, null))
        assertNotSame(old, webView(a))
        assertEquals("$origin/u/", NativeCallsShadow.page)
        assertNotNull(bridge(a))
    }

    /**
     * Delivers a Leanplum inbox message and asserts the repository stores it.
     */
    private fun inboxKeeps(id: String) {
        Leanplum.deliverInboxMessage(id, "Hi", "", Date(), null)
        settle()
        assertTrue(InboxMessageRepository.getAllNotifications()!!.any { it.notificationId == id })
    }

    @Test
    fun recreatingKeepsTheWebViewsPageAndTheInbox() {
        val c = Robolectric.buildActivity(MobileActivity::class.java).setup()
        inboxKeeps("i4-r1")
        shadowOf(webView(c.get())).pushEntryToHistory("$origin/u/friends")
        // Cleared so the check below shows that recreation restores history without loading a URL.
        NativeCallsShadow.page = null
        c.recreate()
        settle()
        val history = webView(c.get()).copyBackForwardList()
        assertTrue((0 until history.size).any { history.getItemAtIndex(it).url == "$origin/u/friends" })
        assertNull(NativeCallsShadow.page)
        NativeCallsShadow.CALLS.clear()
        inboxKeeps("i4-r2")
        // After recreation, a new inbox message leads to a single reload call, on the new page.
        assertEquals(listOf("reloadInboxNotifications(null);"), calls) // the new page is told, once
    }
}
