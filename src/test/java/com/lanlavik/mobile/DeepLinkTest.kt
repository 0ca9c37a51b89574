/*
 * Checks how links that open the activity reach the page as handle* calls. The links covered are
 * AppsFlyer OneLink URLs, page.link dynamic links, plain origin URLs and notification-tray
 * intents. Each case launches with a VIEW intent and passes the activity to handled, which
 * collects the page calls. The expected call is built by link, which JSON-quotes the URL as the
 * first argument after a null error.
 */
package com.lanlavik.mobile

import android.Manifest
import android.content.Intent
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.lanlavik.AppTest
import com.lanlavik.NativeCallsShadow
import org.json.JSONObject.quote
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeepLinkTest : AppTest() {
    private val page = "https://example.com/u/friends"

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    /** The page's handle* calls once it calls startSyncing (none before). */
    private fun handled(activity: MobileActivity, play: () -> Unit = {}): List<String> {
        play()
        settle()
        assertEquals(listOf<String>(), calls.filter { it.startsWith("handle") })
        bridge(activity).startSyncing()
        settle()
        // Clearing the recorded calls lets a second handled on the same activity see only what the
        // next startSyncing delivers.
        return calls.filter { it.startsWith("handle") }.also { NativeCallsShadow.CALLS.clear() }
    }

    private fun handled(intent: Intent) = handled(launch(intent))

    private fun link(url: String) = listOf("handleDynamicLinkReceived(null, ${quote(url)});")

    @Test
    fun appsFlyerGenericLinkReachesThePageOtherValuesGetPlainHandling() {
        // deep_link_sub1 carries the percent-encoded page URL. With deep_link_value=generic_link,
        // the page gets that decoded URL rather than the OneLink URL.
        val oneLink = "https://lanlavik.onelink.me/a?deep_link_sub1=" + Uri.encode(page)
        assertEquals(link(page), handled(view("$oneLink&deep_link_value=generic_link")))
        // Any other deep_link_value, here offer on an origin URL, is treated as a plain link: the
        // page gets the whole URL, query included.
        val premium = "$origin/u/premium?deep_link_value=offer&deep_link_sub1=" + Uri.encode(page)
        assertEquals(link(premium), handled(view(premium)))
    }

    @Test
    fun dynamicLinkReachesThePageAlsoAfterAnAppsFlyerError() {
        // The page URL travels encoded in the dynamic link's link parameter.
        val activity = launch(view("https://lanlavik.page.link/?link=" + Uri.encode(page)))
        assertEquals(link(page), handled(activity))
        // AppsFlyer's stand-in never fails: its subscribed listener gets a failure here.
        val listener = AppsFlyerLib::class.java.getDeclaredField("deepLinkListener")
            .apply { isAccessible = true }.get(AppsFlyerLib.getInstance()) as DeepLinkListener
        val error = DeepLinkResult(null, DeepLinkResult.Error.UNEXPECTED)
        // After the listener reports UNEXPECTED, the next startSyncing still delivers the dynamic
        // link, so the failure does not drop it.
        assertEquals(link(page), handled(activity) { listener.onDeepLinking(error) })
    }

    @Test
    fun plainPremiumLinkReachesThePageOthersDoNothingAndNotificationsAreAskedFor() {
        val activity = launch(view("$origin/u/premium"))
        assertEquals(link("$origin/u/premium"), handled(activity))
        // An origin URL under /u/friends produces no handle call at all.
        assertEquals(listOf<String>(), handled(view("$origin/u/friends")))
        val asked = shadowOf(activity).lastRequestedPermission
        // 1005 is the request code the activity uses when asking for POST_NOTIFICATIONS on launch.
        assertEquals(1005, asked.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }

    @Test
    fun notificationOpenedFromTheTrayRedirectsThePage() {
        val open = Intent().putExtra("redirectAppLocation", "/u/inbox")
        // Without from=fcm the redirect extra is ignored. With it, the extra's value is passed to
        // handleRedirectAppLocation.
        assertEquals(listOf<String>(), handled(open))
        assertEquals(listOf("handleRedirectAppLocation(null, ${quote("/u/inbox")});"),
            handled(open.putExtra("from", "fcm")))
    }
}
