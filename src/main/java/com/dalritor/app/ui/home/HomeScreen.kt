/*
 * Builds the app's home screen in Jetpack Compose from FinanceViewModel's uiState and the budget
 * snapshot it contains, using SpendingEngine to find today's records and today's budget spending.
 * The remaining daily allowance is the snapshot's total daily limit minus that spending.
 * Everything renders in one scrolling column of cards. Without a snapshot, only the allowance
 * card, the spend button and today's list can appear. canEdit gates the spend button, and
 * canDelete gates each row's delete button. A local flag opens SpendTodayScreen, whose dismiss
 * callback clears the flag.
 */
package com.dalritor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalritor.app.domain.BudgetSnapshot
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.domain.SpendingRecord
import com.dalritor.app.ui.components.DalritorCard
import com.dalritor.app.ui.components.DalritorScreen
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import java.math.BigDecimal

@Composable
fun HomeScreen(
    viewModel: FinanceViewModel,
    canEdit: Boolean = true,
    canDelete: Boolean = true,
) {
    // collectAsState triggers recomposition on every new uiState, so all the derived values below
    // are recomputed from the latest spending list and snapshot each time.
    val uiState by viewModel.uiState.collectAsState()
    val snapshot = uiState.snapshot
    // remember keeps the dialog flag across recompositions, but the flag is not saved across
    // configuration changes or process restarts.
    var showSpendDialog by remember { mutableStateOf(false) }

    val todaySpending = SpendingEngine.todayRecords(uiState.spending)
    val todayBudgetSpent = SpendingEngine.todayBudgetSpent(uiState.spending)
    // With no snapshot the limit falls back to zero, so the allowance shown becomes the negative
    // of today's spending, for example 0 - 350 = -350.
    val totalDailyLimit = snapshot?.totalDailyLimit ?: BigDecimal.ZERO
    // The result is not clamped, so it goes negative once spending passes the limit. For example,
    // a limit of 1000 and 1200 spent gives -200, which is passed to TodayAllowanceContent
    // unchanged.
    val todayAllowanceLeft = totalDailyLimit.subtract(todayBudgetSpent)

    // Padding is applied in order: the screen's scaffold insets first, then a 16dp margin, then
    // the scroll modifier.
    DalritorScreen(title = "Dalritor") { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            DalritorCard {
                TodayAllowanceContent(
                    amountLeft = todayAllowanceLeft,
                    viewModel = viewModel,
                    snapshot = snapshot,
                    todaySpent = todayBudgetSpent,
                )
            }

            if (snapshot != null) {
                DalritorCard {
                    SnapshotContent(snapshot = snapshot, viewModel = viewModel)
                }
            }

            if (canEdit) {
                Button(
                    onClick = { showSpendDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DalritorColors.danger,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) { Text("Потратил сегодня") }
            }

            // The heading and rows appear only when today has records. The heading total is
            // todayBudgetSpent, which is computed separately from the record list.
            if (todaySpending.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "Сегодня потрачено · ${formatMoney(todayBudgetSpent, viewModel.appSettings)}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The delete lambda is remembered with viewModel and record as keys, so each
                    // row receives the same lambda instance until one of those changes.
                    todaySpending.forEach { record ->
                        SpendingRow(
                            record = record,
                            viewModel = viewModel,
                            canDelete = canDelete,
                            onDelete = remember(viewModel, record) { { viewModel.deleteSpending(record) } },
                        )
                    }
                }
            }

            // A null snapshot or an empty list skips the whole section, so the heading never
            // appears without budgets under it.
            snapshot?.activeBudgets?.takeIf { it.isNotEmpty() }?.let { activeBudgets ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "Активные бюджеты",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    activeBudgets.forEach { budget ->
                        DalritorCard {
                            ActiveBudgetContent(budget = budget, viewModel = viewModel)
                        }
                    }
                }
            }

            snapshot?.upcomingExpenses?.takeIf { it.isNotEmpty() }?.let { upcoming ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "Ближайшие платежи",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // At most the first five upcoming expenses are shown, in the order the
                    // snapshot lists them.
                    upcoming.take(5).forEach { expense ->
                        DalritorCard {
                            UpcomingExpenseContent(expense = expense, viewModel = viewModel)
                        }
                    }
                }
            }

            if (snapshot != null) {
                DalritorCard {
                    UpcomingSummaryContent(snapshot = snapshot, viewModel = viewModel)
                }
            }
        }
    }

    // The dialog is composed outside DalritorScreen's column and is shown only while
    // showSpendDialog is true. Its onDismiss resets the flag.
    if (showSpendDialog) {
        SpendTodayScreen(viewModel = viewModel, onDismiss = { showSpendDialog = false })
    }
}

/**
 * Shows one spending record as a card: the title and a grey caption on the left, and the amount
 * with a minus sign in the danger colour on the right. Deletion is entirely handled by the
 * caller's onDelete.
 */
@Composable
private fun SpendingRow(
    record: SpendingRecord,
    viewModel: FinanceViewModel,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    DalritorCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(record.title, fontWeight = FontWeight.Medium)
                Text(
                    buildString {
                        // The caption is the source label, followed by " · category" only when
                        // budgetCategory is non-null.
                        append(sourceLabel(record))
                        record.budgetCategory?.let { append(" · $it") }
                    },
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "-" + formatMoney(record.amount, viewModel.appSettings),
                    color = DalritorColors.danger,
                )
                if (canDelete) {
                    TextButton(onClick = onDelete) { Text("Удалить") }
                }
            }
        }
    }
}

/**
 * The branches are checked in order and the first match wins, so the note prefixes take priority
 * over category and isPlanned. For example, a note starting with "shopping-" on a planned record
 * still gets the purchase label rather than the from-budget label. Records matching none of the
 * branches get the unplanned label.
 */
private fun sourceLabel(record: SpendingRecord): String = when {
    record.note.startsWith("shopping-") -> "покупка"
    record.note.startsWith("onetime-") -> "календарь"
    record.note.startsWith("installment-") -> "рассрочка"
    record.category == "Накопление" -> "накопление"
    record.isPlanned -> "из бюджета"
    else -> "вне плана"
}

/**
 * Any value other than 0 or 1 falls to the generic form, so 5 gives "Через 5 дн.".
 */
internal fun daysLabel(days: Int): String = when (days) {
    0 -> "Сегодня"
    1 -> "Завтра"
    else -> "Через $days дн."
}

/**
 * The next income in the snapshot period: its title, amount and how many days remain until it.
 */
@Composable
internal fun ColumnScope.UpcomingSummaryContent(snapshot: BudgetSnapshot, viewModel: FinanceViewModel) {
    // The grey section heading is followed by a row with the income title and day count on the
    // left and the amount on the right.
    Text(
        "Следующий доход",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodyMedium,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column {
            Text(snapshot.nextIncomeTitle, fontWeight = FontWeight.Medium)
            Text(
                daysLabel(snapshot.daysUntilPayday),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        // Income is shown with a plus sign in the success colour, mirroring the minus sign and
        // danger colour used for spending rows.
        Text(
            "+" + formatMoney(snapshot.nextIncomeAmount, viewModel.appSettings),
            color = DalritorColors.success,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
