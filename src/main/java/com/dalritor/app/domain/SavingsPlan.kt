/*
 * Immutable value grouping a monthly amount, a month count, a millisecond target date and a
 * remaining amount.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class SavingsPlan(
    val monthlyNeeded: BigDecimal,
    val monthsNeeded: Int,
    val targetDateMillis: Long,
    val remaining: BigDecimal
)
