package com.lanlavik.mobile.persistence

import android.preference.PreferenceManager
import com.lanlavik.android.content.get
import com.lanlavik.android.content.set
import com.lanlavik.common.LanlavikCommon
import com.lanlavik.util.orNull
import com.lanlavik.util.toOptional

/**
 * Google Fit sync state in the default SharedPreferences: whether each permission has been prompted
 * for, and per kind of data the end time of the newest uploaded point (null = nothing uploaded yet).
 */
object FitSPAO {
    private val prefs
        get() = PreferenceManager.getDefaultSharedPreferences(LanlavikCommon.application)

    var promptedForActivityRecognitionPermissions: Boolean
        get() = prefs.get<Boolean>("KEY_PROMPTED_ACTIVITY_RECOGNITION").orElse(false)
        set(value) = prefs.set("KEY_PROMPTED_ACTIVITY_RECOGNITION", value.toOptional())

    var promptedForGoogleFitPermissions: Boolean
        get() = prefs.get<Boolean>("KEY_PROMPTED_GOOGLE_FIT").orElse(false)
        set(value) = prefs.set("KEY_PROMPTED_GOOGLE_FIT", value.toOptional())

    var beatsWatermark: Long?
        get() = prefs.get<Long>("KEY_FIT_BEATS_WATERMARK").orNull()
        set(value) = prefs.set("KEY_FIT_BEATS_WATERMARK", value.toOptional())

    var stepsWatermark: Long?
        get() = prefs.get<Long>("KEY_FIT_STEPS_WATERMARK").orNull()
        set(value) = prefs.set("KEY_FIT_STEPS_WATERMARK", value.toOptional())

    var sessionsWatermark: Long?
        get() = prefs.get<Long>("KEY_FIT_SESSIONS_WATERMARK").orNull()
        set(value) = prefs.set("KEY_FIT_SESSIONS_WATERMARK", value.toOptional())
}
