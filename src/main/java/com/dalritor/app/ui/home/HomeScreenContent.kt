/*
 * Shows the home screen's remaining-allowance block inside a column: a caption, the amount left
 * formatted with the view model's settings, then one hint line picked by how many active budgets
 * the snapshot holds.
 */
package com.dalritor.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalritor.app.domain.BudgetSnapshot
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

@Composable
fun ColumnScope.TodayAllowanceContent(
    amountLeft: BigDecimal,
    viewModel: FinanceViewModel,
    snapshot: BudgetSnapshot?,
    todaySpent: BigDecimal,
) {
    Text("Сегодня осталось", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
    // An overspent balance such as -150 is clamped and shown as zero, never as a negative amount.
    val left = amountLeft.max(BigDecimal.ZERO)
    Text(
        formatMoney(left, viewModel.appSettings),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.displaySmall
    )
    // A null snapshot shows no hint line at all, only the caption and amount.
    snapshot?.let { s ->
        when {
            // Only a single active budget gets detail: its title, daily limit and todaySpent
            // exactly as passed in by the caller.
            s.activeBudgets.size == 1 -> {
                val b = s.activeBudgets.first()
                Text(
                    b.title + " · " + formatMoney(b.dailyLimit, viewModel.appSettings) +
                        "/день · потрачено сегодня " + formatMoney(todaySpent, viewModel.appSettings),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
            s.activeBudgets.size > 1 -> {
                Text(
                    "Сумма по " + s.activeBudgets.size + " активным бюджетам",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
            else -> {
                // An empty active-budget list lands here and prompts the user instead.
                Text(
                    "Добавь бюджет в Плане или запиши трату",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
        }
    }
}
