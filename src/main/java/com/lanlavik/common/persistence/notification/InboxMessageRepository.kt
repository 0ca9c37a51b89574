/*
 * Keeps the inbox notifications in a local database through the DAO of the singleton Database, and
 * blocks the caller on every call with runBlocking. Reads go through getAllNotifications, which
 * hides soft-deleted rows and makes the project name uppercase. User actions find a row by
 * notificationId in that list, copy it with one flag changed and write the copy back through the
 * private update. A notification counts as expired seven calendar days after receivedAt. Purging
 * hard-deletes local rows whose first component matches nothing in a list fetched from outside.
 */
package com.lanlavik.common.persistence.notification

import com.lanlavik.common.LanlavikCommon
import com.lanlavik.common.persistence.notification.entity.Notification
import com.lanlavik.logging.Logger
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object InboxMessageRepository {

    private val TAG = InboxMessageRepository::class.java.name

    /**
     * The getter runs again on every access and does not cache the instance; when it yields null,
     * the safe calls make each DAO method return null or do nothing.
     */
    private val database get() = Database.getInstance(LanlavikCommon.application)

    /**
     * Being lazy, destroyInstance runs only on the first read of this property, and later reads do
     * nothing.
     */
    val closeDatabase by lazy {
        Database.destroyInstance()
    }

    fun insert(notification: Notification): Long? {
        // The calling thread waits until the DAO returns on the IO dispatcher; the result is null
        // when there is no database.
        return runBlocking(Dispatchers.IO) {
            database?.notificationDao()?.insert(notification)
        }
    }

    /**
     * The result is true as soon as any row was marked expired, whether or not the DAO update
     * changed a row. For example, a row received exactly seven days ago counts as expired because
     * the test uses <=.
     */
    fun checkForExpiryNotifications(): Boolean {
        val mappedList = getAllNotifications()
        var updateStatus = false
        if (!mappedList.isNullOrEmpty()) {
            mappedList.let { list ->
                val currentTime = Calendar.getInstance().timeInMillis
                list.filter { notificationWithUpdateTime(it).receivedAt <= currentTime }
            }.takeIf { it.isNotEmpty() }
                ?.let { expiredItems ->
                    expiredItems.forEach {
                        // The copy is built from the stored item, so the row keeps its original
                        // receivedAt; the shifted time is used only for the comparison.
                        it.copy(deleted = true).let { notification ->
                            update(notification)
                            updateStatus = true
                        }
                    }
                }
        }
        return updateStatus
    }

    fun checkForExpiryNotification(notification: Notification): Boolean {
        return notificationWithUpdateTime(notification).let { it.receivedAt <= Calendar.getInstance().timeInMillis }
    }

    fun delete(notificationList: List<Notification>) {
        // This makes one blocking DAO delete call for each item.
        notificationList.forEach {
            delete(it)
        }
    }

    fun clearLpMessages() {
        runBlocking(Dispatchers.IO) {
            database?.notificationDao()?.clearData()
        }
    }

    fun delete(notification: Notification): Int? {
        return runBlocking(Dispatchers.IO) {
            database?.notificationDao()?.delete(notification)
        }
    }

    // Marks the notification with the given id as deleted
    fun delete(notificationId: String): Boolean {
        // An id that is already soft-deleted is filtered out of this list, so it is not found and
        // the method returns false.
        getAllNotifications()?.firstOrNull { it.notificationId == notificationId }?.let { notification ->

            val updatedNotification = notification.copy(deleted = true).also {
                Logger.i(TAG, "Notification deleted by the user: $notification")
            }
            val updateStatus = update(updatedNotification)
            // The result is false both with no database (null) and when the DAO changed 0 rows.
            if (updateStatus != null && updateStatus > 0) {
                return true
            }
        }
        return false
    }

    // Sets the read status of the notification with the given id
    fun update(notificationId: String, status: Boolean): Boolean {
        getAllNotifications()?.firstOrNull { it.notificationId == notificationId }?.let { notification ->

            val updatedNotification = notification.copy(status = status).also {
                Logger.i(TAG, "Notification updated by the user: $notification")
            }
            val updateStatus = update(updatedNotification)
            if (updateStatus != null && updateStatus > 0) {
                return true
            }
        }
        return false
    }

    private fun update(notification: Notification): Int? {
        return runBlocking(Dispatchers.IO) {
            database?.notificationDao()?.update(notification)
        }
    }

    fun getAllNotifications(): List<Notification>? {
        // Unlike the other calls, this runs on the calling thread with no IO dispatcher.
        return runBlocking {
            database?.notificationDao()?.getAllNotifications()?.filter { !it.deleted }?.map {
                it.copy(project = getProperProjectName(it.project))
            }
        }
    }

    fun getProperProjectName(project: String?): String {
        // Null or empty becomes "LANLAVIK"; "migraine" becomes "MIGRAINE".
        return (project.takeIf { !it.isNullOrEmpty() } ?: Project.LANLAVIK.toString()).uppercase()
    }

    // Moves receivedAt forward by the 7-day expiry period
    private fun notificationWithUpdateTime(notification: Notification): Notification {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = notification.receivedAt
        // Calendar adds calendar days in the default time zone, so the span may differ from 7×24
        // hours when daylight saving changes.
        calendar.add(Calendar.DATE, 7)
        return notification.copy(receivedAt = calendar.timeInMillis)
    }


    // Purges notifications in the db that are not among the notifications fetched from LP.
    fun purgeDatabase(leanplumNotificationList: List<Notification>?): Boolean {
        // A null or empty list from outside leaves the database untouched and returns false.
        if (!leanplumNotificationList.isNullOrEmpty()) {
            // Destructuring compares the first component of each local and remote Notification.
            getAllNotifications()?.filterNot { (localId) ->
                leanplumNotificationList.any { (remoteId) -> remoteId == localId }
            }.takeIf { !it.isNullOrEmpty() }?.also {
                Logger.i(TAG, "Notification database purge info: $it")
                delete(it)
                // The result is true once the deletes have been issued, whatever row counts the
                // DAO returns.
                return true
            }
        }
        return false
    }
}
