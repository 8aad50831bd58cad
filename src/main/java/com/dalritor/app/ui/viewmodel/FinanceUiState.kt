/*
 * Gathers the income, expense, installment, budget, one-time, goal, shopping and spending lists,
 * the computed summaries, the calendar view and the sync flags into one immutable value that can
 * be replaced as a whole through copy.
 */
package com.dalritor.app.ui.viewmodel

import com.dalritor.app.domain.AnalyticsEngine
import com.dalritor.app.domain.BudgetSnapshot
import com.dalritor.app.domain.CalendarEvent
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.domain.PeriodSummary
import com.dalritor.app.domain.SavingsGoal
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingRecord
import com.dalritor.app.domain.WeekPulseSummary

/**
 * Every property has a default, so FinanceUiState() is a valid empty state. The three summaries
 * stay null until they are supplied. The calendarMonthMillis default is evaluated at each
 * construction, so an instance built in a new month starts at that month, while copy() keeps the
 * current value.
 */
data class FinanceUiState(
    val incomes: List<Income> = emptyList(),
    val expenses: List<FixedExpense> = emptyList(),
    val installments: List<InstallmentPlan> = emptyList(),
    val budgets: List<FlexibleBudget> = emptyList(),
    val oneTime: List<OneTimeTransaction> = emptyList(),
    val goals: List<SavingsGoal> = emptyList(),
    val shopping: List<ShoppingItem> = emptyList(),
    val spending: List<SpendingRecord> = emptyList(),
    val snapshot: BudgetSnapshot? = null,
    val periodSummary: PeriodSummary? = null,
    val weekPulse: WeekPulseSummary? = null,
    val overviewPeriod: AnalyticsEngine.Period = AnalyticsEngine.Period.MONTH,
    val calendarMonthMillis: Long = DateUtils.startOfMonth(DateUtils.nowMillis()),
    val calendarEvents: List<CalendarEvent> = emptyList(),
    val syncStatus: String = "Не подключено",
    val syncError: String? = null,
    val isSyncing: Boolean = false
)
