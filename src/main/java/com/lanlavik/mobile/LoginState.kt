package com.lanlavik.mobile

/**
 * Whether the app holds a login to the heart server.
 */
sealed class LoginState {
    object LoggedIn : LoginState()

    object LoggedOut : LoginState()
}
