/*
 * Shows a full-screen dialog for one calendar day, listing that day's one-time transactions and
 * its recurring events. Its add and edit flags live in state holders that are passed to the
 * content, so taps inside the dialog can flip them. When either flag is set, the composable shows
 * AddOneTimeScreen in place of the dialog. Closing that screen clears the flag, and recomposition
 * brings the dialog back.
 */
package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dalritor.app.domain.CalendarEvent
import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun CalendarDaySheet(
    viewModel: FinanceViewModel,
    dateMillis: Long,
    events: List<CalendarEvent>,
    oneTimeTransactions: List<OneTimeTransaction>,
    canEdit: Boolean = true,
    canDelete: Boolean = true,
    onDismiss: () -> Unit
) {
    // The holder object is kept alongside the delegated var so that CalendarDaySheetContent can
    // write the same state.
    val showAddState = remember { mutableStateOf(false) }
    var showAdd by showAddState
    val editingState = remember { mutableStateOf<OneTimeTransaction?>(null) }
    var editing by editingState

    // This is recomputed only when the list or the date changes. Matching uses
    // DateUtils.isSameDay, and entries are ordered by creation time, not by transaction date.
    val dayTransactions = remember(oneTimeTransactions, dateMillis) {
        oneTimeTransactions.filter { DateUtils.isSameDay(it.dateMillis, dateMillis) }.sortedBy { it.createdAtMillis }
    }
    val recurringEvents = remember(events) {
        // Only events whose source is exactly "recurring" are kept. Any other source is dropped
        // from this sheet.
        events.filter { it.source == "recurring" }
    }

    val formattedDate = remember(dateMillis) {
        // The day is taken in the device's time zone, so the same millis can land on a different
        // date in another zone.
        val localDate = LocalDate.ofInstant(Instant.ofEpochMilli(dateMillis), ZoneId.systemDefault())
        localDate.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))
    }

    // Add is checked before edit, so if both are set, the add screen wins.
    if (showAdd) {
        AddOneTimeScreen(
            viewModel = viewModel,
            preselectedDateMillis = dateMillis,
            canDelete = canDelete,
            onDismiss = { showAdd = false }
        )
        // The early return skips the Dialog entirely, which keeps the two screens from stacking.
        return
    }

    editing?.let { tx ->
        AddOneTimeScreen(
            viewModel = viewModel,
            preselectedDateMillis = dateMillis,
            existing = tx,
            canDelete = canDelete,
            onDismiss = { editing = null }
        )
        return
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            CalendarDaySheetContent(
                formattedDate = formattedDate,
                canEdit = canEdit,
                showAddState = showAddState,
                dayTransactions = dayTransactions,
                recurringEvents = recurringEvents,
                viewModel = viewModel,
                editingState = editingState
            )
        }
    }
}

@Composable
internal fun TransactionRow(title: String, category: String, amount: BigDecimal, isIncome: Boolean, viewModel: FinanceViewModel, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the spare width, which pushes the amount to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, fontWeight = FontWeight.Medium)
            Text(text = category, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
        // The sign and the colour come only from isIncome. The amount is formatted with the view
        // model's app settings.
        Text(text = (if (isIncome) "+" else "-") + formatMoney(amount, viewModel.appSettings), color = if (isIncome) DalritorColors.success else DalritorColors.danger, fontWeight = FontWeight.Medium)
    }
}
