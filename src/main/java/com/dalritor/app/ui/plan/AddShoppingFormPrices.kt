/*
 * Draws the two linked price inputs of the add-shopping form: the price for one item and the price
 * for the whole quantity. Typing in either input stores the text, marks that input in lastEdited
 * and calls a helper to update the opposite price.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalritor.app.ui.components.MoneyTextField

@Composable
internal fun ColumnScope.AddShoppingFormPrices(
    unitPriceText: MutableState<String>,
    lastEdited: MutableState<PriceField>,
    totalPriceText: MutableState<String>,
    quantity: MutableIntState,
) {
    MoneyTextField("За 1 штуку", unitPriceText.value, {
        unitPriceText.value = it
        // lastEdited is the holder that recalculateFromLastEdited receives when the quantity
        // changes.
        lastEdited.value = PriceField.UNIT
        updateTotalFromUnit(unitPriceText, quantity, totalPriceText)
    }, placeholder = "90")
    MoneyTextField(
        "За всё (${quantity.intValue} шт.)",
        totalPriceText.value,
        {
            totalPriceText.value = it
            lastEdited.value = PriceField.TOTAL
            updateUnitFromTotal(totalPriceText, quantity, unitPriceText)
        },
        placeholder = "180",
    )
}
