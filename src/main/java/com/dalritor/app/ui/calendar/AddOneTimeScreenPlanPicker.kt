package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.ui.components.BooleanSegmentedPicker
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.formatMoneyValue

@Composable
internal fun ColumnScope.AddOneTimeScreenPlanPicker(
    isPlanned: MutableState<Boolean>,
    activeBudgets: List<FlexibleBudget>,
    selectedBudget: FlexibleBudget?,
    selectedBudgetTitle: MutableState<String>,
) {
    // Only isPlanned changes; switching to unplanned leaves selectedBudgetTitle as it was.
    val updateIsPlanned = remember(isPlanned) { { pick: Boolean -> isPlanned.value = pick } }
    BooleanSegmentedPicker(
        options = listOf(
            "Из бюджета" to true,
            "Вне плана (спонтанно)" to false,
        ),
        value = isPlanned.value,
        onChange = updateIsPlanned,
    )
    if (isPlanned.value) {
        // This check keeps first() below from throwing on an empty list.
        if (activeBudgets.isEmpty()) {
            Text(
                "Нет активных бюджетов на эту дату — создай в Плане → Бюджеты",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        } else {
            // With nothing selected, the first active budget is shown, but selectedBudgetTitle
            // stays unwritten until the user picks one.
            val budget = selectedBudget ?: activeBudgets.first()
            val budgetLabel = remember {
                { b: FlexibleBudget ->
                    "${b.title} (${formatMoneyValue(b.remaining)} ост.)"
                }
            }
            // The choice is stored by title, so budgets that share a title can't be told apart
            // here.
            val onBudgetSelected = remember(selectedBudgetTitle) {
                { b: FlexibleBudget -> selectedBudgetTitle.value = b.title }
            }
            FormDropdown(
                label = "Бюджет",
                items = activeBudgets,
                selected = budget,
                labelOf = budgetLabel,
                onSelect = onBudgetSelected,
            )
        }
    } else {
        Text(
            "Спишется из «Свободных» денег на главном экране",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
    }
}
