/*
 * Renders the six plan sections as scrollable card lists: incomes, fixed expenses, monthly
 * reserves, installments, flexible budgets and the shopping list. Each public section view reads
 * its items from a FinanceUiState snapshot, formats amounts with formatMoney and the given
 * AppSettings, and builds one PlanItemCard per item inside PlanList. Edits only happen through
 * callbacks. A card is tappable when canEdit is true and then calls the section's onEdit.
 * Reserves, installments and shopping items also toggle this month's mark through
 * FinanceViewModel, and the mark shown is computed from uiState.spending rather than read from the
 * item.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.dalritor.app.data.AppSettings
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.Income
import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.domain.ReserveCalculator
import com.dalritor.app.domain.ShoppingItem
import com.dalritor.app.domain.SpendingEngine
import com.dalritor.app.ui.components.DalritorCard
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.viewmodel.FinanceUiState
import com.dalritor.app.ui.viewmodel.FinanceViewModel
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Converts epoch millis to a date in the device's time zone and prints it with a short Russian
 * month name, so the same instant can show a different day on devices in different zones.
 */
private fun formatDate(millis: Long): String = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    .toLocalDate().format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale("ru")))

/**
 * Monthly items show only their day of the month, for example day 5 gives "5-е число". Any other
 * recurrence shows its label and the anchor date. An inactive item gets an extra "не активен"
 * suffix in both cases.
 */
private fun scheduleLabel(recurrence: Recurrence, day: Int, anchorMillis: Long, isActive: Boolean): String =
    (if (recurrence == Recurrence.MONTHLY) "${day}-е число" else "${recurrence.label}, ${formatDate(anchorMillis)}") +
        (if (isActive) "" else " · не активен")

/** A scrollable list of cards, or the hint when there is nothing to show. */
@Composable
private fun PlanList(isEmpty: Boolean, emptyText: String, content: @Composable ColumnScope.() -> Unit) {
    // Each section scrolls on its own, and cards are spaced 12 dp apart.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The caller passes isEmpty separately, so it must describe the same list that content
        // iterates. The reserves section passes its filtered list, not all expenses.
        if (isEmpty) {
            Text(emptyText, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        }
        // content runs even when the list is empty. An empty forEach adds nothing, so only the
        // hint is shown.
        content()
    }
}

/** One item: title and subtitle on the left, amount on the right; a tap calls onClick when it is set. */
@Composable
private fun PlanItemCard(
    title: String,
    subtitle: String,
    amount: String,
    amountColor: Color,
    onClick: (() -> Unit)?,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    // With a null onClick the card gets a plain Modifier and does not respond to taps at all. This
    // is how read-only mode disables editing.
    DalritorCard(modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes all the width the amount leaves, which keeps the amount at
            // the right edge and lets long titles wrap instead of pushing it off.
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Medium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
            Text(amount, color = amountColor, fontWeight = FontWeight.Medium)
        }
        // The extra slot goes below the title row inside the same card. Progress bars and month
        // marks are placed here.
        extra()
    }
}

/** This month's mark as a switch, and the custom amount action; both only when editing is allowed. */
@Composable
private fun MonthMarkRow(text: String, checked: Boolean, canEdit: Boolean, onToggle: () -> Unit, onCustom: () -> Unit) {
    // Called from a card's extra slot. It emits the row and the button as separate children of
    // that column, so they stack vertically.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The new checked value is ignored. onToggle flips the stored mark, and the switch updates
        // only after uiState changes.
        Switch(checked = checked, onCheckedChange = { onToggle() }, enabled = canEdit)
    }
    // The custom-amount button is not just disabled but left out entirely when editing is not
    // allowed.
    if (canEdit) {
        TextButton(onClick = onCustom) { Text("Другая сумма") }
    }
}

@Composable
fun IncomesSectionView(uiState: FinanceUiState, appSettings: AppSettings, canEdit: Boolean, onEdit: (Income) -> Unit) {
    // The sign is added here, and the amount is formatted without it. Expenses do the same with a
    // minus.
    PlanList(uiState.incomes.isEmpty(), "Доходов пока нет") {
        uiState.incomes.forEach { income ->
            PlanItemCard(
                income.title,
                "${income.category} · ${scheduleLabel(income.recurrence, income.dayOfMonth, income.anchorDateMillis, income.isActive)}",
                "+" + formatMoney(income.amount, appSettings),
                DalritorColors.success,
                if (canEdit) { { onEdit(income) } } else null,
            )
        }
    }
}

