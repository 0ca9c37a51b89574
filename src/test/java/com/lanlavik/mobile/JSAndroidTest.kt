package com.lanlavik.mobile

import android.os.AsyncTask
import com.lanlavik.AppTest
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JSAndroidTest : AppTest() {
    @Test
    fun theTimezoneIsSavedOnStartOnceWhileUnchanged() {
        signIn("timezone@i3.test")
        val path = "${MobileLoginInteractor.getCurrentLogin()!!.userId}/settings/update"
        val before = server.received(path).size
        repeat(2) {
            launch()
            CompletableFuture.runAsync({}, AsyncTask.SERIAL_EXECUTOR).get(10, TimeUnit.SECONDS)
        }
        assertEquals(listOf(JSONObject(mapOf("timezone" to TimeZone.getDefault().id)).toString()),
            server.received(path).drop(before))
    }
}
