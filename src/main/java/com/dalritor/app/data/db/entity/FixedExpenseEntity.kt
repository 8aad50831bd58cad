/*
 * Room row for a recurring fixed expense, holding its amount, schedule fields, active flag and
 * monthly reserve settings.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * Each row is keyed by the string id, and monthlyReserveAmount is the only column that may be
 * null.
 */
@Entity(tableName = "fixed_expenses")
data class FixedExpenseEntity(
    @PrimaryKey val id: String,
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
