/*
 * Room row for a recurring income, with the same amount, day-of-month, recurrence and anchor
 * fields as a fixed expense.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * Keyed by the string id, with no reserve columns.
 */
@Entity(tableName = "incomes")
data class IncomeEntity(
    @PrimaryKey val id: String,
    val title: String,
    val amount: BigDecimal,
    val dayOfMonth: Int,
    val category: String,
    val recurrenceRaw: String,
    val anchorDateMillis: Long,
    val isActive: Boolean,
    val createdAtMillis: Long,
)
