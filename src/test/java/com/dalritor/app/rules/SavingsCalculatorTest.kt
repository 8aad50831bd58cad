/*
 * Covers SavingsCalculator.plan, which takes a target, the amount saved, an optional date and an
 * optional monthly amount. It returns the months needed, the monthly sum, the finish date and what
 * remains, or null when there is nothing left to plan.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.SavingsCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SavingsCalculatorTest {
    private val today = DateUtils.startOfDay()

    @Test
    fun monthlyAmountWinsOverDateAndRoundsMonthsUp() {
        // 1000 remains, and at 300 a month that takes 3.33 months, rounded up to 4. The 400-day
        // date is ignored and the finish is four months from today.
        val plan = SavingsCalculator.plan(money("1500"), money("500"), DateUtils.addDays(today, 400), money("300"))!!

        assertEquals(4, plan.monthsNeeded)
        assertMoney("300", plan.monthlyNeeded)
        assertEquals(DateUtils.addMonths(today, 4), plan.targetDateMillis)
        assertMoney("1000", plan.remaining)
    }

    @Test
    fun dateOnlySplitsRemainderOverThirtyDayMonthsRoundedUp() {
        val target = DateUtils.addDays(today, 45)
        // 45 days over 30-day months is 1.5, rounded up to 2, so 1000 splits into 500 a month.
        val plan = SavingsCalculator.plan(money("1000"), money("0"), target, null)!!

        assertEquals(2, plan.monthsNeeded)
        assertMoney("500", plan.monthlyNeeded)
        assertEquals(target, plan.targetDateMillis)
    }

    @Test
    fun reachedTargetOrNothingToPlanGivesNoPlan() {
        // 1200 saved already exceeds the 1000 target, and the second call gives neither a date nor
        // a positive monthly amount.
        assertNull(SavingsCalculator.plan(money("1000"), money("1200"), DateUtils.addDays(today, 45), money("100")))
        assertNull(SavingsCalculator.plan(money("1000"), money("0"), null, money("0")))
    }
}