@Composable
fun ExpensesSectionView(uiState: FinanceUiState, appSettings: AppSettings, canEdit: Boolean, onEdit: (FixedExpense) -> Unit) {
    // Lists every fixed expense, including inactive ones, which scheduleLabel marks in the
    // subtitle.
    PlanList(uiState.expenses.isEmpty(), "Расходов пока нет") {
        uiState.expenses.forEach { expense ->
            PlanItemCard(
                expense.title,
                "${expense.category} · ${scheduleLabel(expense.recurrence, expense.dayOfMonth, expense.anchorDateMillis, expense.isActive)}",
                "-" + formatMoney(expense.amount, appSettings),
                DalritorColors.danger,
                if (canEdit) { { onEdit(expense) } } else null,
            )
        }
    }
}

@Composable
fun ReservesSectionView(
    uiState: FinanceUiState,
    appSettings: AppSettings,
    viewModel: FinanceViewModel,
    canEdit: Boolean,
    onEdit: (FixedExpense) -> Unit,
    onCustomPayment: (FixedExpense) -> Unit,
) {
    // Only expenses with monthly reserve enabled appear here. PlanSectionContent counts reserves
    // with the same condition.
    val reserves = uiState.expenses.filter { it.monthlyReserveEnabled }
    PlanList(reserves.isEmpty(), "Включи «Откладывать ежемесячно» в расходе, чтобы копить на него") {
        reserves.forEach { expense ->
            val monthly = expense.monthlyReserveAmount ?: ReserveCalculator.suggestedMonthly(expense)
            // The per-month figure is the user's own monthlyReserveAmount when set. Otherwise it
            // falls back to ReserveCalculator.suggestedMonthly for that expense.
            PlanItemCard(
                expense.title,
                "Отложено ${formatMoney(expense.reservedAmount, appSettings)} из ${formatMoney(expense.amount, appSettings)}",
                formatMoney(monthly, appSettings) + "/мес.",
                MaterialTheme.colorScheme.primary,
                if (canEdit) { { onEdit(expense) } } else null,
            ) {
                // Progress comes straight from the expense's reserveProgress without clamping
                // here.
                LinearProgressIndicator(progress = { expense.reserveProgress.toFloat() }, modifier = Modifier.fillMaxWidth())
                // Whether this month's reserve was put aside is derived from the spending records
                // by expense id. Toggling goes through the view model, which changes those
                // records.
                MonthMarkRow(
                    "Отложено в этом месяце",
                    SpendingEngine.isReserveContributedThisMonth(expense.id, uiState.spending),
                    canEdit,
                    { viewModel.toggleReserve(expense) },
                    { onCustomPayment(expense) },
                )
            }
        }
    }
}

@Composable
fun InstallmentsSectionView(
    uiState: FinanceUiState,
    appSettings: AppSettings,
    viewModel: FinanceViewModel,
    canEdit: Boolean,
    onEdit: (InstallmentPlan) -> Unit,
    onCustomPayment: (InstallmentPlan) -> Unit,
) {
    PlanList(uiState.installments.isEmpty(), "Рассрочек пока нет") {
        // Each plan shows paid versus total and the months remaining from monthsLeft(), with the
        // monthly payment as the amount.
        uiState.installments.forEach { plan ->
            PlanItemCard(
                plan.title,
                "Выплачено ${formatMoney(plan.paidAmount, appSettings)} из ${formatMoney(plan.totalAmount, appSettings)} · осталось ${plan.monthsLeft()} мес.",
                formatMoney(plan.monthlyPayment, appSettings) + "/мес.",
                DalritorColors.danger,
                if (canEdit) { { onEdit(plan) } } else null,
            ) {
                LinearProgressIndicator(progress = { plan.progress.toFloat() }, modifier = Modifier.fillMaxWidth())
                // The paid mark is looked up in uiState.spending by plan id, the same way reserves
                // are.
                MonthMarkRow(
                    "Оплачено в этом месяце",
                    SpendingEngine.isInstallmentPaidThisMonth(plan.id, uiState.spending),
                    canEdit,
                    { viewModel.toggleInstallment(plan) },
                    { onCustomPayment(plan) },
                )
            }
        }
    }
}

