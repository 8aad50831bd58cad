package com.dalritor.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.ceil

object SavingsCalculator {

    /**
     * Сколько в месяц нужно откладывать, чтобы достичь `target` из `saved`.
     *
     * Приоритет:
     * 1. Если заданы targetDate и положительный monthly — берётся monthly, дата рассчитывается.
     * 2. Если задан только targetDate — months = ceil(дней / 30), monthly = remaining / months.
     * 3. Если задан только положительный monthly — рассчитывается дата.
     * 4. Если ничего нет или цель достигнута — null.
     */
    fun plan(
        target: BigDecimal,
        saved: BigDecimal,
        targetDateMillis: Long?,
        monthly: BigDecimal?,
    ): SavingsPlan? {
        val remaining = (target - saved).max(BigDecimal.ZERO)
        // `remaining` is never negative, so a reached or exceeded target returns null before any
        // date maths.
        if (remaining.signum() <= 0) return null
        val today = DateUtils.startOfDay()

        // Оба заданы — приоритет у месячной суммы
        if (targetDateMillis != null && monthly != null && monthly.signum() > 0) {
            // Rounded up, e.g. 1000 / 300 = 3.33 gives 4 months. When `monthly` is positive the
            // target date is ignored.
            val months = ceil(remaining.divide(monthly, 10, RoundingMode.HALF_UP).toDouble()).toInt()
                .coerceAtLeast(1)
            val projected = DateUtils.addMonths(today, months)
            return SavingsPlan(monthly, months, projected, remaining)
        }

        // Только дата — считаем месячные
        if (targetDateMillis != null) {
            // A past or same-day date counts as 1 day, giving 1 month and the whole remainder. 45
            // days gives ceil(1.5) = 2 months. The returned date is the given one, not recomputed.
            val months = ceil(DateUtils.daysBetween(today, targetDateMillis).coerceAtLeast(1) / 30.0).toInt()
                .coerceAtLeast(1)
            val monthlyNeeded = remaining.divide(BigDecimal(months), 10, RoundingMode.HALF_UP)
            return SavingsPlan(monthlyNeeded, months, targetDateMillis, remaining)
        }

        // Только месячные — считаем дату
        if (monthly != null && monthly.signum() > 0) {
            val months = ceil(remaining.divide(monthly, 10, RoundingMode.HALF_UP).toDouble()).toInt()
                .coerceAtLeast(1)
            val projected = DateUtils.addMonths(today, months)
            return SavingsPlan(monthly, months, projected, remaining)
        }

        // Also reached when `monthly` is zero or negative and there is no date.
        return null
    }
}
