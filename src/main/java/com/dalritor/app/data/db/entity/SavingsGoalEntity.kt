package com.dalritor.app.data.db.entity

import java.math.BigDecimal

/**
 * Target date and planned monthly amount are each nullable, so a goal may have either, both or
 * neither.
 */
data class SavingsGoalEntity(
    val id: String,
    val title: String,
    val targetAmount: BigDecimal,
    val savedAmount: BigDecimal,
    val targetDateMillis: Long?,
    val plannedMonthly: BigDecimal?,
    val createdAtMillis: Long
)
