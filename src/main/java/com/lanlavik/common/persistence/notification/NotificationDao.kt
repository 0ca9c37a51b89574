package com.lanlavik.common.persistence.notification

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lanlavik.common.persistence.notification.entity.Notification

@Dao
interface NotificationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(notification: Notification): Long

    @Update
    fun update(notification: Notification): Int

    @Delete
    fun delete(notification: Notification): Int

    @Query("DELETE FROM notifications")
    fun clearData()

    // Newest first; REPLACE gives a replaced row a new rowid, so the order can't rest on it.
    @Query("SELECT * FROM notifications ORDER BY receivedAt DESC")
    fun getAllNotifications(): List<Notification>
}
