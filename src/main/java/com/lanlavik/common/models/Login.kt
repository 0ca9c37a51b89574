package com.lanlavik.common.models

/**
 * A login to the heart server: the account, and the session cookie that authorises its calls.
 */
data class Login(val userId: String, val email: String?, val cookie: String, val isNewUser: Boolean)
