package com.lanlavik.common

/**
 * A pair of conversions between T and S, each the inverse of the other.
 */
class TypeMapper<T, S>(val mapper: (T) -> S, val reverser: (S) -> T)
