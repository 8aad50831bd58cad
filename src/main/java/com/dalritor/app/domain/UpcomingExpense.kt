/*
 * Immutable value pairing an amount and millisecond date with a day count.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class UpcomingExpense(
    val title: String,
    val amount: BigDecimal,
    val dateMillis: Long,
    val daysUntil: Int
)
