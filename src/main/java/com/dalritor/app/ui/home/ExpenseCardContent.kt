/*
 * Lays out one upcoming expense as a single full-width row inside the caller's Column, with its
 * title and a days caption stacked on the left and its amount on the right, pushed to opposite
 * edges by SpaceBetween.
 */
package com.dalritor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.dalritor.app.domain.UpcomingExpense
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
internal fun ColumnScope.UpcomingExpenseContent(expense: UpcomingExpense, viewModel: FinanceViewModel) {
    // Top alignment keeps the amount level with the title line instead of centring it against the
    // two-line left column.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column {
            Text(expense.title, fontWeight = FontWeight.Medium)
            // The caption text comes from daysLabel applied to expense.daysUntil and is dimmed to
            // 60% alpha, like the captions on the balance card.
            Text(
                daysLabel(expense.daysUntil),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        // Every expense amount is drawn in the danger colour and formatted with the view model's
        // current settings.
        Text(formatMoney(expense.amount, viewModel.appSettings), color = DalritorColors.danger, fontWeight = FontWeight.SemiBold)
    }
}
