/*
 * Runs MobileApiClient against the heart server the tests start. It checks the sign-in outcomes,
 * the path and body of each data post, the event that a refused beat batch sends, and the Garmin
 * token round trip. Several tests end by checking that no pooled connection is still in use.
 */
package com.lanlavik.common.server

import android.os.AsyncTask
import android.preference.PreferenceManager
import com.lanlavik.AppTest
import com.lanlavik.common.server.HeartRestApiClient.CallResult
import com.lanlavik.mobile.MobileApiClient as api
import com.lanlavik.mobile.MobileLoginInteractor as logins
import com.squareup.okhttp.ConnectionPool
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HeartRestApiClientTest : AppTest() {
    private val userId get() = logins.getCurrentLogin()!!.userId

    /** Each response is closed, so its connection goes back to the pool once the call ends. */
    private fun assertNoConnectionHeld() {
        // This queues an empty task on AsyncTask's serial executor and waits for it, so work
        // queued there before it has finished before the pool is read.
        CompletableFuture.runAsync({}, AsyncTask.SERIAL_EXECUTOR).get(10, TimeUnit.SECONDS)
        val pool = ConnectionPool.getDefault()
        // Every pooled connection must be idle; a connection held by an unclosed response would
        // make the two counts differ.
        assertEquals(pool.connectionCount, pool.idleConnectionCount)
    }

    @Test
    fun signInCreatesOrLogsInTheAccountAndTellsWhyItCannot() {
        assertEquals(CallResult.Success, signIn("new@i3.test"))
        val first = logins.getCurrentLogin()!!
        assertEquals("new@i3.test", first.email)
        // A second sign-in with the same email keeps the user id but gets a new cookie.
        assertEquals(CallResult.Success, signIn("new@i3.test"))
        assertEquals(first.userId, userId)
        assertNotEquals(first.cookie, logins.getCurrentLogin()!!.cookie)

        (URL("$origin/heart/users/new").openConnection() as HttpURLConnection).run {
            doOutput = true
            // Creates an account for this email under another auth type directly on the server, so
            // the Google sign-in below reports EmailTaken.
            outputStream.write("""{"email":"apple@i3.test","auth":{"authType":"Apple"}}""".toByteArray())
            assertEquals(200, responseCode)
        }
        assertEquals(CallResult.EmailTaken, signIn("apple@i3.test"))

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Pointing the "origin" preference at localhost port 1 gives InternalPreFailure. The key
        // is removed afterwards so that it does not linger for later tests in the process.
        prefs.edit().putString("origin", "http://localhost:1").commit()
        assertEquals(CallResult.InternalPreFailure, signIn("gone@i3.test"))
        prefs.edit().remove("origin").commit()
    }

    @Test
    fun dataPostsSendWhatTheModelsMakeAndNeedALogin() {
        signIn("posts@i3.test")
        val b = Beat(1, 61.5)
        val s = Segment(1, 2, "walk")
        val sa = Sample(1, 2, 30)
        val w = Weight(1, 70.5f)
        val h = Hydration(1, 2, "water", "app", 0.25f, 3)
        val m = MoveMinutes(1, 2, 5)
        // Each entry maps a path under the user to the exact body expected and to the call that
        // sends it. The calls return either a CallResult or a Boolean, hence the Any type.
        val jobs = mapOf<String, Pair<String, () -> Any>>(
            "beats" to ("[${b.toJson()}]" to { api.postBeats(listOf(b)) }),
            "segments" to ("[${s.toJson()}]" to { api.postSegments(listOf(s)) }),
            "samples" to ("[${sa.toJson()}]" to { api.postSamples(listOf(sa)) }),
            "height" to ("""{"height":1.5}""" to { api.postHeight(1.5f) }),
            "weight" to ("[${w.toJson()}]" to { api.postWeights(listOf(w)) }),
            "hydration" to ("[${h.toJson()}]" to { api.postHydration(listOf(h)) }),
            "move" to ("[${m.toJson()}]" to { api.postMoveMinutes(listOf(m)) }))
        for ((path, job) in jobs) {
            val before = server.received("$userId/$path").size
            assertTrue(path, job.second() in listOf(CallResult.Success, true))
            assertEquals(path, listOf(job.first), server.received("$userId/$path").drop(before))
        }

        api.logout()
        assertFalse(logins.isLoggedIn())
        for ((path, job) in jobs) {
            // With no login, userId would throw, so the count is taken by the bare path, and it
            // must not grow.
            val before = server.received(path).size
            assertTrue(path, job.second() in listOf(CallResult.ServerError, false))
            assertEquals(path, before, server.received(path).size)
        }
        assertNoConnectionHeld()
    }

    @Test
    fun aRefusedBeatBatchPostsBeatSyncFailedWithTheStandardFields() {
        signIn("refused@i3.test")
        server.refuse("beats", 500)
        val before = server.received("events").size
        assertEquals(CallResult.UnexpectedServerError, api.postBeats(listOf(Beat(1, 60.0), Beat(2, 61.0))))
        // Waits for the serial executor, so an event post queued there has run before the events
        // are read.
        CompletableFuture.runAsync({}, AsyncTask.SERIAL_EXECUTOR).get(10, TimeUnit.SECONDS)
        val event = server.received("events").drop(before).map { JSONArray(it).getJSONArray(0) }
            .single { it.getString(0) == "Android:Common:ApiClient:BeatSyncFailed" }
        val p = event.getJSONObject(1)
        // For two beats refused with 500, the event carries code "500" and batchSize "2" as
        // strings, along with this session's id and this user's id.
        assertEquals(listOf("500", "2", "AndroidNative", logins.getSessionId(), userId),
            listOf("code", "batchSize", "platform", "sessionId", "userId").map { p.getString(it) })
        assertTrue(p.has("version") && p.has("device") && event.getLong(2) > 0)
        assertNoConnectionHeld()
    }

    @Test
    fun garminTokensTheServerIssuedAreSentBackWithTheVerifier() {
        signIn("garmin@i3.test")
        val t = JSONObject(api.getGarminToken()!!)
        val url = "$origin/heart/users/$userId/auth/garmin/callback?oauth_token_secret=%s" +
            "&oauth_token=${t.getString("token")}&oauth_verifier=v"
        assertTrue(api.sendGarminAuthenticatedTokens(url.format(t.getString("secret"))))
        // The same token sent with a wrong secret is refused.
        assertFalse(api.sendGarminAuthenticatedTokens(url.format("forged")))
        server.refuse("garmin/token", 500)
        // A refused token request gives null instead of throwing.
        assertNull(api.getGarminToken())
        assertNoConnectionHeld()
    }
}
