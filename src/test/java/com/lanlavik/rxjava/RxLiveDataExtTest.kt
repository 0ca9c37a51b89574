/*
 * Checks the RxJava-to-LiveData extensions. Singles and subjects feed toLiveData, and toLiveState
 * takes an initial or fallback value, including on a toBehavior default. Emissions arrive after
 * settle, and disposing the CompositeDisposable stops later updates. A toLiveEvent value goes to
 * observers present when it is emitted and is not replayed to later ones.
 */
package com.lanlavik.rxjava

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.lanlavik.AppTest
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RxLiveDataExtTest : AppTest() {
    @Test
    fun rxSourcesFeedLiveDataStatesAndEvents() {
        val d = CompositeDisposable()
        val single = Single.just(1).toLiveData(d)
        val source = BehaviorSubject.createDefault(2)
        val data = source.toLiveData(d)
        val events = PublishSubject.create<Int>()
        val state = events.toBehavior(4).toLiveState(d)
        val unset = events.toLiveState(null, d)
        val failed = Observable.error<Int>(Exception()).toLiveState(8, d)
        // Before any event the behavior's default 4 is already the state, while the null initial
        // stays null.
        assertEquals(4, state.value)
        assertNull(unset.value)
        events.onNext(5)
        settle(1)
        // Both states built on events get 5, and the errored source ends on its value 8.
        assertEquals(listOf(1, 2, 5, 5, 8), listOf(single, data, state, unset, failed).map { it.value })
        d.dispose()
        source.onNext(9)
        settle(1)
        // After dispose, 9 is not delivered and data keeps 2.
        assertEquals(2, data.value)

        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val eventSource = PublishSubject.create<String>()
        val event = eventSource.toLiveEvent()
        val got = mutableListOf<String>()
        event.observe(owner) { got += "first:$it" }
        eventSource.onNext("e")
        settle(1)
        event.observe(owner) { got += "late:$it" }
        settle(1)
        // The observer added after the emission does not receive "e".
        assertEquals(listOf("first:e"), got)
    }
}
