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
 * The amount is fixed per instance, while recurrence is read from state on each call, so a changed
 * amount needs a new instance.
 */
internal class AddExpenseFormSummary(
    private val parsedAmount: BigDecimal,
    private val viewModel: FinanceViewModel,
    private val recurrenceState: MutableState<Recurrence>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(formSection: ColumnScope) {
        // Both rows derive from the same amount and recurrence; only the monthly figure uses the
        // danger color.
        FormLabeledRow("В месяц", formatMoney(AnalyticsEngine.monthlyEquivalent(parsedAmount, recurrenceState.value), viewModel.appSettings), color = DalritorColors.danger)
        FormLabeledRow("В год", formatMoney(AnalyticsEngine.yearlyEquivalent(parsedAmount, recurrenceState.value), viewModel.appSettings))
    }
}
