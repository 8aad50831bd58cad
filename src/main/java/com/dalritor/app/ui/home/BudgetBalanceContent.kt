/*
 * Renders, inside the caller's Column, a three-line summary of a budget snapshot: a dimmed fixed
 * caption, the free balance formatted with the view model's current settings, and a small fixed
 * note below it.
 */
package com.dalritor.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalritor.app.domain.BudgetSnapshot
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
internal fun ColumnScope.SnapshotContent(snapshot: BudgetSnapshot, viewModel: FinanceViewModel) {
    Text(
        "Свободно после обязательного",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodyMedium,
    )
    // The balance is drawn in the danger colour only when signum() is negative; zero counts as
    // non-negative, so a balance of exactly 0 keeps the normal onSurface colour.
    Text(
        formatMoney(snapshot.freeBalance, viewModel.appSettings),
        style = MaterialTheme.typography.headlineSmall,
        color = if (snapshot.freeBalance.signum() >= 0) MaterialTheme.colorScheme.onSurface else DalritorColors.danger,
    )
    Text(
        "Минус заложенные бюджеты и спонтанные траты до зарплаты",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
}
