package com.lanlavik.common.domain.interactor

import android.content.Context
import android.preference.PreferenceManager
import com.lanlavik.R

/**
 * The app's environment: the server origin (the settings screen's "origin", shipped as
 * R.string.origin) and the Google web client id that sign-in asks a server auth code for.
 */
class ConfigInteractor(private val context: Context) {
    val origin: String
        get() = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("origin", null) ?: context.getString(R.string.origin)

    val googleWebClientId: String
        get() = context.getString(R.string.google_web_client_id)
}
