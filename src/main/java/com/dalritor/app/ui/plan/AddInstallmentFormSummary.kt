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
    remaining: BigDecimal?,
    viewModel: FinanceViewModel
) {
        // This block may only be composed when remaining is non-null, because the !! throws
        // NullPointerException otherwise. The amount is formatted with viewModel.appSettings.
        val remainingText = formatMoney(
            remaining!!,
            viewModel.appSettings
        )
        FormLabeledRow(
            "Осталось",
            remainingText
        )
}
