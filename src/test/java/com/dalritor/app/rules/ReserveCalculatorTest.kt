/*
 * Checks ReserveCalculator.suggestedMonthly, the amount to set aside each month for a fixed
 * expense. A monthly rule reserves the full amount, and rarer rules spread it over the whole
 * months before the next payment. A payment due this month takes the whole amount, and one more
 * than two years away falls back to a twelfth.
 */
package com.dalritor.app.rules

import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.domain.ReserveCalculator
import org.junit.Test

class ReserveCalculatorTest {
    /**
     * Anchors are built from the real current day, so each case must hold on whatever date the
     * tests run.
     */
    private val today = DateUtils.startOfDay()

    private fun expense(recurrence: Recurrence, anchor: Long) = FixedExpense(
        id = "e", title = "Страховка", amount = money("1200"), dayOfMonth = 1,
        recurrenceRaw = recurrence.rawValue, anchorDateMillis = anchor, isActive = true, createdAtMillis = 0L,
    )

    @Test
    fun monthlyExpenseSetsAsideItsWholeAmount() {
        assertMoney("1200", ReserveCalculator.suggestedMonthly(expense(Recurrence.MONTHLY, today)))
    }

    @Test
    fun rareExpenseIsSpreadOverTheMonthsUntilItsNextPayment() {
        // Two days past three months ahead, so three whole months lie between whatever today is.
        val anchor = DateUtils.addDays(DateUtils.addMonths(today, 3), 2)
        // 1200 spread over three whole months gives 400.
        assertMoney("400", ReserveCalculator.suggestedMonthly(expense(Recurrence.YEARLY, anchor)))
    }

    @Test
    fun paymentDueThisMonthTakesTheWholeAmount() {
        assertMoney("1200", ReserveCalculator.suggestedMonthly(expense(Recurrence.EVERY_6_MONTHS, today)))
    }

    @Test
    fun noPaymentWithinTwoYearsFallsBackToATwelfth() {
        val anchor = DateUtils.addYears(today, 3)
        // 1200 / 12 = 100.
        assertMoney("100", ReserveCalculator.suggestedMonthly(expense(Recurrence.EVERY_2_YEARS, anchor)))
    }
}
