/*
 * Lays out the budget form's input fields. Each field reads its value from a state holder the
 * caller owns and writes edits straight back to it, so the caller reads the final inputs from
 * those holders. The spent-amount field appears only when an existing budget is being edited.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormStepper
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.MoneyTextField

@Composable
internal fun ColumnScope.AddBudgetFormFields(
    titleState: MutableState<String>,
    amountState: MutableState<String>,
    existing: FlexibleBudget?,
    spentTextState: MutableState<String>,
    categoryState: MutableState<String>,
    durationDaysState: MutableIntState,
) {
        FormTextField("Название", titleState.value, { titleState.value = it })
        MoneyTextField("Сумма", amountState.value, { amountState.value = it }, "10 000")
        // The spent amount can only be edited on an existing budget
        if (existing != null) {
            MoneyTextField("Уже потрачено", spentTextState.value, { spentTextState.value = it }, "0")
        }
        // The choices come from budgetCategories, and the `{ it }` mapper passes each category
        // string through unchanged.
        FormDropdown("Категория", budgetCategories, categoryState.value, { it }, { categoryState.value = it })
        // The label shows the current day count. The 1..60 range excludes zero, which the per-day
        // division in AddBudgetFormSummary relies on.
        FormStepper("На ${durationDaysState.intValue} дн.", durationDaysState.intValue, 1..60, { durationDaysState.intValue = it })
}
