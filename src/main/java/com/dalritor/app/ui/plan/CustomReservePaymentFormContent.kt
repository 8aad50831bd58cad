/*
 * Shows the body of a form for putting a custom amount into a fixed expense's reserve. It holds
 * the expense title, one amount input and a hint that gives expense.reserveRemaining as the
 * maximum. The text stays raw in a holder the caller owns, and this code neither parses it nor
 * enforces that maximum.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.ui.components.MoneyTextField
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

@Composable
internal fun ColumnScope.CustomReservePaymentFormContent(
    expense: FixedExpense,
    amountText: MutableState<String>,
    monthly: BigDecimal,
    viewModel: FinanceViewModel,
) {
    Text(expense.title, fontWeight = FontWeight.Medium)
    // monthly comes from the caller rather than from the expense, and it only shapes the
    // placeholder.
    MoneyTextField(
        "Сумма",
        amountText.value,
        { amountText.value = it },
        placeholder = MoneyInput.formatForField(monthly),
    )
    Text(
        "Максимум: ${formatMoney(expense.reserveRemaining, viewModel.appSettings)}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
}
