package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.ui.components.BooleanSegmentedPicker

/**
 * Expense/income switch. The caller's onIncomeChange also resets the category to the first one of
 * the chosen kind, as the old one may not exist in the other list.
 */
@Composable
internal fun ColumnScope.typeSection(
    isIncome: Boolean,
    existing: OneTimeTransaction?,
    category: String,
    onIncomeChange: (Boolean) -> Unit,
) {
    BooleanSegmentedPicker(
        options = listOf("Расход" to false, "Доход" to true),
        selected = isIncome,
        onSelected = onIncomeChange,
    )
}
