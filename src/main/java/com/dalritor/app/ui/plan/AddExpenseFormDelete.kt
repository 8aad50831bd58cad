/*
 * Adds a delete button to a column form for an existing fixed expense.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalritor.app.domain.FixedExpense
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
fun ColumnScope.AddExpenseFormDelete(
    viewModel: FinanceViewModel,
    existing: FixedExpense,
    onDismiss: () -> Unit
) {
    // Deletes by the expense's id first, then calls onDismiss so the form closes afterwards.
    FormDeleteButton(
        text = "Удалить расход",
        onDelete = { viewModel.deleteExpense(existing.id); onDismiss() }
    )
}
