/*
 * Holds one week's spending totals next to the amount planned from budgets, and derives a progress
 * ratio from them.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class WeekPulseSummary(
    val spentTotal: BigDecimal,
    val spentInstallments: BigDecimal,
    val spentDaily: BigDecimal,
    val plannedFromBudgets: BigDecimal,
) {
    /**
     * Divides only daily spending by the plan, so 50 spent against 200 planned gives 0.25; the
     * ratio is not capped and passes 1.0 once spending exceeds the plan.
     */
    val progress: Double
        get() = if (plannedFromBudgets.signum() <= 0) {
            // A zero or negative plan returns 0.0 instead of dividing by it.
            0.0
        } else {
            spentDaily.toDouble() / plannedFromBudgets.toDouble()
        }
}
