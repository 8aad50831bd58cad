/*
 * Models an installment plan and derives the unpaid remainder, the paid fraction between 0 and 1,
 * and the months left until its end date.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class InstallmentPlan(
    val id: String,
    val title: String,
    val monthlyPayment: BigDecimal,
    val totalAmount: BigDecimal,
    val paidAmount: BigDecimal,
    val startDateMillis: Long,
    val endDateMillis: Long,
    val isActive: Boolean,
    val createdAtMillis: Long,
) {
    val remaining: BigDecimal
        get() = (totalAmount - paidAmount).max(BigDecimal.ZERO)

    val progress: Double
        get() = if (totalAmount.signum() <= 0) 0.0
        else (paidAmount.toDouble() / totalAmount.toDouble()).coerceIn(0.0, 1.0)

    /**
     * Adds one so that the end month itself counts; an end date already past gives a negative
     * difference, which is clamped to zero.
     */
    fun monthsLeft(): Int {
        val today = DateUtils.startOfDay()
        val endDay = DateUtils.startOfDay(endDateMillis)
        val diff = DateUtils.monthsBetween(today, endDay) + 1
        return diff.coerceAtLeast(0)
    }
}
