/*
 * Lays out the detail inputs of a one-time entry as a column: title, amount, date, category and
 * note. Each field shows the value it is given and passes edits to its callback, so the caller
 * holds all state and must pass new values back for the fields to update.
 */
package com.dalritor.app.ui.calendar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalritor.app.ui.components.FormDateField
import com.dalritor.app.ui.components.FormDropdown
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.MoneyTextField

/**
 * Every field reports its edits through the caller's callbacks; amount stays raw text and is not
 * parsed here.
 */
@Composable
internal fun ColumnScope.detailsSection(
    title: String,
    amount: String,
    dateMillis: Long,
    categories: List<String>,
    category: String,
    note: String,
    onTitleChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onDateChange: (Long) -> Unit,
    onCategoryChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
) {
    FormTextField(
        label = "Название",
        value = title,
        onValueChange = onTitleChange,
        placeholder = "Новый MacBook",
    )
    MoneyTextField(
        label = "Сумма",
        value = amount,
        onValueChange = onAmountChange,
        placeholder = "12 345,67",
    )
    FormDateField(
        label = "Дата",
        value = dateMillis,
        onValueChange = onDateChange,
    )
    // The remembered identity lambda keeps labelOf the same object across recompositions, so
    // category strings appear exactly as given.
    FormDropdown(
        label = "Категория",
        options = categories,
        selected = category,
        labelOf = remember { { it: String -> it } },
        onSelect = onCategoryChange,
    )
    // Unlike the title field, the note may span several lines.
    FormTextField(
        label = "Заметка",
        value = note,
        onValueChange = onNoteChange,
        singleLine = false,
    )
}
