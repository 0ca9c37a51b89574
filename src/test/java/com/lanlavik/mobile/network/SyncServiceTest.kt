/*
 * Runs SyncService's job directly and checks how stored beats and segments reach the server and
 * leave the database. Beats go up in batches of at most 500. A batch answered 500 stays stored
 * while later batches still go, and segments follow. Upload progress reaches the page only while
 * the activity is resumed.
 */
package com.lanlavik.mobile.network

import android.app.job.JobScheduler
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.SimpleJobService.RESULT_SUCCESS
import com.lanlavik.AppTest
import com.lanlavik.NativeCallsShadow
import com.lanlavik.common.Sync
import com.lanlavik.common.server.Beat
import com.lanlavik.common.server.DatabaseHelper
import com.lanlavik.common.server.Segment
import com.lanlavik.mobile.MobileActivity
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Robolectric.buildService

class SyncServiceTest : AppTest() {
    private val helper get() = DatabaseHelper.getInstance(app)
    private val db get() = helper.writableDatabase

    private fun runJob() = buildService(SyncService::class.java).create().get().onRunJob(JobParameters(null))

    @Test
    fun theAppsRepeatingJobUploadsBeatsInBatchesKeepingARefusedOneAndThenSegments() {
        // The app schedules exactly one pending job, a periodic one for SyncService.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(SyncService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)
        signIn("job@sync.test")
        // 1200 beats, timestamps 0 to 1199, which split into batches of 500, 500 and 200.
        repeat(1200) { helper.insertBeat(db, Beat(it.toLong(), 60.0)) }
        helper.insertSegment(db, Segment(1, 2, "run"))
        val uploads = server.received("/beats").size
        val segments = server.received("/segments").size
        server.refuse("/beats", 500)
        assertEquals(RESULT_SUCCESS, runJob())
        // Only two bodies arrive: 500 and then 200 beats.
        assertEquals(listOf(500, 200), server.received("/beats").drop(uploads).map { JSONArray(it).length() })
        // The refused batch, timestamps 0 to 499, is all that stays stored.
        assertEquals((0L until 500).toList(), helper.getAllBeats(db).map { it.mTimestamp })
        assertEquals(segments + 1, server.received("/segments").size)
        assertTrue(helper.getAllSegments(db).isEmpty())

        helper.insertSegment(db, Segment(3, 4, "run"))
        server.refuse("/segments", 500)
        assertEquals(RESULT_SUCCESS, runJob())
        // The next run sends the 500 kept beats. The segment answered 500 stays stored, while the
        // job still reports success.
        assertEquals(listOf(500, 200, 500), server.received("/beats").drop(uploads).map { JSONArray(it).length() })
        assertEquals(1, helper.getAllSegments(db).size)
    }

    @Test
    fun uploadProgressReachesThePageOnlyInTheForeground() {
        signIn("progress@sync.test")
        val activity = buildActivity(MobileActivity::class.java).setup()
        settle()
        // Returns the progress calls made so far and clears the recorded calls, so each check sees
        // only new ones.
        fun progress() = calls.filter { it.startsWith("onSyncProgressUpdated(null, ") }.also { NativeCallsShadow.CALLS.clear() }
        helper.insertBeat(db, Beat(4242, 77.0))
        helper.insertBeat(db, Beat(5000, 80.0))
        runJob()
        settle()
        val first = progress().single()
        // The report for beats 4242 and 5000 carries timestamp 4242 and value 77.
        assertTrue("\"lastTimestamp\":4242" in first && "\"value\":77" in first)
        SyncService.syncBeats(helper, Sync(app, "test", true), true)
        settle()
        val none = progress().single()
        // Syncing with no beats left reports timestamp 0 and value 0.
        assertTrue("\"lastTimestamp\":0" in none && "\"value\":0" in none)

        activity.pause()
        helper.insertBeat(db, Beat(6000, 81.0))
        runJob()
        settle()
        // While the activity is paused, the job still runs but the page gets no progress.
        assertEquals(listOf<String>(), progress())
    }
}
