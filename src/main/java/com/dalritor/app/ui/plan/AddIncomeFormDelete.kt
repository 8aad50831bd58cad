/*
 * Shows a delete button for an existing income that removes it by id through the view model, then
 * closes the form.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalritor.app.domain.Income
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.viewmodel.FinanceViewModel

/** Delete button for an existing income. */
@Composable
internal fun ColumnScope.AddIncomeFormDelete(
    viewModel: FinanceViewModel,
    existing: Income,
    onDismiss: () -> Unit,
) {
        // Keyed on all three inputs so the cached handler never targets a previous income or an
        // old dismiss callback.
        val onDelete = remember(viewModel, existing, onDismiss) {
            {
                viewModel.deleteIncome(existing.id)
                onDismiss()
            }
        }
        FormDeleteButton("Удалить доход", onDelete)
}
