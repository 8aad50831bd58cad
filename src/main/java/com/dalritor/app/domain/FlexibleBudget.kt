/*
 * Models a spending budget over a date range, giving the unspent amount floored at zero and
 * whether a reference time falls inside the range.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class FlexibleBudget(
    val id: String,
    val title: String,
    val totalAmount: BigDecimal,
    val spentAmount: BigDecimal,
    val startDateMillis: Long,
    val endDateMillis: Long,
    val category: String,
    val createdAtMillis: Long
) {
    val remaining: BigDecimal get() = (totalAmount - spentAmount).max(BigDecimal.ZERO)

    fun isActive(referenceMillis: Long = DateUtils.nowMillis()): Boolean {
        // All three times are cut to start of day, so the end date counts as a whole day.
        val today = DateUtils.startOfDay(referenceMillis)
        val start = DateUtils.startOfDay(startDateMillis)
        val end = DateUtils.startOfDay(endDateMillis)
        return start <= today && today <= end
    }
}
