/*
 * Picks whether a one-time entry is paid from a budget or spent off-plan, and which active budget
 * it uses. Nothing is stored here: the planned flag and the budget title leave only through the
 * callbacks, and the caller's values decide which branch is shown.
 */
package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.ui.components.BooleanSegmentedPicker
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.formatMoneyValue

@Composable
internal fun ColumnScope.plannedSection(
    isPlanned: Boolean,
    activeBudgets: List<FlexibleBudget>,
    selectedBudget: FlexibleBudget?,
    onPlannedChange: (Boolean) -> Unit,
    onBudgetSelected: (String?) -> Unit,
) {
    // Only isPlanned changes; switching to unplanned leaves the selected budget title as it was.
    BooleanSegmentedPicker(
        options = listOf(
            "Из бюджета" to true,
            "Вне плана (спонтанно)" to false,
        ),
        selected = isPlanned,
        onSelected = onPlannedChange,
    )
    if (isPlanned) {
        // With no active budgets there is nothing to pick, so only a hint appears and
        // onBudgetSelected is not called.
        if (activeBudgets.isEmpty()) {
            Text(
                "Нет активных бюджетов на эту дату — создай в Плане → Бюджеты",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        } else {
            // With nothing selected, the first active budget is shown, but the selected title
            // stays unwritten until the user picks one.
            val budget = selectedBudget ?: activeBudgets.first()
            // Remembered once, this lambda labels each option as its title followed by its
            // remaining amount in money format.
            val budgetLabel = remember {
                { b: FlexibleBudget ->
                    "${b.title} (${formatMoneyValue(b.remaining)} ост.)"
                }
            }
            // onSelect hands the caller only the chosen budget's title, not the FlexibleBudget
            // itself.
            FormDropdown(
                label = "Бюджет",
                options = activeBudgets,
                selected = budget,
                labelOf = budgetLabel,
                onSelect = { b: FlexibleBudget -> onBudgetSelected(b.title) },
            )
        }
    } else {
        // Off-plan entries get a hint about where the money comes from instead of a budget list.
        Text(
            "Спишется из «Свободных» денег на главном экране",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
    }
}