@Composable
fun BudgetsSectionView(uiState: FinanceUiState, appSettings: AppSettings, canEdit: Boolean, onEdit: (FlexibleBudget) -> Unit) {
    PlanList(uiState.budgets.isEmpty(), "Бюджетов пока нет") {
        // A budget counts as over only when spending is strictly greater than the total. Spending
        // exactly the total keeps the normal colour.
        uiState.budgets.forEach { budget ->
            val over = budget.spentAmount > budget.totalAmount
            PlanItemCard(
                budget.title,
                "${budget.category} · до ${formatDate(budget.endDateMillis)}",
                "${formatMoney(budget.spentAmount, appSettings)} из ${formatMoney(budget.totalAmount, appSettings)}",
                if (over) DalritorColors.danger else MaterialTheme.colorScheme.onSurface,
                if (canEdit) { { onEdit(budget) } } else null,
            ) {
                // The share of the budget spent. For example, 1 500 spent of 1 000 gives 1.5. A
                // total of zero or below gives 0, which avoids dividing by zero.
                val share = if (budget.totalAmount.signum() > 0) budget.spentAmount.toFloat() / budget.totalAmount.toFloat() else 0f
                // Clamped to the range 0 to 1, so an overspent budget shows a full bar, coloured
                // red by the same over flag as the amount.
                LinearProgressIndicator(
                    progress = { share.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = if (over) DalritorColors.danger else MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

@Composable
fun ShoppingSectionView(
    uiState: FinanceUiState,
    appSettings: AppSettings,
    viewModel: FinanceViewModel,
    canEdit: Boolean,
    onEdit: (ShoppingItem) -> Unit,
) {
    // Both settings are collected as state, so changing them elsewhere recomposes the list at
    // once.
    val confirm by appSettings.confirmShoppingCheck.collectAsState()
    val hidePurchased by appSettings.hidePurchasedItems.collectAsState()
    // Holds the item waiting for confirmation. Non-null means the dialog is open. It uses
    // remember, so it does not survive recreation of the activity.
    var pending by remember { mutableStateOf<ShoppingItem?>(null) }
    // Marking bought records the spend at the item's total price; unmarking removes it again.
    val toggle = { item: ShoppingItem -> viewModel.toggleShopping(item, item.totalPrice); Unit }
    // With hidePurchased on, bought items are dropped. sortedBy is stable, so unbought items come
    // first and each group keeps its original order.
    val items = uiState.shopping.filter { !(hidePurchased && it.isPurchased) }.sortedBy { it.isPurchased }

    // The hint depends on the filtered list, so a list where every item is bought and hidden shows
    // as empty.
    PlanList(items.isEmpty(), "Список покупок пуст") {
        items.forEach { item ->
            DalritorCard(modifier = if (canEdit) Modifier.clickable { onEdit(item) } else Modifier) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox and the card tap are separate actions: the card opens the
                    // editor, and the checkbox marks the item. With confirmation on, a tap only
                    // stores the item, and the dialog performs the toggle.
                    Checkbox(
                        checked = item.isPurchased,
                        onCheckedChange = { if (confirm) pending = item else toggle(item) },
                        enabled = canEdit,
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            item.name,
                            fontWeight = FontWeight.Medium,
                            textDecoration = if (item.isPurchased) TextDecoration.LineThrough else null,
                        )
                        Text(
                            "${item.quantity} шт. · ${item.budgetCategory}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                    // Items without a total price show no amount.
                    item.totalPrice?.let { Text(formatMoney(it, appSettings), fontWeight = FontWeight.Medium) }
                }
            }
        }
    }

    // The dialog works on the item captured at tap time. Its title asks to unmark or to mark
    // depending on that snapshot's isPurchased. Confirming toggles the item and then clears
    // pending to close the dialog.
    pending?.let { item ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(if (item.isPurchased) "Снять отметку?" else "Отметить как купленное?") },
            text = { Text(item.name) },
            confirmButton = { TextButton(onClick = { toggle(item); pending = null }) { Text("Да") } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Отмена") } },
        )
    }
}
