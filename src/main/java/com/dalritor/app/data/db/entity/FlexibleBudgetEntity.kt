/*
 * Room row for a budget that holds a total and a spent amount over a start and end time in
 * milliseconds.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * Rows are keyed by the string id.
 */
@Entity(tableName = "budgets")
data class FlexibleBudgetEntity(
    @PrimaryKey val id: String,
    val title: String,
    val totalAmount: BigDecimal,
    val spentAmount: BigDecimal,
    val startDateMillis: Long,
    val endDateMillis: Long,
    val category: String,
    val createdAtMillis: Long,
)
