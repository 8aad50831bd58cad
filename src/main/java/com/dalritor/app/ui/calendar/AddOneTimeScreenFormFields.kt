package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalritor.app.ui.components.FormDateField
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.MoneyTextField

/**
 * Every field writes straight into the caller's state holders; amount stays raw text and is not
 * parsed here.
 */
@Composable
internal fun ColumnScope.AddOneTimeScreenFormFields(
    title: MutableState<String>,
    amount: MutableState<String>,
    dateMillis: MutableState<Long>,
    categories: List<String>,
    category: MutableState<String>,
    note: MutableState<String>,
) {
    // Keying each setter on its holder keeps the same lambda across recompositions while the
    // holder is unchanged.
    FormTextField(
        label = "Название",
        value = title.value,
        onValueChange = remember(title) { { title.value = it } },
        placeholder = "Новый MacBook",
    )
    MoneyTextField(
        label = "Сумма",
        value = amount.value,
        onValueChange = remember(amount) { { amount.value = it } },
        placeholder = "12 345,67",
    )
    FormDateField(
        label = "Дата",
        value = dateMillis.value,
        onChange = remember(dateMillis) { { dateMillis.value = it } },
    )
    FormDropdown(
        label = "Категория",
        items = categories,
        selected = category.value,
        labelOf = remember { { it: String -> it } },
        onSelect = remember(category) { { category.value = it } },
    )
    FormTextField(
        label = "Заметка",
        value = note.value,
        onValueChange = remember(note) { { note.value = it } },
        singleLine = false,
    )
}
