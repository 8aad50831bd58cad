/*
 * Defines the Room row for savings_goals; targetDateMillis and plannedMonthly are nullable, so a
 * goal can be stored without a deadline or monthly plan.
 */
package com.dalritor.app.data.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

@Entity(tableName = "savings_goals")
data class SavingsGoalEntity(
    @PrimaryKey val id: String,
    val title: String,
    val targetAmount: BigDecimal,
    val savedAmount: BigDecimal,
    val targetDateMillis: Long?,
    val plannedMonthly: BigDecimal?,
    val createdAtMillis: Long
)
