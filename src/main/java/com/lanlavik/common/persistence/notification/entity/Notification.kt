package com.lanlavik.common.persistence.notification.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A Leanplum app inbox message as the app keeps it; status is true once read, and deleted marks a
 * message the user removed.
 */
@Entity(tableName = "notifications")
data class Notification(
    @PrimaryKey val notificationId: String,
    val title: String?,
    val subtitle: String?,
    val openUrl: String?,
    val status: Boolean,
    val receivedAt: Long,
    val deleted: Boolean,
    val project: String?
)
