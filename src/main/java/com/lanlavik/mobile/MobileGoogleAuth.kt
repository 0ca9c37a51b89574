/*
 * Wraps Google Sign-In so the user can grant read access to heart rate, step, activity and sleep
 * data, and exposes the sign-in intent, sign-out and last signed-in account. Each call builds a
 * fresh client from the same options, so no client is kept between calls. When the singleton is
 * first touched, its init block subscribes to the login state, so a logged-out state also signs
 * the user out of Google.
 */
package com.lanlavik.mobile

import android.content.Context
import android.content.Intent

import com.lanlavik.common.LanlavikCommon.application
import com.lanlavik.common.domain.interactor.InteractorFactory
import com.lanlavik.logging.Logger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.tasks.Task

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

private const val LOG_TAG = "MobileGoogleAuth"

object MobileGoogleAuth {

    /**
     * Attached as an extension to every sign-in request, so adding a data type here changes what
     * the user is asked to grant.
     */
    val fitnessOptions: FitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_SLEEP_SEGMENT, FitnessOptions.ACCESS_READ)
            .build()

    init {
        // Launched on the main scope because LiveData's observeForever must be called on the main
        // thread; the observer fires on every emitted LoggedOut state.
        MainScope().launch {
            MobileLoginInteractor.loginState.observeForever { loginState ->
                if (loginState is LoginState.LoggedOut) {
                    // being logged out of syncing triggers Google logout
                    Logger.v(LOG_TAG, "Automatically signing out of Google")
                    // Uses the application context because no caller context exists here; the
                    // returned Task is ignored.
                    signOut(application)
                }
            }
        }
    }

    fun getSignInIntent(context: Context): Intent {
        return buildClient(context).signInIntent
    }

    fun signOut(context: Context): Task<Void> {
        return buildClient(context).signOut()
    }

    fun getLastSignIn(context: Context): GoogleSignInAccount? {
        // Returns null when no account has signed in on this device.
        return GoogleSignIn.getLastSignedInAccount(context)
    }

    private fun buildClient(context: Context): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder()
                .requestEmail()
                .requestServerAuthCode(InteractorFactory.configUseCase.googleWebClientId)
                .requestScopes(Fitness.SCOPE_ACTIVITY_READ, Fitness.SCOPE_BODY_READ)
                .addExtension(fitnessOptions)
                .build()
        return GoogleSignIn.getClient(context, options)
    }
}
