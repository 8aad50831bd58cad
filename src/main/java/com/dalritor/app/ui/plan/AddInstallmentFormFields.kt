/*
 * Lays out the installment form's six inputs inside a column, with each field reading one
 * caller-owned MutableState and writing edits straight back to it. The caller keeps all of the
 * form state. When the start date changes, the end date field recomposes, because it receives that
 * value.
 */
package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalritor.app.ui.components.FormDateField
import com.dalritor.app.ui.components.FormTextField
import com.dalritor.app.ui.components.MoneyTextField

// Поля рассрочки: название, суммы и даты
@Composable
internal fun ColumnScope.AddInstallmentFormFields(
    title: MutableState<String>,
    monthlyPayment: MutableState<String>,
    totalAmount: MutableState<String>,
    paidAmount: MutableState<String>,
    startDate: MutableState<Long>,
    endDate: MutableState<Long>
) {
        FormTextField(
            "Название",
            title.value,
            { title.value = it },
            "Кредитка Тинькофф",
        )
        // The three amounts stay raw strings here, so any parsing into numbers happens outside
        // this function.
        MoneyTextField(
            "Платёж в месяц",
            monthlyPayment.value,
            { monthlyPayment.value = it },
            "5 000"
        )
        MoneyTextField(
            "Общая сумма",
            totalAmount.value,
            { totalAmount.value = it },
            "60 000"
        )
        MoneyTextField(
            "Уже выплачено",
            paidAmount.value,
            { paidAmount.value = it },
            "0"
        )
        // The start field passes null where the end field passes startDate.value, so only the end
        // field depends on another input.
        FormDateField(
            "Начало",
            startDate.value,
            { startDate.value = it },
            null,
        )
        // Дата окончания не может быть раньше даты начала
        FormDateField(
            "Конец",
            endDate.value,
            { endDate.value = it },
            startDate.value
        )
}
