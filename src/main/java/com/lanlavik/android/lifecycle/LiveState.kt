package com.lanlavik.android.lifecycle

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A state: LiveData whose latest value every new observer receives.
 */
abstract class LiveState<T> : LiveData<T>()

/**
 * A [LiveState] fed from code: [postValue] may be called from any thread. A null initial leaves it
 * without a value until the first post.
 */
class LiveStateSubject<T>(initial: T?) : LiveState<T>() {
    init {
        if (initial != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) value = initial else postValue(initial)
        }
    }

    public override fun postValue(value: T) = super.postValue(value)
}

/**
 * Events: each posted value reaches the observers once; one that subscribes later does not get it.
 */
abstract class LiveEvent<T> : LiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { if (pending.compareAndSet(true, false)) observer.onChanged(it) }
    }

    protected fun post(value: T) {
        pending.set(true)
        postValue(value)
    }
}

class LiveEventSubject<T> : LiveEvent<T>() {
    fun postEvent(value: T) = post(value)
}
