package com.lanlavik.rxjava

import com.lanlavik.common.TypeMapper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Un [Subject] non-thread-safe que mantiene un valor, similar en comportamiento a [BehaviorSubject], pero:
 * 1. Mantiene siempre un valor.
 * 2. Es siempre infinito: [onError] y [onComplete] no están soportados.
 * 3. Define un funcionamiento personalizado al actualizar el valor [onNext]; los suscriptores reciben los valores
 *    de su [sourceObservable].
 *
 * [createWith] y [create] son simplemente helper functions para los casos en los que la fuente del [Observable] es
 * el propio valor almacenado.
 */
class BallisticSubject<T : Any> private constructor(initialValue: T,
                                                      private val sourceObservable: Observable<T>,
                                                      private val sourceUpdater: (newValue: T) -> Unit) : Subject<T>() {

    /**
     * Subscribers get the latest value from this subject as soon as they subscribe. It is created
     * with a value, so it holds one from the start.
     */
    private val valueSubject = BehaviorSubject.createDefault<T>(initialValue)
    private var currentValue: T = initialValue

    init {
        // This is the only path into valueSubject. The source stays subscribed for the whole life
        // of this subject.
        sourceObservable
            .doOnNext { newValue -> currentValue = newValue }
            .subscribe(valueSubject)
    }

    val value: T?
        get() = valueSubject.value

    /**
     * Nothing is pushed here. Subscribers see a value only when sourceObservable emits it.
     */
    override fun onNext(t: T) {
        sourceUpdater(t)
    }

    fun onNext(updater: (currentValue: T)->T) {
        // The updater receives the latest value. Its result goes through sourceUpdater like any
        // other onNext.
        value?.let { onNext(updater(it)) }
    }

    override fun subscribeActual(observer: Observer<in T>) {
        valueSubject.subscribe(observer)
    }

    override fun onSubscribe(d: Disposable) = valueSubject.onSubscribe(d)

    /**
     * Subscribing this subject to an observable that fails or completes throws here.
     */
    override fun onError(e: Throwable) {
        throw NotImplementedError("Unsupported operation")
    }

    override fun onComplete() {
        throw NotImplementedError("Unsupported operation")
    }

    override fun hasObservers() = valueSubject.hasObservers()

    override fun hasThrowable() = valueSubject.hasThrowable()

    override fun hasComplete() = valueSubject.hasComplete()

    override fun getThrowable(): Throwable? = valueSubject.throwable

    /**
     * Crea una BehaviorObservable a partir de una ballistic observable, aplicando [mapper] al valor actual y a cada
     * valor emitido.
     */
    fun <S: Any> mapBehavior(mapper: (value: T)->S): BehaviorObservable<S> {
        return BehaviorObservable(mapper(value!!), map(mapper))
    }

    fun <S: Any> mapBallistic(typeMapper: TypeMapper<T, S>) =
        mapBallistic(typeMapper.mapper, typeMapper.reverser)

    fun <S: Any> mapBallistic(mapper: (valueT: T)->S, reverser: (valueS: S)->T): BallisticSubject<S> =
        BallisticSubject(mapper(value!!), sourceObservable.map { mapper(it) }) { onNext(reverser(it)) }

    companion object {

        fun <T: Any> createWith(initialValue: T): BallisticSubject<T> {
            // This captured local is the only storage for the value.
            var value = initialValue
            return create({ value }, { value = it })
        }

        fun <T: Any> create(getter: ()->T, setter: (item: T)->Unit): BallisticSubject<T> {
            val initialValue = getter()
            val propertyObservable = BehaviorSubject.createDefault(initialValue)
            return BallisticSubject(initialValue, propertyObservable) { item ->
                setter(item)
                // The getter is read again after the setter, so subscribers see what the getter
                // returns, not the raw item.
                propertyObservable.onNext(getter())
            }
        }

    }


}
