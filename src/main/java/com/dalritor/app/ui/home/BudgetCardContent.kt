/*
 * Renders the body of an active budget card inside a caller's column: a header row with the title
 * and daily limit, a progress bar, then a footer row with the remaining amount and days left.
 * Money values are formatted with formatMoney using the view model's appSettings. Colors switch to
 * the danger color when the daily limit is zero or progress passes 0.85.
 */
package com.dalritor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalritor.app.domain.ActiveBudgetInfo
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel

/**
 * The ColumnScope receiver means this must be called inside a Column, so the two rows and the bar
 * stack vertically.
 */
@Composable
internal fun ColumnScope.ActiveBudgetContent(budget: ActiveBudgetInfo, viewModel: FinanceViewModel) {
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.Top,
    ) {
        Text(budget.title, fontWeight = FontWeight.SemiBold)
        // Only an exactly zero daily limit turns red; a negative one keeps the primary color.
        Text(
            "${budget.dailyLimit.formatMoney(viewModel.appSettings)}/день",
            color      = if (budget.dailyLimit.signum() == 0) DalritorColors.danger else MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
        )
    }
    Spacer(Modifier.height(8.dp))
    // Progress is clamped to 0..1 for drawing, so 1.3 draws a full bar. The color check uses the
    // raw value, so 0.9 is red and 0.85 is not.
    LinearProgressIndicator(
        progress = { budget.progress.toFloat().coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth(),
        color    = if (budget.progress > 0.85) DalritorColors.danger else MaterialTheme.colorScheme.primary,
    )
    // This footer sits directly under the bar with no spacer.
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.Top,
    ) {
        // Оставшийся лимит
        Text(
            "Осталось ${budget.remaining.formatMoney(viewModel.appSettings)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.60f),
        )
        // Дней осталось
        Text(
            "${budget.daysLeft} дн.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.60f),
        )
    }
}
