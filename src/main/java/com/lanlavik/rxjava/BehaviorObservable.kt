/*
 * Keeps a latest value for a source stream. The source feeds a BehaviorSubject seeded with
 * defaultValue, subscribers attach to that subject and get the current value first, and `value`
 * reads it. Mapping and distinct variants build new instances from the current value plus a
 * derived stream.
 */
package com.lanlavik.rxjava

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.functions.BiPredicate
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Un equivalente a BehaviorSubject, pero no es un sujeto, sino un observable (no se puede someter valores).
 */
class BehaviorObservable<T: Any>(private val defaultValue: T, sourceObservable: Observable<T>) : Observable<T>() {

    private val valueSubject = BehaviorSubject.createDefault<T>(defaultValue)
    private var currentValue: T = defaultValue

    /**
     * The source is subscribed at construction, so items are captured before anyone subscribes; a
     * source error or completion also terminates valueSubject.
     */
    init {
        sourceObservable
            .doOnNext { newValue -> currentValue = newValue }
            .subscribe(valueSubject)
    }

    /**
     * After valueSubject terminates it holds no value, so this falls back to defaultValue.
     */
    val value: T
        get() = valueSubject.value ?: defaultValue

    override fun subscribeActual(observer: Observer<in T>) {
        valueSubject.subscribe(observer)
    }

    fun <S: Any> mapBehavior(mapper: (value: T)->S): BehaviorObservable<S> {
        return BehaviorObservable(mapper(value), map(mapper))
    }

    /**
     * keySelector is used as an equality test: when it returns true, the later item is dropped.
     */
    fun distinctUntilBehaviorChanged(keySelector: ((t1: T, t2: T) -> Boolean)? = null): BehaviorObservable<T> {
        val sourceObservable = keySelector?.let {
            valueSubject.distinctUntilChanged(BiPredicate<T, T> { t1, t2 -> keySelector(t1, t2) })
        } ?: valueSubject.distinctUntilChanged()
        return BehaviorObservable(value, sourceObservable)
    }

}

fun <T: Any> Observable<T>.toBehavior(defaultValue: T): BehaviorObservable<T> {
    return BehaviorObservable(defaultValue, this)
}

/**
 * Filtering runs after defaulting, so defaultValue is the first item compared.
 */
fun <T: Any> Observable<T>.toDistinctBehavior(defaultValue: T, keySelector: ((t1: T, t2: T) -> Boolean)? = null): BehaviorObservable<T> {
    return toBehavior(defaultValue).distinctUntilBehaviorChanged(keySelector)
}

fun <T: Any> BallisticSubject<T>.toBehavior(): BehaviorObservable<T> {
    return BehaviorObservable(value!!, this)
}

fun <T: Any> BallisticSubject<T>.toDistinctBehavior(keySelector: ((t1: T, t2: T) -> Boolean)? = null): BehaviorObservable<T> {
    return toBehavior().distinctUntilBehaviorChanged(keySelector)
}
