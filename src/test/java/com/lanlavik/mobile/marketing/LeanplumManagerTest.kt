/*
 * Checks that startLeanplum calls back with each variable's current value, and that user
 * attributes and tracked events reach Leanplum as logged.
 */
package com.lanlavik.mobile.marketing

import com.lanlavik.AppTest
import com.leanplum.Leanplum
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class LeanplumManagerTest : AppTest() {
    @Test
    fun startCallsBackTheVariablesCurrentValues() {
        val js = bridge(launch())
        // Changed before start, so lpA comes back as "set", not its default "a". lpB's default 2
        // comes back as 2.0.
        Leanplum.changeVariable("lpA", "set")
        js.startLeanplum("{\"lpA\":\"a\",\"lpB\":2}", "s")
        // Defaults that are not JSON still start, and the callback gets an empty object.
        js.startLeanplum("not json", "t")
        js.forceLeanplumContentUpdate("f")
        settle()
        assertEquals(listOf("s(null, {\"lpA\":\"set\",\"lpB\":2.0});", "t(null, {});", "f(null);"),
            calls.takeLast(3))
    }

    @Test
    fun attributesAndEventsReachLeanplum() {
        val js = bridge(launch())
        js.setLeanplumUserAttributes("{\"plan\":\"pro\"}")
        // Attributes that are not JSON log nothing. Neither does an event whose params are not
        // JSON.
        js.setLeanplumUserAttributes("{bad")
        js.trackLeanplumEvent("e", 1.5, "i", "{\"k\":\"v\"}")
        // A null value is logged as 0.0, and the params "null" as null.
        js.trackLeanplumEvent("e", null, "i", "null")
        js.trackLeanplumEvent("e", 2.0, null, null)
        js.trackLeanplumEvent("e", 2.0, null, "{bad")
        assertEquals(listOf("User attributes: {plan=pro}", "Tracked e value 1.5 info i params {k=v}",
            "Tracked e value 0.0 info i params null", "Tracked e value 2.0 info null params null"),
            ShadowLog.getLogsForTag("Leanplum").map { it.msg })
    }
}
