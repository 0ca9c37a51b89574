package com.lanlavik.common

import android.app.Application
import com.lanlavik.common.persistence.notification.InboxMessageRepository

/**
 * The common layer's hold on the running application, set by the Application class at start.
 */
object LanlavikCommon {
    lateinit var application: Application

    /**
     * Releases the common layer's resources: the inbox database is closed once.
     */
    fun onDestroy() {
        InboxMessageRepository.closeDatabase
    }
}
