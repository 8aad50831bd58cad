package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
 * Sheet body for one calendar day. The caller owns showAdd and editing, and children write into
 * them, so the caller's state reflects add and edit requests.
 */
@Composable
internal fun CalendarDaySheetScaffold(
    formattedDate: String,
    canEdit: Boolean,
    showAdd: MutableState<Boolean>,
    dayTransactions: List<OneTimeTransaction>,
    recurringEvents: List<CalendarEvent>,
    viewModel: FinanceViewModel,
    editing: MutableState<OneTimeTransaction?>
) {
    // The Scaffold insets are applied before verticalScroll so they stay fixed. The 16.dp padding
    // comes after it, so it scrolls with the content.
    Scaffold(
        topBar = {
            CalendarDaySheetTopBar(
                formattedDate = formattedDate,
                canEdit = canEdit,
                showAdd = showAdd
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
            // Each section is left out when its list is empty, so no header shows without rows.
            if (dayTransactions.isNotEmpty()) {
                DalritorSection("Разовые — нажми, чтобы изменить") {
                    editableDayTransactionsContent(
                        dayTransactions = dayTransactions,
                        viewModel = viewModel,
                        canEdit = canEdit,
                        editing = editing
                    )
                }
            }

            if (recurringEvents.isNotEmpty()) {
                DalritorSection("Регулярные — из Плана") {
                    // Planned events get neither canEdit nor editing, so this section cannot start
                    // an edit.
                    plannedEventsContent(
                        recurringEvents = recurringEvents,
                        viewModel = viewModel
                    )
                }
            }

            // The placeholder appears only when both lists are empty, which is exactly when
            // neither section above is drawn.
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
