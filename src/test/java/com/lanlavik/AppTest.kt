package com.lanlavik

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.android.billingclient.api.BillingStore
import com.google.android.gms.wearable.Wearable
import com.lanlavik.common.persistence.notification.InboxMessageRepository
import com.lanlavik.common.server.DatabaseHelper
import com.lanlavik.common.server.HeartRestApiClient
import com.lanlavik.mobile.JSAndroid
import com.lanlavik.mobile.MobileActivity
import com.lanlavik.mobile.MobileApiClient
import com.leanplum.Leanplum
import com.leanplum.LeanplumInbox
import heartserver.HeartServer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app as its users run it under Robolectric, against the heart server stand-in and the SDK
 * stand-ins. The JVM is one app process for all tests, so each test starts from a clean stand-in
 * state, and gives its accounts their own emails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NativeCallsShadow::class])
abstract class AppTest {
    val app: Application
        get() = RuntimeEnvironment.getApplication()
    val origin: String
        get() = app.getString(R.string.origin)
    val server: HeartServer
        get() = Server.get(Uri.parse(origin).port)
    val calls: List<String>
        get() = NativeCallsShadow.CALLS

    @Before
    fun freshState() {
        NativeCallsShadow.CALLS.clear()
        Wearable.reset()
        BillingStore.reset()
        // The client object outlives the test that made it: hand it this test's application.
        HeartRestApiClient::class.java.getDeclaredField("mContext").apply { isAccessible = true }
            .set(MobileApiClient, app)
        // The upload store is a process-wide singleton too: each test starts with an empty one.
        DatabaseHelper::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        InboxMessageRepository.clearLpMessages()
        // Earlier tests' activities are gone with their application, and so are their inbox handlers.
        (LeanplumInbox::class.java.getDeclaredField("handlers").apply { isAccessible = true }
            .get(Leanplum.getInbox()) as MutableList<*>).clear()
    }

    /** Delivers what the test left posted: a lost post would hold a LiveData's later posts back. */
    @After
    fun deliverPosted() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, with time, while the app's background work goes on. */
    fun settle(rounds: Int = 20) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    fun launch(intent: Intent? = null): MobileActivity =
        Robolectric.buildActivity(MobileActivity::class.java, intent).setup().get().also { settle() }

    fun webView(activity: MobileActivity) =
        activity.findViewById<ViewGroup>(R.id.webview_container)!!.getChildAt(0) as WebView

    fun bridge(activity: MobileActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("JSAndroid") as JSAndroid

    /** Signs in to the server as the app does after Google sign-in; gives the call's result. */
    fun signIn(email: String, authCode: String = "code"): HeartRestApiClient.CallResult {
        server
        val result = CompletableFuture<HeartRestApiClient.CallResult>()
        MobileApiClient.authenticateLanlavikAccount(authCode, email) { result.complete(it) }
        return result.get(10, TimeUnit.SECONDS)
    }

    private object Server {
        private var server: HeartServer? = null

        fun get(port: Int) = server ?: HeartServer.start(port).also { server = it }
    }
}
