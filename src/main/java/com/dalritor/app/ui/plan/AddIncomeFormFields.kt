/*
 * Draws the income edit fields, each bound to a state holder owned by the caller, so every control
 * shows the current value and writes edits straight back into it. The chosen periodicity decides
 * whether a day-of-month stepper or a payment date picker appears, and both values stay in state
 * whichever one is visible.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalritor.app.domain.Recurrence
import com.dalritor.app.ui.components.FormDateField
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormStepper
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.FormToggle
import com.dalritor.app.ui.components.MoneyTextField

/** Main income fields: name, amount, category, periodicity, payment day or date, active toggle. */
@Composable
internal fun ColumnScope.AddIncomeFormFields(
    title: MutableState<String>,
    amount: MutableState<String>,
    category: MutableState<String>,
    recurrence: MutableState<Recurrence>,
    day: MutableIntState,
    anchorDate: MutableState<Long>,
    isActive: MutableState<Boolean>,
) {
        // Each setter lambda is remembered against its state holder, so the child control gets the
        // same instance across recompositions unless the holder itself changes.
        val onTitleChange = remember(title) { { it: String -> title.value = it } }
        FormTextField("Название", title.value, onTitleChange, placeholder = "Зарплата")

        val onAmountChange = remember(amount) { { it: String -> amount.value = it } }
        MoneyTextField("Сумма", amount.value, onAmountChange, placeholder = "80 000")

        // Categories are plain strings, so the identity function serves as their display label.
        val categoryLabel: (String) -> String = remember { { v -> v } }
        val onCategoryChange = remember(category) { { it: String -> category.value = it } }
        FormDropdown(
            label = "Категория",
            options = incomeCategories,
            selected = category.value,
            labelOf = categoryLabel,
            onSelect = onCategoryChange,
        )

        // Each recurrence shows its own label, and no key is needed because the lambda captures
        // nothing.
        val recurrenceLabel = remember { { it: Recurrence -> it.label } }
        val onRecurrenceChange = remember(recurrence) { { it: Recurrence -> recurrence.value = it } }
        FormDropdown(
            label = "Периодичность",
            options = Recurrence.entries,
            selected = recurrence.value,
            labelOf = recurrenceLabel,
            onSelect = onRecurrenceChange,
        )

        // Monthly income is set by day of month, other periods by an anchor date
        if (recurrence.value == Recurrence.MONTHLY) {
            // Leaving monthly keeps the last day in state, so switching back shows it again.
            val onDayChange = remember(day) { { it: Int -> day.intValue = it } }
            // The label follows the value, so 15 renders as "15-е число", and the stepper keeps
            // the day within 1..31.
            FormStepper(
                label = "${day.intValue}-е число",
                value = day.intValue,
                range = 1..31,
                onValueChange = onDayChange,
            )
        } else {
            val onAnchorDateChange = remember(anchorDate) { { it: Long -> anchorDate.value = it } }
            FormDateField(
                label = "Дата платежа",
                value = anchorDate.value,
                onValueChange = onAnchorDateChange,
            )
        }
        // The active flag is edited for every periodicity, outside the monthly/date branch.
        val onActiveChange = remember(isActive) { { it: Boolean -> isActive.value = it } }
        FormToggle("Активен", isActive.value, onActiveChange)
}
