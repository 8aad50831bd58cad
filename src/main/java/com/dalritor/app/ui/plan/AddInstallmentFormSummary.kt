package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

// Строка с оставшейся суммой рассрочки
@Composable
internal fun ColumnScope.AddInstallmentFormSummary(
    remaining: BigDecimal,
    viewModel: FinanceViewModel
) {
        // The amount is formatted with viewModel.appSettings.
        FormLabeledRow(
            "Осталось",
            formatMoney(remaining, viewModel.appSettings)
        )
}
