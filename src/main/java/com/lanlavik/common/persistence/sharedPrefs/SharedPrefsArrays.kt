package com.lanlavik.common.persistence.sharedPrefs

/**
 * A LongArray as stored in SharedPreferences: its values joined by commas.
 */
fun LongArray.toSharedPrefString(): String = joinToString(",")

/**
 * The inverse of [toSharedPrefString]; null or empty gives an empty array.
 */
fun String?.toSharedPrefLongArray(): LongArray =
        if (isNullOrEmpty()) LongArray(0) else split(",").map { it.toLong() }.toLongArray()
