/*
 * Holds one lazily built Room database for the inbox and shares it through a synchronized getter.
 * destroyInstance closes it and clears the slot, so the next getInstance opens a fresh one.
 */
package com.lanlavik.common.persistence.notification

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lanlavik.common.persistence.notification.entity.Notification

/**
 * The inbox database. Main-thread queries are allowed because InboxMessageRepository reads on its
 * caller's thread.
 */
@androidx.room.Database(entities = [Notification::class], version = 1, exportSchema = false)
abstract class Database : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object {
        private var instance: Database? = null

        @Synchronized
        fun getInstance(context: Context): Database? {
            if (instance == null) {
                // The application context keeps the cached database from holding on to whichever
                // Activity or Service asked first.
                instance = Room.databaseBuilder(context.applicationContext, Database::class.java, "notifications.db")
                    .allowMainThreadQueries()
                    .build()
            }
            return instance
        }

        @Synchronized
        fun destroyInstance() {
            // A null instance makes this a no-op, so calling it twice is harmless.
            instance?.close()
            instance = null
        }
    }
}
