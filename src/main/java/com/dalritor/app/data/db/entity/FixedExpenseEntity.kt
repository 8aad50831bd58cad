package com.dalritor.app.data.db.entity

import java.math.BigDecimal

/**
 * Every field is non-null except monthlyReserveAmount; amounts are BigDecimal, so decimal values
 * stay exact.
 */
data class FixedExpenseEntity(
    val id: String,
    val title: String,
    val amount: BigDecimal,
    val dayOfMonth: Int,
    val category: String,
    val recurrenceRaw: String,
    val anchorDateMillis: Long,
    val isActive: Boolean,
    val monthlyReserveEnabled: Boolean,
    val monthlyReserveAmount: BigDecimal?,
    val reservedAmount: BigDecimal,
    val createdAtMillis: Long,
)
