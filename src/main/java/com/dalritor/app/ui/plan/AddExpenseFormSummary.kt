package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dalritor.app.domain.AnalyticsEngine
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel

import java.math.BigDecimal

/**
 * The amount is passed in by the caller, while recurrence is read from state on each call; both
 * rows follow the current values on recomposition.
 */
@Composable
internal fun ColumnScope.AddExpenseFormSummary(
    parsedAmount: BigDecimal,
    viewModel: FinanceViewModel,
    recurrenceState: MutableState<Recurrence>
) {
        // Both rows derive from the same amount and recurrence; only the monthly figure uses the
        // danger color.
        FormLabeledRow("В месяц", formatMoney(AnalyticsEngine.monthlyEquivalent(parsedAmount, recurrenceState.value), viewModel.appSettings), color = DalritorColors.danger)
        FormLabeledRow("В год", formatMoney(AnalyticsEngine.yearlyEquivalent(parsedAmount, recurrenceState.value), viewModel.appSettings))
}
