package com.dalritor.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

object ReserveCalculator {

    /**
     * Сколько класть в копилку в месяц, чтобы к `nextPayment` уже лежала полная сумма.
     * MONTHLY — просто `amount`. Прочее — `amount / max(monthsRemaining, 1)`;
     * если ближайший платёж в пределах двух лет не найден — `amount / 12`.
     */
    fun suggestedMonthly(expense: FixedExpense): BigDecimal {
        // A monthly expense is due every month, so the whole amount is set aside each month.
        if (expense.recurrence == Recurrence.MONTHLY) return expense.amount
        val now = DateUtils.startOfDay()
        val nextPayment = RecurrenceEngine.occurrenceDates(
            recurrence = expense.recurrence,
            dayOfMonth = expense.dayOfMonth,
            anchorDateMillis = expense.anchorDateMillis,
            fromMillis = now,
            toMillis = DateUtils.addYears(now, 2),
        ).firstOrNull() ?: return expense.amount.divide(BigDecimal(12), 10, RoundingMode.HALF_UP)
        // At least 1, so a payment due this month (0 months away) takes the full amount instead of
        // dividing by zero.
        val months = DateUtils.monthsBetween(now, nextPayment).coerceAtLeast(1)
        return expense.amount.divide(BigDecimal(months), 10, RoundingMode.HALF_UP)
    }
}
