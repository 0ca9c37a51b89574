/*
 * Bridges RxJava sources into lifecycle holders: each function creates a holder, subscribes the
 * source so every item is posted into it, and returns the holder at once. An error is only logged,
 * so the holder keeps its last value.
 */
package com.lanlavik.rxjava

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lanlavik.android.lifecycle.LiveEvent
import com.lanlavik.android.lifecycle.LiveEventSubject
import com.lanlavik.android.lifecycle.LiveState
import com.lanlavik.android.lifecycle.LiveStateSubject
import com.lanlavik.logging.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable

private const val LOG_TAG = "RxLiveDataExt"

/**
 * Uses postValue so an item emitted on any thread is handed to the main thread; a Single posts at
 * most one value.
 */
fun <T : Any> Single<T>.toLiveData(compositeDisposable: CompositeDisposable): LiveData<T> {
    val subject = MutableLiveData<T>()

    // Adding to the composite lets the caller end the subscription by disposing or clearing it.
    compositeDisposable.add(subscribe({ subject.postValue(it) }, {
        Logger.exception(LOG_TAG, "LiveData subscription error", it)
    }))

    return subject
}

fun <T : Any> Observable<T>.toLiveData(compositeDisposable: CompositeDisposable): LiveData<T> {
    val subject = MutableLiveData<T>()

    compositeDisposable.add(subscribe({ subject.postValue(it) }, {
        Logger.exception(LOG_TAG, "LiveData subscription error", it)
    }))

    return subject
}

/**
 * Seeds the state with the source's current value.
 */
fun <T : Any> BehaviorObservable<T>.toLiveState(disposable: CompositeDisposable): LiveState<T> = toLiveState(
        value, disposable
)

/**
 * initial may be null, so the state can start without a value.
 */
fun <T : Any> Observable<T>.toLiveState(initial: T?, disposable: CompositeDisposable): LiveState<T> {
    val subject = LiveStateSubject<T>(initial)

    disposable.add(subscribe({ subject.postValue(it) }, {
        Logger.exception(LOG_TAG, "LiveState subscription error", it)
    }))

    return subject
}

// The subscription is not tracked by any disposable; it lives as long as the source emits.
fun <T : Any> Observable<T>.toLiveEvent(): LiveEvent<T> {
    val subject = LiveEventSubject<T>()

    subscribe({ subject.postEvent(it) }, {
        Logger.exception(LOG_TAG, "LiveEvent subscription error", it)
    })

    return subject
}
