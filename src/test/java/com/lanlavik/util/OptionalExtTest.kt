/*
 * Checks that toOptional turns null into empty, that fold runs the first lambda on a value and the
 * second on empty, and that orNull undoes it.
 */
package com.lanlavik.util

import org.junit.Assert.*
import org.junit.Test

class OptionalExtTest {
    @Test
    fun nullGivesEmptyAndFoldTakesTheMatchingBranch() {
        val none = (null as String?).toOptional()
        val some = "x".toOptional()
        assertEquals("empty", none.fold({ it }, { "empty" }))
        assertEquals("x!", some.fold({ "$it!" }, { "empty" }))
        assertNull(none.orNull())
        assertEquals("x", some.orNull())
    }
}
