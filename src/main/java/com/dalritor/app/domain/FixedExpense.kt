/*
 * Models a recurring fixed expense with an optional reserve saved toward it; the recurrence is
 * parsed from the stored raw string on every read.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class FixedExpense(
    val id: String,
    val title: String,
    val amount: BigDecimal,
    val dayOfMonth: Int,
    val category: String = "Другое",
    val recurrenceRaw: String = Recurrence.MONTHLY.rawValue,
    val anchorDateMillis: Long,
    val isActive: Boolean,
    val monthlyReserveEnabled: Boolean = false,
    val monthlyReserveAmount: BigDecimal? = null,
    val reservedAmount: BigDecimal = BigDecimal.ZERO,
    val createdAtMillis: Long
) {
    val recurrence: Recurrence get() = Recurrence.fromRaw(recurrenceRaw)
    val reserveRemaining: BigDecimal get() = (amount - reservedAmount).max(BigDecimal.ZERO)
    /**
     * Share already reserved, clamped to 0..1: 40 reserved of 100 gives 0.4 and 150 gives 1.0; an
     * amount of zero or less returns 0.0 before any division.
     */
    val reserveProgress: Double
        get() = if (amount <= BigDecimal.ZERO) 0.0
        else (reservedAmount.toDouble() / amount.toDouble()).coerceIn(0.0, 1.0)
}
