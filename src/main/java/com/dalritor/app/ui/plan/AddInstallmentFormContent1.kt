package com.dalritor.app.ui.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.dalritor.app.ui.components.FormComponentsKt

// Поля рассрочки: название, суммы и даты
internal class AddInstallmentFormContent1 (
    private val title: MutableState<String>,
    private val monthlyPayment: MutableState<String>,
    private val totalAmount: MutableState<String>,
    private val paidAmount: MutableState<String>,
    private val startDate: MutableState<Long>,
    private val endDate: MutableState<Long>
) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * Each field reads its MutableState during composition and writes edits straight back to it.
     * Changing the start date therefore recomposes this block, and the end field picks up the new
     * minimum.
     */
    override fun invoke(
        col: ColumnScope,
        composer: Composer,
        changed: Int
    ): Unit {
        FormComponentsKt.FormTextField(
            "Название",
            title.value,
            { title.value = it },
            "Кредитка Тинькофф",
            false,
            composer,
            3078,
            16
        )
        // Amounts are kept as raw text here. Nothing is parsed or checked, so empty or non-numeric
        // input is stored exactly as typed.
        FormComponentsKt.MoneyTextField(
            "Платёж в месяц",
            monthlyPayment.value,
            { monthlyPayment.value = it },
            "5 000",
            composer,
            3078,
            0
        )
        FormComponentsKt.MoneyTextField(
            "Общая сумма",
            totalAmount.value,
            { totalAmount.value = it },
            "60 000",
            composer,
            3078,
            0
        )
        FormComponentsKt.MoneyTextField(
            "Уже выплачено",
            paidAmount.value,
            { paidAmount.value = it },
            "0",
            composer,
            3078,
            0
        )
        // Passing null means the start date has no lower bound.
        PlanFormsKt.FormDateField(
            "Начало",
            startDate.value,
            { startDate.value = it },
            null,
            composer,
            6,
            8
        )
        // Дата окончания не может быть раньше даты начала
        PlanFormsKt.FormDateField(
            "Конец",
            endDate.value,
            { endDate.value = it },
            startDate.value,
            composer,
            6,
            0
        )
    }
}
