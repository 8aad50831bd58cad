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

/** Derived monthly / yearly equivalents. */
@Composable
internal fun ColumnScope.AddIncomeFormSummary(
    parsedAmount: BigDecimal,
    viewModel: FinanceViewModel,
    recurrence: MutableState<Recurrence>,
) {
        // parsedAmount is passed in by the caller and recurrence is read on each recomposition, so
        // both rows follow an amount or periodicity change.
        FormLabeledRow(
            label = "В месяц",
            value = formatMoney(
                AnalyticsEngine.monthlyEquivalent(parsedAmount, recurrence.value),
                viewModel.appSettings,
            ),
            color = DalritorColors.success,
        )
        FormLabeledRow(
            label = "В год",
            value = formatMoney(
                AnalyticsEngine.yearlyEquivalent(parsedAmount, recurrence.value),
                viewModel.appSettings,
            ),
        )
}
