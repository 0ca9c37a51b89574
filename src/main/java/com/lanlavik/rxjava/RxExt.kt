package com.lanlavik.rxjava

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * This returns false when the composite is already disposed. In that case this disposable is
 * disposed at once.
 */
fun Disposable.addTo(compositeDisposable: CompositeDisposable) = compositeDisposable.add(this)

/**
 * Crea un [Observable] que devuelve el [Pair] [T] -> [S] para el candidato que posee el máximo en paralelo de todos los [Observable]
 * posibles. En realidad lo que define es el máximo instantáneo de un conjunto.
 */
fun <T: Any, S: Any, C: Comparable<C>> List<Pair<T, Observable<S>>>.switchMax(selector: (S)->C): Observable<Pair<T, S>> {
    return this.map { (input, observable) ->
        observable.map { Pair(input, it) }
    }.let { observables ->
        Observable.combineLatest(observables) {
            // combineLatest passes the items as an untyped array, so they are cast back here.
            it.map { pair -> pair as Pair<T, S> }
                .let { outputPairs ->
                    val maxOutputPair = outputPairs
                        .map { it.second }
                        .maxByOrNull(selector)
                    // When several values tie for the maximum, the earliest pair in list order
                    // wins. Nothing is emitted until every observable has emitted once.
                    outputPairs.first { it.second == maxOutputPair }
                }
        }
    }
}
