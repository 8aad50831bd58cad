/*
 * Immutable spending entry with a millisecond date and creation time, where budgetCategory is its
 * only nullable field.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class SpendingRecord(
    val id: String,
    val title: String,
    val amount: BigDecimal,
    val dateMillis: Long,
    val category: String,
    val budgetCategory: String?,
    val isPlanned: Boolean,
    val note: String,
    val createdAtMillis: Long
)
