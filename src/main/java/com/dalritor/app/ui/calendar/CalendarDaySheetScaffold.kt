/*
 * Builds the bottom-sheet content for one calendar day: a top bar with the date and an optional
 * add action, then a scrollable column with that day's one-time transactions and its recurring
 * Plan events. The caller passes two MutableState holders. The top bar sets showAddState to true,
 * and tapping a one-time row stores that transaction in editingState, so the caller's own code
 * decides what opens in response. Both lists are drawn with TransactionRow and the shared view
 * model, and differ only in whether rows react to taps. When both lists are empty, a placeholder
 * message takes the place of the sections.
 */
package com.dalritor.app.ui.calendar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalritor.app.domain.CalendarEvent
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.ui.components.DalritorSection
import com.dalritor.app.ui.viewmodel.FinanceViewModel

/**
 * Sheet body for one calendar day. The caller owns showAddState and editingState, and children write into
 * them, so the caller's state reflects add and edit requests.
 */
@Composable
internal fun CalendarDaySheetContent(
    formattedDate: String,
    canEdit: Boolean,
    showAddState: MutableState<Boolean>,
    dayTransactions: List<OneTimeTransaction>,
    recurringEvents: List<CalendarEvent>,
    viewModel: FinanceViewModel,
    editingState: MutableState<OneTimeTransaction?>
) {
    // The column applies the Scaffold's inner padding first, so content starts below the top bar.
    // It then scrolls, then adds its own 16dp margin inside the scrolled area, so the margin moves
    // with the content.
    Scaffold(
        topBar = {
            CalendarDaySheetTopBar(
                formattedDate = formattedDate,
                canEdit = canEdit,
                showAdd = showAddState
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Each section is emitted only when its list has entries, so an empty list produces no
            // heading at all.
            if (dayTransactions.isNotEmpty()) {
                DalritorSection("Разовые — нажми, чтобы изменить") {
                    editableDayTransactionsContent(
                        dayTransactions = dayTransactions,
                        viewModel = viewModel,
                        canEdit = canEdit,
                        editing = editingState
                    )
                }
            }

            if (recurringEvents.isNotEmpty()) {
                DalritorSection("Регулярные — из Плана") {
                    // Recurring events get no click handler or editing state, so they cannot be
                    // changed from this sheet.
                    plannedEventsContent(
                        recurringEvents = recurringEvents,
                        viewModel = viewModel
                    )
                }
            }

            // Shown only when both lists are empty; a single entry in either list hides it. Its
            // hint refers to the + button, which the top bar shows only while canEdit is true.
            if (dayTransactions.isEmpty() && recurringEvents.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 48.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Пустой день", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Добавь разовую операцию кнопкой +",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/** The sheet's title bar: the date, and an add button while editing is allowed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CalendarDaySheetTopBar(formattedDate: String, canEdit: Boolean, showAdd: MutableState<Boolean>) {
    TopAppBar(
        title = { Text(formattedDate, fontWeight = FontWeight.SemiBold) },
        actions = {
            if (canEdit) {
                // Only ever sets the flag to true; clearing it again is left to whoever reads
                // showAddState.
                TextButton(onClick = { showAdd.value = true }) { Text("+ Добавить") }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** The day's one-time entries; a tap opens the edit form when editing is allowed. */
@Composable
internal fun ColumnScope.editableDayTransactionsContent(
    dayTransactions: List<OneTimeTransaction>,
    viewModel: FinanceViewModel,
    canEdit: Boolean,
    editing: MutableState<OneTimeTransaction?>,
) {
    // clickable comes before padding, so the tap area includes the 8dp vertical padding. With
    // enabled = canEdit false, rows still render but ignore taps. Each tap assigns the tapped
    // transaction object itself to editing, replacing any earlier value.
    dayTransactions.forEach { tx ->
        TransactionRow(
            tx.title, tx.category, tx.amount, tx.isIncome, viewModel,
            Modifier.fillMaxWidth().clickable(enabled = canEdit) { editing.value = tx }.padding(vertical = 8.dp),
        )
    }
}

/** Read-only rows for the day's recurring incomes and payments from the Plan. */
@Composable
internal fun ColumnScope.plannedEventsContent(recurringEvents: List<CalendarEvent>, viewModel: FinanceViewModel) {
    // Uses the same row layout and padding as one-time entries but leaves out clickable, so these
    // rows stay read-only regardless of canEdit.
    recurringEvents.forEach { e ->
        TransactionRow(e.title, e.category, e.amount, e.isIncome, viewModel, Modifier.fillMaxWidth().padding(vertical = 8.dp))
    }
}
