/*
 * Draws the name, quantity and category inputs of the add-shopping form and writes every edit
 * straight into MutableState holders that the caller owns. A quantity step also hands the unit and
 * total price text to recalculateFromLastEdited. The price holders passed here are therefore state
 * shared with any price inputs that read the same holders.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormStepper
import com.dalritor.app.ui.components.FormTextField

@Composable
internal fun ColumnScope.AddShoppingFormFields(
    name: MutableState<String>,
    quantity: MutableIntState,
    lastEdited: MutableState<PriceField>,
    unitPriceText: MutableState<String>,
    totalPriceText: MutableState<String>,
    category: MutableState<String>,
) {
    FormTextField("Название", name.value, { name.value = it }, placeholder = "Молоко")
    FormStepper(
        label = "Количество: ${quantity.intValue}",
        value = quantity.intValue,
        range = 1..999,
    ) {
        // The new count is stored before the recalculation, so the helper reads it from the
        // quantity holder it is given.
        quantity.intValue = it
        // Keep the price the user typed last and recompute the other one for the new quantity.
        recalculateFromLastEdited(lastEdited, unitPriceText, quantity, totalPriceText)
    }
    FormDropdown(
        label = "Категория",
        options = shoppingCategories,
        selected = category.value,
        labelOf = { it },
        onSelect = { category.value = it },
    )
}
