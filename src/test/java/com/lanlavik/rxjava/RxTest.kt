/*
 * Tests the reactive helpers by their emitted values: a subject whose value lives in an outside
 * getter and setter, behavior views of a plain subject, deduplication by equality or by a
 * selector, and the maximum across labelled sources.
 */
package com.lanlavik.rxjava

import com.lanlavik.common.TypeMapper
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RxTest {
    @Test
    fun ballisticSubjectEmitsWhatItsSourceHoldsAndMapsBothWays() {
        var stored = 1
        // The setter caps at 10, so the subject emits what the source holds after a write: 1, then
        // 20 stored as 10, then 10 again, then the function turns 10 into 7.
        val subject = BallisticSubject.create({ stored }, { stored = minOf(it, 10) })
        val seen = subject.test()
        val distinct = subject.toDistinctBehavior().test()
        subject.onNext(20)
        subject.onNext(10)
        subject.onNext { it - 3 }
        seen.assertValues(1, 10, 10, 7)
        distinct.assertValues(1, 10, 7)
        assertEquals(14, subject.mapBehavior { it * 2 }.value)

        val text = subject.mapBallistic(TypeMapper<Int, String>({ "$it" }, { it.toInt() }))
        text.onNext("4")
        assertEquals(4, stored)
        assertEquals("4", text.value)
        assertEquals(4, subject.value)
        assertEquals("b", BallisticSubject.createWith("a").apply { onNext("b") }.value)
        assertThrows(NotImplementedError::class.java) { subject.onError(Exception()) }
        assertThrows(NotImplementedError::class.java) { subject.onComplete() }
    }

    @Test
    fun behaviorObservableHoldsTheLatestAndDropsWhatTheSelectorCallsEqual() {
        val source = PublishSubject.create<Int>()
        val behavior = source.toBehavior(0)
        // The selector treats values in the same tens as equal, so 5 matches 0 and 15 matches 12,
        // and only 12 and 3 get through.
        val distinct = source.toDistinctBehavior(0) { a, b -> a / 10 == b / 10 }.test()
        assertEquals(0, behavior.value)
        listOf(5, 12, 15, 3).forEach(source::onNext)
        assertEquals(3, behavior.value)
        assertEquals(6, behavior.mapBehavior { it * 2 }.value)
        distinct.assertValues(0, 12, 3)
    }

    @Test
    fun switchMaxGivesTheMaximumsPairTheEarliestOnATie() {
        val a = BehaviorSubject.createDefault(3)
        val b = PublishSubject.create<Int>()
        val seen = listOf("a" to a, "b" to b).switchMax { it }.test()
        // Nothing comes out while b has no value, even though a holds 3. Then b's 5 beats 3, a's 5
        // ties and the earlier pair wins.
        seen.assertNoValues()
        b.onNext(5)
        a.onNext(5)
        a.onNext(7)
        seen.assertValues("b" to 5, "a" to 5, "a" to 7)
    }
}
