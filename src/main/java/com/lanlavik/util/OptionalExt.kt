/*
 * Helpers bridging java.util.Optional to and from Kotlin nullable values.
 */
package com.lanlavik.util

import java.util.Optional

inline fun <T : Any?> T.toOptional(): Optional<T & Any> = Optional.ofNullable(this)

fun <T: Any> Optional<T>.isEmpty(): Boolean = !isPresent

/**
 * Calls exactly one branch: ifPresent with the value, otherwise ifEmpty.
 */
fun <T: Any, S: Any?> Optional<T>.fold(ifPresent: (value: T) -> S, ifEmpty: () -> S): S = when {
    isPresent -> ifPresent(get())
    else -> ifEmpty()
}

fun <T: Any> Optional<T>.orNull(): T? = fold({ it }, { null })
