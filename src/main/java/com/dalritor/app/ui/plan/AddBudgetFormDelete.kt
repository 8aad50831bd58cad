/*
 * Shows a delete button that removes the given existing budget through the view model and then
 * closes the form through onDismiss.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dalritor.app.domain.FlexibleBudget
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
internal fun ColumnScope.AddBudgetFormDelete(
    viewModel: FinanceViewModel,
    existing: FlexibleBudget,
    onDismiss: () -> Unit,
) {
        FormDeleteButton("Удалить бюджет") {
            // The budget is deleted by its id before onDismiss runs, so the request is made while
            // the form is still shown.
            viewModel.deleteBudget(existing.id)
            onDismiss()
        }
}
