/*
 * Feeds MobileService data items as if from a watch and checks where they end up. With the first
 * service instance, six beats each reach /beats. After the service is recreated, a beat and a
 * segment are kept in DatabaseHelper's tables without any upload. Items with no data add nothing,
 * and an /open-mobile/ item starts MobileActivity.
 */
package com.lanlavik.mobile

import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.lanlavik.AppTest
import com.lanlavik.common.server.Beat
import com.lanlavik.common.server.DatabaseHelper
import com.lanlavik.common.server.Segment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric.buildService
import org.robolectric.Shadows.shadowOf

class MobileServiceTest : AppTest() {
    /** The watch puts a data item; a null map puts one with no data. */
    private fun watch(path: String, map: DataMap?) {
        if (map == null) Wearable.getDataClient(app).putDataItem(PutDataRequest.create(path))
        else Wearable.putDataItemAsWatch("watch", path, map)
        settle(1)
    }

    @Test
    fun storesTheWatchsBeatsAndSegmentsUploadsTheFirstBeatsEverAndOpensTheApp() {
        signIn("service@watch.test")
        val uploads = server.received("/beats").size
        var service = buildService(MobileService::class.java).create()
        // Beats at timestamps 1000 to 1005, each 60 bpm.
        repeat(6) { watch("/heartrate/$it", Beat(1000L + it, 60.0).toDataMap()) }
        assertEquals(uploads + 6, server.received("/beats").size)

        service.destroy()
        service = buildService(MobileService::class.java).create()
        watch("/heartrate/7", Beat(2000, 70.0).toDataMap())
        watch("/segment/1", Segment(1, 2, "run").toDataMap())
        watch("/heartrate/8", null)
        watch("/segment/2", null)
        val helper = DatabaseHelper.getInstance(app)
        val db = helper.readableDatabase
        // The table holds only the beat from the second service. None of the six uploaded ones are
        // in it, and the item with no data added nothing.
        assertEquals(listOf(2000L to 70.0), helper.getAllBeats(db).map { it.mTimestamp to it.mHeartRate })
        assertEquals(listOf("run"), helper.getAllSegments(db).map { it.mType })
        // The /beats count is unchanged, so the second service uploaded nothing.
        assertEquals(uploads + 6, server.received("/beats").size)

        watch("/open-mobile/", DataMap())
        assertEquals(MobileActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
