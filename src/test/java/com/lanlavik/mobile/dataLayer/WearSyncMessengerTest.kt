/*
 * Checks that resume and the page's flushBeats each send /wear-sync/ to the connected watch, and
 * that onGetImmediateBpm sends /get-immediate-bpm/, in that order.
 */
package com.lanlavik.mobile.dataLayer

import com.google.android.gms.wearable.Wearable
import com.lanlavik.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class WearSyncMessengerTest : AppTest() {
    @Test
    fun resumeAndThePageSendTheirRequestsToTheWatch() {
        Wearable.connectWatch("watch")
        val js = bridge(launch())
        js.flushBeats(false)
        js.onGetImmediateBpm("cb")
        settle()
        assertEquals(listOf("/wear-sync/", "/wear-sync/", "/get-immediate-bpm/"), Wearable.messagesReceived("watch"))
    }
}
