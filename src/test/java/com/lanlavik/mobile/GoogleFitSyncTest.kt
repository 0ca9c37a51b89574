/*
 * Drives Google Fit syncing through the page bridge and initiateGFitSync, and checks the
 * watermarks kept in FitSPAO. The tests sign in an app user and set up a Google account with
 * googleAccount. They grant ACTIVITY_RECOGNITION through Robolectric, add Fit data points and then
 * poll with await, because the watermarks move only after background work. The gates checked come
 * in a fixed order: a logged-in app user, a Google account, activity recognition (request 1004)
 * and then Fit permissions (request 1003).
 */
package com.lanlavik.mobile

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN
import com.google.android.gms.fitness.HistoryClient.addDataPoint
import com.google.android.gms.fitness.data.DataType.*
import com.lanlavik.AppTest
import com.lanlavik.mobile.persistence.FitSPAO
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class GoogleFitSyncTest : AppTest() {
    /**
     * One hour before the test class is built, in milliseconds (3,600,000 ms).
     */
    private val hourAgo = System.currentTimeMillis() - 3_600_000

    /** The account chooser answers; fit: signed in with the app's Fit scopes. */
    private fun googleAccount(email: String, fit: Boolean) {
        if (fit) MobileGoogleAuth.getSignInIntent(app) else GoogleSignIn.getClient(app, DEFAULT_SIGN_IN).signInIntent
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email))
    }

    /**
     * Re-checks done after each settle(1) and fails through assertTrue once 10,000 ms of
     * wall-clock time have passed without success.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) assertTrue(System.currentTimeMillis() < end).also { settle(1) }
    }

    /**
     * Leaves everything granted, so the next promptGFitPermissions syncs without any prompt.
     * Returns the bridge of the launched activity.
     */
    private fun ready(email: String) = bridge(launch()).also {
        signIn(email)
        googleAccount(email, true)
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
    }

    @Test
    fun gatesInOrderPromptOnceByThemselvesAgainWhenAskedAndResumeWhenGranted() {
        val activity = launch()
        val js = bridge(activity)
        val shadow = shadowOf(activity)
        // Drains the queue of activities started for result and returns their request codes. Each
        // call empties the queue, so a later assert sees only new prompts.
        fun prompts() = generateSequence { shadow.nextStartedActivityForResult }.map { it.requestCode }.toList()
        // The user dismisses a permission dialog.
        fun dismiss(code: Int) = shadow.internalCallDispatchActivityResult("@android:requestPermissions:", code, 0, null)
        // Dismisses the launch-time notification prompt (1005) and drains the queue so it does not
        // count below.
        dismiss(1005)
        prompts()
        googleAccount("gates@fit.test", false)
        // A Google account without a logged-in app user prompts nothing. Neither does a logged-in
        // user whose Google account was signed out, which the next three lines set up.
        js.promptGFitPermissions("cb")
        signIn("gates@fit.test")
        GoogleSignIn.getClient(app, DEFAULT_SIGN_IN).signOut()
        js.promptGFitPermissions("cb")
        assertEquals(listOf<Int>(), prompts())

        googleAccount("gates@fit.test", false)
        activity.initiateGFitSync(false)
        // The first automatic sync asks for activity recognition once.
        assertEquals(listOf(1004), prompts())
        dismiss(1004)
        activity.initiateGFitSync(false)
        // After the dialog is dismissed, an automatic sync (false) does not ask again, while the
        // page's explicit prompt does.
        assertEquals(listOf<Int>(), prompts())
        js.promptGFitPermissions("cb")
        assertEquals(listOf(1004), prompts())

        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        // 0 is PERMISSION_GRANTED, so the activity sees the grant as an answer to its request
        // 1004.
        activity.onRequestPermissionsResult(1004, arrayOf(ACTIVITY_RECOGNITION), intArrayOf(0))
        activity.initiateGFitSync(false)
        js.promptGFitPermissions("cb")
        // With activity recognition granted, both the automatic and the explicit path go on to ask
        // for Fit permissions, one 1003 each.
        assertEquals(listOf(1003, 1003), prompts())

        addDataPoint(TYPE_HEART_RATE_BPM, hourAgo, hourAgo, 64)
        GoogleSignIn.grantRequestedPermissions()
        // An OK result for the Fit permission request resumes the sync, which uploads the
        // heart-rate point and sets beatsWatermark.
        shadow.receiveResult(Intent(GoogleSignIn.ACTION_REQUEST_PERMISSIONS), RESULT_OK, null)
        await { FitSPAO.beatsWatermark != null }
    }

    @Test
    fun fetchUploadsEachKindAndMovesOnlyTheWatermarksOfAcceptedUploads() {
        val js = ready("fetch@fit.test")
        // t is 200 s ago. The steps end at t + 60,000 and the activity segment at t + 120,000, and
        // sleep spans from 9,000 s before t to 1 s before t, so every point lies in the past.
        val t = System.currentTimeMillis() - 200_000
        addDataPoint(TYPE_HEART_RATE_BPM, t, t, 71)
        addDataPoint(TYPE_STEP_COUNT_DELTA, t, t + 60_000, 4321)
        addDataPoint(TYPE_ACTIVITY_SEGMENT, t, t + 120_000, "walking")
        addDataPoint(TYPE_SLEEP_SEGMENT, t - 9_000_000, t - 1000, 4)
        // Only /beats answers 500, so the other kinds are accepted in the same sync.
        server.refuse("/beats", 500)
        js.promptGFitPermissions("cb")
        // sessionsWatermark takes the latest segment end, t + 120,000.
        await { FitSPAO.sessionsWatermark == t + 120_000 }
        // The refused beats upload leaves its watermark null, while steps move to their end time,
        // t + 60,000.
        assertNull(FitSPAO.beatsWatermark)
        assertEquals(t + 60_000, FitSPAO.stepsWatermark)
        assertTrue("\"value\":4321" in server.received("/samples").last())
        val segments = server.received("/segments").last()
        // Both the walking activity and the sleep segment go to /segments, the sleep one with type
        // "sleep".
        assertTrue("\"type\":\"walking\"" in segments && "\"type\":\"sleep\"" in segments)

        js.promptGFitPermissions("cb")
        // The next sync resends the beat, because its watermark did not move, and now sets the
        // watermark to the beat's time t.
        await { FitSPAO.beatsWatermark == t }
        assertTrue("\"heartRate\":71" in server.received("/beats").last())
    }

    @Test
    fun resyncUploadsTheHistoryWindowAgainAndCallsThePageBack() {
        val js = ready("resync@fit.test")
        addDataPoint(TYPE_HEART_RATE_BPM, hourAgo, hourAgo, 93)
        js.promptGFitPermissions("cb")
        await { FitSPAO.beatsWatermark != null }
        val uploads = server.received("/beats").size
        // resync uploads the history window again even though the watermark already covers the
        // beat. The await below waits for a new /beats body.
        js.resync("done")
        await { server.received("/beats").size > uploads }
        assertTrue("\"heartRate\":93" in server.received("/beats").last())
        // The callback is called with a null error once the resync ends.
        assertTrue("done(null);" in calls)
    }
}
