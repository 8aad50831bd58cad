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
internal class AddIncomeFormSection2(
    private val parsedAmount: BigDecimal,
    private val viewModel: FinanceViewModel,
    private val recurrence: MutableState<Recurrence>,
) {
    @Composable
    operator fun invoke(
        formSection: ColumnScope,
    ) {
        // parsedAmount is fixed when this section is built, but recurrence is read on each
        // recomposition. Both rows follow a periodicity change, and a new amount needs a new
        // instance.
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
}
