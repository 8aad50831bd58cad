/*
 * Collects a one-off spending entry (title, amount, category) in a form sheet, passes it to
 * FinanceViewModel.recordSpending on save and then closes the sheet. All form fields live in local
 * remembered state, and nothing is written until save. A LaunchedEffect keeps the chosen budget
 * title pointing at an active budget whenever the category or the budget list changes. The
 * planned/unplanned toggle decides whether the entry is linked to a budget. For a linked budget
 * with a parsed amount, a preview shows what would remain and the new per-day allowance.
 */
package com.dalritor.app.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.dalritor.app.domain.DateUtils
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.domain.MoneyInput
import com.dalritor.app.ui.components.BooleanSegmentedPicker
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormLabeledRow
import com.dalritor.app.ui.components.FormSection
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.DalritorFormSheet
import com.dalritor.app.ui.components.MoneyTextField
import com.dalritor.app.ui.components.formatMoney
import com.dalritor.app.ui.components.formatMoneyValue
import com.dalritor.app.ui.theme.DalritorColors
import com.dalritor.app.ui.plan.budgetCategories
import com.dalritor.app.ui.viewmodel.FinanceViewModel

import java.math.BigDecimal
import java.math.RoundingMode

@Composable
fun SpendTodayScreen(viewModel: FinanceViewModel, onDismiss: () -> Unit) {
    val state = viewModel.uiState.value
    val categories = budgetCategories
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(categories.first()) }
    var isPlanned by remember { mutableStateOf(true) }
    var selectedBudgetTitle by remember { mutableStateOf<String?>(null) }
    // Filtering is redone only when state.budgets changes.
    val activeBudgets = remember(state.budgets) {
        state.budgets.filter { it.isActive() }
    }
    // Keep the selected budget valid, preferring one that matches the chosen category
    LaunchedEffect(category, activeBudgets) {
        // A new pick is made only when nothing is selected or the selected title is no longer
        // active, so a budget the user chose stays selected even after the category changes.
        if (selectedBudgetTitle == null || activeBudgets.none { it.title == selectedBudgetTitle }) {
            // This becomes null when there are no active budgets, which leaves the budget
            // unlinked.
            selectedBudgetTitle = activeBudgets.firstOrNull { it.category == category }?.title
                ?: activeBudgets.firstOrNull()?.title
        }
    }
    val parsed = MoneyInput.parse(amount)
    val selectedBudget = activeBudgets.find { it.title == selectedBudgetTitle }
    // A null parse, or an amount such as "0" (signum 0), keeps the save button disabled.
    val canSave = title.isNotBlank() && parsed != null && parsed.signum() > 0
    val onSave: () -> Unit = remember(parsed, selectedBudget, viewModel, onDismiss) {
        {
            parsed?.let {
                // Unplanned entries get a null budget category and a null budget title.
                val linkedBudget = if (isPlanned) selectedBudget else null
                viewModel.recordSpending(
                    title = title.trim(),
                    amount = it,
                    category = category,
                    budgetCategory = if (isPlanned) linkedBudget?.category ?: category else null,
                    budgetTitle = linkedBudget?.title,
                    isPlanned = isPlanned
                )
                // The sheet closes only after recordSpending runs, which only happens when the
                // amount parsed.
                onDismiss()
            }
        }
    }

    DalritorFormSheet(
        title = "Потратил сегодня",
        onDismiss = onDismiss,
        onSave = onSave,
        saveEnabled = canSave
    ) {
        FormSection("Трата") {
            FormTextField("На что", title, { title = it }, "Продукты в Пятёрочке")
            MoneyTextField("Сумма", amount, { amount = it }, "2 000")
            FormDropdown("Категория", categories, category, { it }, { category = it })
        }
        FormSection("Из плана?") {
            BooleanSegmentedPicker(
                options = listOf("Из бюджета" to true, "Вне плана (спонтанно)" to false),
                selected = isPlanned,
                onSelected = { isPlanned = it }
            )
            if (isPlanned) {
                if (activeBudgets.isEmpty()) {
                    Text(
                        "Нет активных бюджетов — создай в Плане → Бюджеты",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                } else {
                    val budgetOptions = activeBudgets.map { budget ->
                        "${budget.title} (${formatMoney(budget.remaining, viewModel.appSettings)} ост.)"
                    }
                    val currentLabel = selectedBudget?.let {
                        "${it.title} (${formatMoney(it.remaining, viewModel.appSettings)} ост.)"
                    } ?: budgetOptions.first()
                    val current = selectedBudget ?: activeBudgets.first()
                    FormDropdown(
                        label = "Бюджет",
                        options = activeBudgets,
                        selected = current,
                        labelOf = { budget: FlexibleBudget ->
                            "${budget.title} (${formatMoneyValue(budget.remaining)} ост.)"
                        },
                        onSelect = { selected ->
                            selectedBudgetTitle = selected.title
                        }
                    )
                }
            } else {
                Text(
                    "Спишется из «Свободных» денег на главном экране",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
        }
        // This gate is separate from canSave, so a preview can appear for a zero or negative
        // amount.
        if (isPlanned && selectedBudget != null && parsed != null) {
            val afterRemaining = selectedBudget.remaining.subtract(parsed)
            val today = DateUtils.startOfDay()
            // Today counts as a day, and the floor of 1 keeps the division below from dividing by
            // zero. If today is the end date, daysBetween gives 0, so there is 1 day; a past end
            // date also gives 1.
            val daysLeft = (DateUtils.daysBetween(today, selectedBudget.endDateMillis) + 1).coerceAtLeast(1)
            // An overspend is clamped to zero before dividing. Example: 3000 remaining, 1000 spent
            // and 4 days left give 2000/4 = 500.00 per day. With 500 remaining and 800 spent, the
            // result is -300, which shows as 0.
            val newDaily = afterRemaining.max(BigDecimal.ZERO)
                .divide(BigDecimal(daysLeft), 2, RoundingMode.HALF_UP)
            FormSection("После траты") {
                FormLabeledRow(
                    "Останется в бюджете",
                    formatMoney(afterRemaining.max(BigDecimal.ZERO), viewModel.appSettings),
                    if (afterRemaining.signum() < 0) DalritorColors.danger
                    else MaterialTheme.colorScheme.onSurface
                )
                FormLabeledRow("В день дальше", formatMoney(newDaily, viewModel.appSettings), MaterialTheme.colorScheme.primary)
                FormLabeledRow("Дней", daysLeft.toString())
            }
        }
    }
}
