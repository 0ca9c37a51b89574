package com.lanlavik.common.domain.interactor

import com.lanlavik.common.models.Login

/**
 * Holds the current login to the heart server.
 */
interface LoginInteractor {
    fun isLoggedIn(): Boolean

    fun getCurrentLogin(): Login?

    fun setCurrentLogin(login: Login)

    fun clearCurrentLogin()

    /**
     * One id for this app process, sent with each event.
     */
    fun getSessionId(): String
}
