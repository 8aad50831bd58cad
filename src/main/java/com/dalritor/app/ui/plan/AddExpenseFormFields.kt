/*
 * Draws the expense form's input fields in a column, each bound both ways to a state holder the
 * caller owns: a field shows the state's current value and writes each edit straight back into it.
 * The chosen recurrence decides which scheduling field appears, a day-of-month stepper or a
 * payment date picker.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dalritor.app.domain.Recurrence
import com.dalritor.app.ui.components.FormDateField
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormStepper
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.FormToggle
import com.dalritor.app.ui.components.MoneyTextField

/**
 * All seven states are hoisted, so the caller reads the entered values from them, not from the
 * fields.
 */
@Composable
internal fun ColumnScope.AddExpenseFormFields(
    titleState: MutableState<String>,
    amountState: MutableState<String>,
    categoryState: MutableState<String>,
    recurrenceState: MutableState<Recurrence>,
    dayState: MutableIntState,
    anchorDateState: MutableState<Long>,
    isActiveState: MutableState<Boolean>
) {
        FormTextField(
                    label = "Название",
                    value = titleState.value,
                    onValueChange = { titleState.value = it },
                    placeholder = "iCloud+"
                )
        MoneyTextField(
                    label = "Сумма",
                    value = amountState.value,
                    onValueChange = { amountState.value = it },
                    placeholder = "35 000"
                )
        // Each category string serves as its own label.
        FormDropdown(
                    label = "Категория",
                    options = expenseCategories,
                    selected = categoryState.value,
                    labelOf = { it },
                    onSelect = { categoryState.value = it },
                )
        // Every Recurrence entry is offered, shown by its label property.
        FormDropdown(
                    label = "Периодичность",
                    options = Recurrence.entries,
                    selected = recurrenceState.value,
                    labelOf = { it.label },
                    onSelect = { recurrenceState.value = it },
                )
        // Only MONTHLY shows the stepper; switching away hides it, but dayState keeps its last
        // value, and the same holds for anchorDateState.
        if (recurrenceState.value == Recurrence.MONTHLY) {
                    // The label follows the value, so day 15 reads "15-е число"; the range is
                    // fixed at 1..31.
                    FormStepper(
                        label = "${dayState.intValue}-е число",
                        value = dayState.intValue,
                        range = 1..31,
                        onValueChange = { dayState.intValue = it }
                    )
                } else {
                    FormDateField(label = "Дата платежа", value = anchorDateState.value, onValueChange = { anchorDateState.value = it })
                }
        // Arguments are positional: label, current value, change callback.
        FormToggle("Активен", isActiveState.value, { isActiveState.value = it })
}
