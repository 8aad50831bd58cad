/*
 * Immutable result of BudgetCalculator.snapshot, holding the balance, payday, upcoming expenses
 * and budget figures.
 */
package com.dalritor.app.domain

import java.math.BigDecimal

data class BudgetSnapshot(
    val freeBalance: BigDecimal,
    val daysUntilPayday: Int,
    val nextIncomeTitle: String,
    val nextIncomeAmount: BigDecimal,
    val upcomingExpenses: List<UpcomingExpense>,
    val activeBudgets: List<ActiveBudgetInfo>,
    val totalDailyLimit: BigDecimal
)
