/*
 * Bundles the five finance lists into one list in a fixed order: incomes, fixed expenses,
 * installments, budgets, then one-time transactions.
 */
package com.dalritor.app.ui.viewmodel

import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.OneTimeTransaction

/**
 * Callers read the result by position, so reordering these parameters shifts every index.
 */
internal fun buildUiState(
    incomes: List<Income>,
    expenses: List<FixedExpense>,
    installments: List<InstallmentPlan>,
    budgets: List<FlexibleBudget>,
    oneTime: List<OneTimeTransaction>
) = listOf(incomes, expenses, installments, budgets, oneTime)
