package com.lanlavik.mobile

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.PersistableBundle
import com.lanlavik.common.LanlavikCommon
import com.lanlavik.mobile.network.SyncService
import com.lanlavik.mobile.notification.LeanplumNotificationCustomizer
import com.leanplum.LeanplumPushService
import java.util.concurrent.TimeUnit

/**
 * The app's start: hands the application to the common layer, registers the Leanplum push
 * customizer and schedules the repeating upload of the watch's data.
 */
class MobileApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LanlavikCommon.application = this
        LeanplumPushService.setCustomizer(LeanplumNotificationCustomizer)
        (getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(
            JobInfo.Builder(SYNC_JOB_ID, ComponentName(this, SyncService::class.java))
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(PersistableBundle().apply { putString("tag", SyncService.REPEATING_JOB_TAG) })
                .build()
        )
    }

    companion object {
        const val SYNC_JOB_ID = 1
    }
}
