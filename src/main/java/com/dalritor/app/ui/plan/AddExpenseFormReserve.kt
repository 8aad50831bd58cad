/*
 * Adds a monthly-reserve section to a column form: a toggle and, while it is on, a money field and
 * a hint with the payment amount. The caller owns the enabled flag and the field text, and
 * receives changes through the two callbacks.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.ui.components.FormToggle
import com.dalritor.app.ui.components.MoneyTextField
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

@Composable
fun ColumnScope.AddExpenseFormReserve(
        monthlyReserveEnabled: Boolean,
        onMonthlyReserveEnabledChange: (Boolean) -> Unit,
        monthlyReserveText: String,
        onMonthlyReserveTextChange: (String) -> Unit,
        parsedAmount: BigDecimal,
        recurrence: Recurrence,
        day: Int,
        anchorEpoch: Long,
        viewModel: FinanceViewModel
) {
    FormToggle(
            text = "Откладывать ежемесячно",
            checked = monthlyReserveEnabled,
            onCheckedChange = { enabled ->
                onMonthlyReserveEnabledChange(enabled)
                // Prefill an empty field with a suggested reserve when switching on
                if (enabled && monthlyReserveText.isEmpty()) {
                    // The suggestion comes from suggestedMonthlyReserve with the parsed amount,
                    // recurrence, day and anchor epoch, and is turned into field text by
                    // MoneyInput.formatForField.
                    onMonthlyReserveTextChange(
                            MoneyInput.formatForField(
                                    suggestedMonthlyReserve(
                                            amount = parsedAmount,
                                            recurrence = recurrence,
                                            day = day,
                                            anchorEpoch = anchorEpoch
                                    )
                            )
                    )
                }
            }
    )

    // The field and hint appear only while the flag is on. Switching off here does not clear the
    // caller's text.
    if (monthlyReserveEnabled) {
        MoneyTextField(
                label = "Откладывать в месяц",
                value = monthlyReserveText,
                onValueChange = onMonthlyReserveTextChange,
                placeholder = "125"
        )
        // Shows the full parsed amount, formatted with the view model's app settings, not the
        // monthly figure.
        Text(
                "К дате платежа накопится ${formatMoney(parsedAmount, viewModel.appSettings)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }
}
