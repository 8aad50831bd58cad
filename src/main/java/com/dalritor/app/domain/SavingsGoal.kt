/*
 * Holds one savings goal with a derived remaining amount and fractional progress.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class SavingsGoal(
    val id: String,
    val title: String,
    val targetAmount: BigDecimal,
    val savedAmount: BigDecimal,
    val targetDateMillis: Long?,
    val plannedMonthly: BigDecimal?,
    val createdAtMillis: Long,
) {
    val remaining: BigDecimal get() = (targetAmount - savedAmount).max(BigDecimal.ZERO)
    /**
     * A zero or negative target gives progress 0; otherwise 150 saved of 100 clamps to 1.0.
     */
    val progress: Double get() = if (targetAmount.signum() <= 0) 0.0
        else (savedAmount.toDouble() / targetAmount.toDouble()).coerceIn(0.0, 1.0)
}
