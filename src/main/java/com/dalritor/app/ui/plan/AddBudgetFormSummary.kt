/*
 * Shows the amount left in the budget and what that allows per day over the chosen duration, both
 * formatted with the view model's app settings.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal
import java.math.RoundingMode

@Composable
internal fun ColumnScope.AddBudgetFormSummary(
    remaining: BigDecimal,
    viewModel: FinanceViewModel,
    durationDaysState: MutableIntState,
) {
        // The division keeps 2 decimals with half-up rounding, so 1000 over 6 days gives 166.67. A
        // duration of 0 would throw ArithmeticException.
        val perDay = remaining.divide(BigDecimal(durationDaysState.intValue), 2, RoundingMode.HALF_UP)
        FormLabeledRow("В день (сейчас)", formatMoney(perDay, viewModel.appSettings), MaterialTheme.colorScheme.primary)
        FormLabeledRow("Останется", formatMoney(remaining, viewModel.appSettings))
}
