/*
 * Renders a delete button that removes the given installment plan through the view model and then
 * closes the surrounding form.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.dalritor.app.domain.InstallmentPlan
import com.dalritor.app.ui.components.FormDeleteButton
import com.dalritor.app.ui.viewmodel.FinanceViewModel

@Composable
internal fun ColumnScope.DeleteInstallmentBlock(
    viewModel: FinanceViewModel,
    existing: InstallmentPlan,
    onDismiss: () -> Unit,
) {
    FormDeleteButton(
        "Удалить рассрочку",
        {
            // Deletion runs first, then onDismiss closes the form.
            viewModel.deleteInstallment(existing.id)
            onDismiss()
        },
    )
}
