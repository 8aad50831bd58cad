/*
 * Shows the payment history of an installment plan: a hint line, then one row per SpendingRecord
 * with its local date on the left and its amount plus a close icon on the right. Tapping the icon
 * passes that record and the plan to the view model's undoInstallmentPayment. The list is only
 * read here, so an undone payment's row goes away only when the caller recomposes with a new list.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.SpendingRecord
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun ColumnScope.PaymentHistoryColumn(
    paymentHistory: List<SpendingRecord>,
    viewModel: FinanceViewModel,
    existing: InstallmentPlan,
) {
    Text(
        "Нажми ✕, чтобы отменить платёж",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
    // An empty history leaves just the hint text with no rows.
    paymentHistory.forEach { record ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            /**
             * Epoch milliseconds become a calendar date in the device's default time zone,
             * formatted as day, abbreviated month and year with Russian month names.
             */
            val dateStr = Instant.ofEpochMilli(record.dateMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale("ru")))
            Text(dateStr)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The amount is formatted with the app settings from the view model and drawn in
                // the danger colour.
                Text(
                    formatMoney(record.amount, viewModel.appSettings),
                    color = DalritorColors.danger,
                    fontWeight = FontWeight.Medium,
                )
                IconButton(
                    onClick = { viewModel.undoInstallmentPayment(record, existing) },
                ) {
                    Icon(Icons.Rounded.Close, null, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}
