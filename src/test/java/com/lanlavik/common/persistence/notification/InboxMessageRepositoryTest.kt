/*
 * Drives the Leanplum inbox and the JSAndroid bridge to check that delivered messages reach
 * InboxMessageRepository and the page. Each test empties the inbox and launches a fresh activity.
 * deliver backdates a message by age milliseconds, page collects the callbacks that one bridge
 * call produces, and told reports whether the page was asked to reload its inbox.
 */
package com.lanlavik.common.persistence.notification

import com.lanlavik.AppTest
import com.lanlavik.NativeCallsShadow.CALLS
import com.lanlavik.common.persistence.notification.entity.Notification
import com.lanlavik.mobile.JSAndroid
import com.leanplum.Leanplum
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class InboxMessageRepositoryTest : AppTest() {
    private val inbox = Leanplum.getInbox()
    private val day = 86_400_000L
    private lateinit var js: JSAndroid

    @Before
    fun start() {
        // The inbox is shared across the process, so messages left from earlier tests would
        // otherwise show up in ids() and in the page's list.
        inbox.messagesIds().forEach { inbox.messageForId(it).remove() }
        js = bridge(launch())
    }

    private fun deliver(id: String, age: Long = 0, data: String? = null) {
        Leanplum.deliverInboxMessage(id, "T", "S", Date(System.currentTimeMillis() - age),
            data?.let { JSONObject(it) })
        settle()
    }

    private fun page(call: JSAndroid.() -> Unit): String {
        CALLS.clear()
        js.call()
        settle()
        return CALLS.joinToString()
    }

    private fun ids() = InboxMessageRepository.getAllNotifications()!!.map { it.notificationId }

    /**
     * This is true when a reload call was among the collected calls, and it clears the rest either
     * way so the next check starts empty.
     */
    private fun told() = CALLS.remove("reloadInboxNotifications(null);").also { CALLS.clear() }

    @Test
    fun inboxChangesAreStoredAndShownToThePage() {
        assertEquals("g(null, []);", page { getNotificationsData("g") })
        deliver("a", data = """{"open_url":"u","project":"migraine"}""")
        assertTrue(told())
        deliver("b", data = """{"project":""}""")
        // receivedAt depends on the clock, so it is stripped before comparing. The newest message
        // comes first, and the empty project reads as LANLAVIK.
        val json = page { getNotificationsData("g") }.replace(Regex(""","receivedAt":\d+"""), "")
        assertEquals("""g(null, [{"notificationId":"b","title":"T","subtitle":"S","status":false,""" +
            """"deleted":false,"project":"LANLAVIK"},{"notificationId":"a","title":"T","subtitle":"S",""" +
            """"openUrl":"u","status":false,"deleted":false,"project":"MIGRAINE"}]);""", json)
    }

    @Test
    fun messagesOverSevenDaysOldLeaveTheInboxAndLeanplum() {
        deliver("new", 6 * day)
        val old = System.currentTimeMillis() - 8 * day
        // The row is stored already eight days old, 8 × 86,400,000 = 691,200,000 ms, which is past
        // the seven-day limit. The later delivery must clear it together with the Leanplum copy,
        // while "new" at six days stays.
        InboxMessageRepository.insert(Notification("old", null, null, null, false, old, false, null))
        told()
        deliver("old", 8 * day)
        assertTrue(told())
        assertNull(inbox.messageForId("old"))
        assertEquals(listOf("new"), ids())
    }

    @Test
    fun messagesLeanplumNoLongerHoldsArePurged() {
        deliver("keep")
        deliver("gone")
        told()
        inbox.messageForId("gone").remove()
        settle()
        assertTrue(told())
        assertEquals(listOf("keep"), ids())
    }

    @Test
    fun theUserDeletesAndReadsMessages() {
        deliver("m")
        deliver("n")
        assertEquals("d(null, { succeeded: true });", page { deleteNotification("d", "m") })
        assertNull(inbox.messageForId("m"))
        // Deleting an unknown id reports succeeded: false instead of an error.
        assertEquals("d(null, { succeeded: false });", page { deleteNotification("d", "x") })
        assertEquals("r(null, { succeeded: true });", page { updateNotificationStatus("r", "n", true) })
        assertTrue(inbox.messageForId("n").isRead)
        assertEquals(listOf(true), InboxMessageRepository.getAllNotifications()!!.map { it.status })
    }
}
