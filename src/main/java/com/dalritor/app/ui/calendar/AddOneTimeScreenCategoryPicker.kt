package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalritor.app.domain.OneTimeTransaction
import com.dalritor.app.ui.components.BooleanSegmentedPicker

@Composable
internal fun ColumnScope.AddOneTimeScreenCategoryPicker(
    isIncome: MutableState<Boolean>,
    existing: OneTimeTransaction?,
    category: MutableState<String>,
) {
    // Keyed on all three holders so the lambda never writes to a stale state or sees an outdated
    // existing.
    val updateIsIncome = remember(isIncome, existing, category) {
        { pick: Boolean ->
            isIncome.value = pick
            // Only a new transaction gets its category reset to the first one of the chosen kind
            if (existing == null) {
                // Both category lists must be non-empty, since first() throws on an empty list.
                category.value = if (pick) incomeCategories.first() else expenseCategories.first()
            }
        }
    }
    BooleanSegmentedPicker(
        options = listOf("Расход" to false, "Доход" to true),
        value = isIncome.value,
        onChange = updateIsIncome,
    )
}
