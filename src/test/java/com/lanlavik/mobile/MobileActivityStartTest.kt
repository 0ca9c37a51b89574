/*
 * Checks the first launch. The application is a MobileApplication, and the web view loads
 * origin/u/ but stays invisible until the page calls hideSplashScreen, which shows it and removes
 * the splash. Back first walks the web view's history and finishes the activity only when no
 * history is left.
 */
package com.lanlavik.mobile

import android.view.View
import com.lanlavik.AppTest
import com.lanlavik.NativeCallsShadow
import com.lanlavik.R
import com.lanlavik.common.LanlavikCommon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MobileActivityStartTest : AppTest() {
    @Test
    fun startsOnTheProfilePageShowsItWhenReadyAndBackWalksItsHistory() {
        val activity = launch()
        assertTrue(LanlavikCommon.application is MobileApplication)
        val webView = webView(activity)
        assertEquals("$origin/u/", NativeCallsShadow.page)
        assertEquals(View.INVISIBLE, webView.visibility)

        bridge(activity).hideSplashScreen()
        settle()
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash)!!.visibility)

        shadowOf(webView).pushEntryToHistory("$origin/u/")
        shadowOf(webView).pushEntryToHistory("$origin/u/friends")
        // With two history entries, back goes to /u/ and keeps the activity.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
