/*
 * Holds a single dated income or expense entry with its amount, category and note.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class OneTimeTransaction(
    val id: String,
    val title: String,
    val amount: BigDecimal,
    val dateMillis: Long,
    val isIncome: Boolean,
    val category: String,
    val note: String,
    val createdAtMillis: Long,
)
