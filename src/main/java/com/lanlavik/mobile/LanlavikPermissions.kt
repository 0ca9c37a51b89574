/*
 * Requests runtime permissions through one system prompt, limited to those the app does not hold
 * yet.
 */
package com.lanlavik.mobile

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object LanlavikPermissions {
    val android13NotificationPermission = Manifest.permission.POST_NOTIFICATIONS

    /**
     * Requests those of [permissions] not granted yet; nothing when all are.
     */
    fun checkPermissions(permissions: List<String>, activity: Activity, requestCode: Int) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // The request is skipped when the list is empty, so if everything is already granted no
        // prompt shows and the activity gets no result for requestCode.
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        }
    }
}
