/*
 * Shows the body of a form for entering a custom payment toward an installment plan. It holds the
 * plan title, one amount input and a hint that gives the plan's remaining amount as the maximum.
 * The amount stays as raw text in a holder the caller owns, and nothing here parses it or checks
 * it against that maximum.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.ui.components.MoneyTextField
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
internal fun ColumnScope.CustomInstallmentPaymentFormContent(plan: InstallmentPlan, amountText: MutableState<String>, viewModel: FinanceViewModel) {
    Text(plan.title, fontWeight = FontWeight.Medium)
    // The placeholder shows the regular monthly payment formatted for the input, but the input
    // itself starts from whatever amountText holds.
    MoneyTextField(
        "Сумма платежа",
        amountText.value,
        { amountText.value = it },
        placeholder = MoneyInput.formatForField(plan.monthlyPayment),
    )
    Text(
        "Максимум: ${formatMoney(plan.remaining, viewModel.appSettings)}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
}
