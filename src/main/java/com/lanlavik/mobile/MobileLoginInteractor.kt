/*
 * Keeps the heart server login as three string entries in the default preferences and publishes
 * logged-in or logged-out as LiveData. The getters read the preferences on every call, so a write
 * made elsewhere shows up at once. The published state changes only when setCurrentLogin,
 * clearCurrentLogin or onLoginUpdated runs. The session id is a random UUID made once per process.
 */
package com.lanlavik.mobile

import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanlavik.android.content.get
import com.lanlavik.android.content.set
import com.lanlavik.common.LanlavikCommon
import com.lanlavik.common.domain.interactor.LoginInteractor
import com.lanlavik.common.models.Login
import com.lanlavik.util.orNull
import com.lanlavik.util.toOptional
import java.util.Optional
import java.util.UUID

/**
 * The login is what the web page stores with JSAndroid.setStrings (USER_ID and LANLAVIK_COOKIE), or
 * what the server client sets after a Google sign-in. Read from the running application's
 * preferences on each access.
 */
object MobileLoginInteractor : LoginInteractor {
    private val prefs
        get() = PreferenceManager.getDefaultSharedPreferences(LanlavikCommon.application)
    private var userId: Optional<String>
        get() = prefs.get("KEY_USER_ID")
        set(value) = prefs.set("KEY_USER_ID", value)
    private var email: Optional<String>
        get() = prefs.get("KEY_USER_EMAIL")
        set(value) = prefs.set("KEY_USER_EMAIL", value)
    private var cookie: Optional<String>
        get() = prefs.get("KEY_LANLAVIK_COOKIE")
        set(value) = prefs.set("KEY_LANLAVIK_COOKIE", value)
    private val sessionId = UUID.randomUUID().toString()
    /**
     * This is seeded when the object is first touched, which reads the preferences, so the
     * application must already be set by then.
     */
    private val state = MutableLiveData(currentState())

    val loginState: LiveData<LoginState>
        get() = state

    override fun isLoggedIn() = getCurrentLogin() != null

    override fun getCurrentLogin(): Login? {
        // A missing or empty user id or cookie counts as logged out, while the email may be
        // absent. For example, id "u1" with cookie "" gives null.
        val id = userId.orNull()?.takeIf { it.isNotEmpty() } ?: return null
        val session = cookie.orNull()?.takeIf { it.isNotEmpty() } ?: return null
        return Login(id, email.orNull(), session, false)
    }

    override fun setCurrentLogin(login: Login) {
        userId = login.userId.toOptional()
        email = login.email.toOptional()
        cookie = login.cookie.toOptional()
        onLoginUpdated()
    }

    override fun clearCurrentLogin() {
        userId = Optional.empty()
        email = Optional.empty()
        cookie = Optional.empty()
        onLoginUpdated()
    }

    override fun getSessionId() = sessionId

    /**
     * Reads the stored login again and publishes its state.
     */
    fun onLoginUpdated() {
        // This uses postValue, so it may be called off the main thread, and observers see only the
        // latest of several quick posts.
        state.postValue(currentState())
    }

    private fun currentState() = if (isLoggedIn()) LoginState.LoggedIn else LoginState.LoggedOut
}
