/*
 * Checks the SharedPreferences get and set extensions, both through FitSPAO and
 * MobileLoginInteractor and directly. Values round-trip by type, an empty Optional removes the key
 * and an unsupported type throws. Property delegates and a behavior subject read and write the
 * same keys.
 */
package com.lanlavik.android.content

import android.preference.PreferenceManager
import com.lanlavik.AppTest
import com.lanlavik.common.models.Login
import com.lanlavik.mobile.MobileLoginInteractor
import com.lanlavik.mobile.persistence.FitSPAO
import java.util.Optional
import org.junit.Assert.*
import org.junit.Test

class SharedPreferencesExtTest : AppTest() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun fitStateAndLoginRoundTripAndAnEmptyValueRemovesTheKey() {
        assertFalse(FitSPAO.promptedForGoogleFitPermissions)
        FitSPAO.promptedForGoogleFitPermissions = true
        // A negative watermark round-trips like any other value; only null removes the key.
        FitSPAO.beatsWatermark = -1L
        assertTrue(FitSPAO.promptedForGoogleFitPermissions)
        assertEquals(-1L, FitSPAO.beatsWatermark)
        FitSPAO.beatsWatermark = null
        assertNull(FitSPAO.beatsWatermark)
        assertFalse("KEY_FIT_BEATS_WATERMARK" in prefs)

        val login = Login("u1", "sp@example.com", "c1", false)
        MobileLoginInteractor.setCurrentLogin(login)
        assertEquals(login, MobileLoginInteractor.getCurrentLogin())
        MobileLoginInteractor.clearCurrentLogin()
        assertNull(MobileLoginInteractor.getCurrentLogin())
    }

    @Test
    fun otherTypesRoundTripAndAnUnsupportedTypeThrows() {
        prefs.set("f", Optional.of(1.5F))
        prefs.set("i", Optional.of(7))
        // Long arrays are supported and keep their order and sign.
        prefs.set("a", Optional.of(longArrayOf(3, -4)))
        assertEquals(1.5F, prefs.get<Float>("f").get())
        assertEquals(7, prefs.get<Int>("i").get())
        assertArrayEquals(longArrayOf(3, -4), prefs.get<LongArray>("a").get())
        // Double is refused in both directions: the write throws without leaving the key behind,
        // and reading "f" as Double throws even though that key holds a Float.
        assertThrows(UnsupportedOperationException::class.java) { prefs.set("d", Optional.of(1.0)) }
        assertFalse("d" in prefs)
        assertThrows(UnsupportedOperationException::class.java) { prefs.get<Double>("f") }
    }

    @Test
    fun delegatesAndBehaviorSubjectReadAndWriteTheKey() {
        val holder = object {
            // This reads 5 while the key is absent, and the stored value after a write.
            var n by prefs.delegate("n", 5)
            var o by prefs.optionalDelegate<String>("o")
        }
        assertEquals(5, holder.n)
        holder.n = 6
        assertEquals(6, prefs.getInt("n", 0))
        holder.o = Optional.of("v")
        assertEquals("v", prefs.getString("o", null))
        holder.o = Optional.empty()
        assertFalse("o" in prefs)

        val subject = prefs.getBehaviorSubject<String>("s")
        val seen = subject.test()
        subject.onNext(Optional.of("x"))
        assertEquals("x", prefs.getString("s", null))
        subject.onNext(Optional.empty())
        // The subject first emits what is stored, which is empty because "s" was never set, and
        // then each value it is given.
        seen.assertValues(Optional.empty(), Optional.of("x"), Optional.empty())
    }
}
