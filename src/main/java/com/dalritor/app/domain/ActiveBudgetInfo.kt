/*
 * Bundles a budget's values: remaining and daily amounts, days left and progress.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class ActiveBudgetInfo(
    val title: String,
    val category: String,
    val remaining: BigDecimal,
    val dailyLimit: BigDecimal,
    val daysLeft: Int,
    val progress: Double,
)
